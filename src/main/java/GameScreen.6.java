import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    /** The splash image. */
    public static Image splash;
    /** The player sprite. */
    public Sprite playerSprite = null;
    public Sprite overlaySprite = null;
    public int animTimer;
    /** The player facing direction: 1 is left. */
    public short playerDirection;
    /** The player state: shots can only be thrown in states 0 and 3. */
    public short playerState;
    /** The level phase. */
    public short levelPhase;
    public short phaseTimer;
    /** Set when an object of type 8 is hit. */
    public boolean goalReached = false;
    /** The character frame sequence to idle. */
    public int[] seqIdleLeft = {8};
    /** The character frame sequence during death. */
    public int[] seqDeath = {27};
    /** The character frame sequence during climb. */
    public int[] seqClimb = {26};
    /** The character frame sequence to walk. */
    public int[] seqWalkRight = {17, 18, 19, 18};
    /** Key 1 is held down. */
    public boolean upLeftPressed;
    /** Key 3 is held down. */
    public boolean upRightPressed;
    /** The main menu labels. */
    public String[] menuLabels = null;
    /** Set the menu redraw optimization. */
    public boolean redrawMenu = true;
    /** The options page labels. */
    public String[] detailLabels;
    /** The options page values. */
    public String[] detailValues;
    /** The main menu selection. */
    public byte menuIndex = 0;
    /** The options page selection. */
    public byte optionIndex = 0;
    /** The row of the volume value in the options page. */
    public int selectedOptionId = -1;
    /** The pause menu labels. */
    public String[] pauseLabels = new String[4];
    /** The pause menu selection. */
    public byte pauseIndex = 0;
    /** Set when the fire key is released during play. */
    public boolean firePressed = false;
    public boolean downHeld = false;
    /** The shot movements: negative values move left, positive values move right. */
    public byte[] shotMoves = new byte[5];
    /** The shot sprites: up to 5 at a time. */
    public Sprite[] shots = new Sprite[5];
    /** The bomb sprite. */
    public Sprite bomb;
    /** The bomb movement: negative values move left, positive values move right. */
    public byte bombMove;
    /** The horizontal throw steps: a step per frame. */
    public int[] throwSteps = {5, 5, 4, 3, 2};
    /** The current level index. */
    public byte levelIndex;
    /** The shots left. */
    public byte shotCount;
    /** The bombs left. */
    public byte bombCount;
    /** The count of destroyed objects. */
    public byte destroyedCount;
    /** The level time: start time while running, elapsed time while stopped. */
    public long levelTime;
    /** The selected weapon: 2 bomb, 3 shots, -1 none. */
    public byte selectedWeapon;
    public boolean overlayEnabled;
    public boolean overlayVisible = false;
    /** The wrapped text lines. */
    public String[] textLines;
    /** The positions of the wrapped text lines. */
    public int[][] linePositions;
    public byte scrolling;
    /** The text font. */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    /** The screen index variable. This is used for switching between different screens. */
    public static int screenIndex;
    public int fadeIndex = 0;
    public int tileY;
    public int playerX;
    public int playerY;
    public int completeTimer;
    /** Indicates if key input is handled. */
    public boolean inputEnabled = true;
    /** The characters of the name being entered. */
    public String[] nameChars;
    /** The cursor position in the name being entered. */
    public int cursor = 0;
    /** The characters allowed in a name. */
    public String charset = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    public static int moveX;
    public static int moveY;
    /** The highest level reached. */
    public static int reachedLevel = 0;
    public static boolean allowMusic = true;
    /** The music volume level. */
    public static int volume = 50;
    /** The chosen start level: 0 continues from the highest level reached. */
    public static int startLevel = 0;
    /** The player name. */
    public String playerName;
    /** The image array. */
    public static Image[] images = new Image[24];
    public LayerManager layerManager;
    /** The object info: type at index 0, health slot at index 1. */
    public int[][] objectInfo;
    /** The object sprites. */
    public Sprite[] objects;
    /** The health of type 3 objects. */
    public short[] enemyHealth;
    /** The health of type 5 objects. */
    public short[] guardHealth;
    /** The health of type 7 objects. */
    public short[] targetHealth;
    /** The music player. */
    public Player musicPlayer;
    public Player levelCompletePlayer;
    public Player levelStartPlayer;
    public static int offsetX;
    public static int offsetY;

    private void throwBomb() {
        this.bomb = new Sprite(images[10], 12, 9);
        this.bomb.setFrame(1);
        if (playerDirection == 1) {
            // The probe point is 6 px beyond the spot where the sprite would sit, so a wall right
            // next to the player drops the throw back onto the player's own column.
            if (canMoveTo(playerSprite.getX() + 19 - 14 - 6, playerY - 9 + 1, 4)) {
                // The sprite is 12 px wide, so subtracting 12 from the probe base puts its right
                // edge at the player's left side.
                this.bomb.setPosition(playerSprite.getX() + 19 - 14 - 12, playerY - 9 + 1);
            } else {
                // With no room ahead, the sprite starts centred on the player, 6 px left of the
                // player centre at x + 19.
                this.bomb.setPosition(playerSprite.getX() + 19 - 6, playerY - 9 + 1);
            }
            // The magnitude is an index into throwSteps. The throw starts at step 1, so the first
            // step of 5 px is skipped.
            this.bombMove = -1;
        } else {
            if (canMoveTo(playerSprite.getX() + 19 + 14 + 6, playerY - 9 + 1, 8)) {
                this.bomb.setPosition(playerSprite.getX() + 19 + 14, playerY - 9 + 1);
            } else {
                this.bomb.setPosition(playerSprite.getX() + 19 - 6, playerY - 9 + 1);
            }
            this.bombMove = 1;
        }
        // Index 1 puts the sprite just behind the topmost layer.
        layerManager.insert(this.bomb, 1);
        // Only one bomb exists at a time. A new throw replaces the reference and never removes the
        // earlier sprite from the layer manager.
        bombCount--;
        if (bombCount == 0) {
            // switch to shots when there are some left
            this.selectedWeapon = (byte) (shotCount > 0 ? 3 : -1);
            updateWeaponDisplay();
        }
    }

    private void throwShot() {
        // Only states 0 and 3 can throw, and a refused throw uses up no shot.
        if (playerState != 0 && playerState != 3) {
            return;
        }
        // take the last free slot
        for (int i = shots.length - 1; i >= 0; i--) {
            if (shots[i] != null) {
                continue;
            }
            shots[i] = new Sprite(images[10], 12, 9);
            shots[i].setFrame(0);
            if (playerDirection == 1) {
                // This uses the same placement rule as throwBomb: throw ahead when there is room,
                // else start centred on the player.
                if (canMoveTo(playerSprite.getX() + 19 - 14 - 6, playerY - 9 + 1, 4)) {
                    shots[i].setPosition(playerSprite.getX() + 19 - 14 - 12, playerY - 9 + 1);
                } else {
                    shots[i].setPosition(playerSprite.getX() + 19 - 6, playerY - 9 + 1);
                }
                this.shotMoves[i] = -1;
            } else {
                if (canMoveTo(playerSprite.getX() + 19 + 14 + 6, playerY - 9 + 1, 8)) {
                    shots[i].setPosition(playerSprite.getX() + 19 + 14, playerY - 9 + 1);
                } else {
                    shots[i].setPosition(playerSprite.getX() + 19 - 6, playerY - 9 + 1);
                }
                this.shotMoves[i] = 1;
            }
            layerManager.insert(shots[i], 1);
            shotCount--;
            if (shotCount == 0) {
                // switch to bombs when there are some left
                this.selectedWeapon = (byte) (bombCount > 0 ? 2 : -1);
                updateWeaponDisplay();
                // The return and the break both leave the loop after one slot is filled.
                return;
            }
            break;
        }
    }

    /**
     * Runs once per frame for each live shot, in order: horizontal step, then fall, then
     * collision.
     */
    private void updateShots() {
        for (int i = shots.length - 1; i >= 0; i--) {
            if (shots[i] != null) {
                if (shotMoves[i] < 0) {
                    // The probe x is the shot's centre minus 6 and minus the next step, so it
                    // tests the leading edge of the move that is about to happen.
                    if (!canMoveTo(shots[i].getX() - 6 - throwSteps[-shotMoves[i]], shots[i].getY() + 9 - 1, 4)) {
                        this.shotMoves[i] = 0;
                    } else {
                        shots[i].setPosition(shots[i].getX() - throwSteps[-shotMoves[i]], shots[i].getY());
                        // Moving left, the value goes -1, -2, ..., -4. At -5 it would index past
                        // throwSteps, so it is reset to 0 right below.
                        shotMoves[i]--;
                        // A left throw covers 5 + 4 + 3 + 2 = 14 px over 4 frames before it stops.
                        if (-shotMoves[i] == throwSteps.length) {
                            this.shotMoves[i] = 0;
                        }
                    }
                } else if (shotMoves[i] > 0) {
                    // Going right, the leading-edge test adds 6 for the half-width instead of
                    // subtracting it.
                    if (canMoveTo(shots[i].getX() + 6 + throwSteps[shotMoves[i]], shots[i].getY() + 9 - 1, 8)) {
                        shots[i].setPosition(shots[i].getX() + throwSteps[shotMoves[i]], shots[i].getY());
                        shotMoves[i]++;
                        if (shotMoves[i] == throwSteps.length) {
                            this.shotMoves[i] = 0;
                        }
                    } else {
                        this.shotMoves[i] = 0;
                    }
                }
                // fall, then snap onto the tile below
                if (canMoveTo(shots[i].getX() + 6, shots[i].getY() + 9, 1)) {
                    shots[i].setPosition(shots[i].getX(), shots[i].getY() + 10);
                    if (!canMoveTo(shots[i].getX() + 6, shots[i].getY() + 9, 1)) {
                        tileY = (shots[i].getY() + 9) / 16;
                        shots[i].setPosition(shots[i].getX(), tileY * 16 - 9);
                    }
                }
                // A shot is removed on its first hit, so one shot never damages two objects.
                for (int n = objects.length - 1; n >= 0; n--) {
                    if (objects[n] != null) {
                        switch (objectInfo[n][0]) {
                            case 8:
                                // type 8 is only hit by a shot at rest
                                if (shotMoves[i] != 0) {
                                    break;
                                }
                            case 3:
                            case 5:
                            case 7:
                                // The bounding-box test runs first because it is cheaper. The
                                // pixel test then confirms the overlap.
                                if (objects[n].collidesWith(shots[i], false) && objects[n].collidesWith(shots[i], true)) {
                                    hitObject(n);
                                    // The explosion frame is centred on the shot, using an offset
                                    // of 18 by 17.
                                    spawnExplosion(shots[i].getX() + 6 - 18, shots[i].getY() + 4 - 17);
                                    layerManager.remove(shots[i]);
                                    shots[i] = null;
                                }
                                break;
                            default:
                                break;
                        }
                        // Stops scanning objects once this shot is consumed, since shots[i] is now
                        // null.
                        if (shots[i] == null) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the same horizontal step and fall-snap rules as updateShots. It checks no
     * collisions, because the bomb only hits objects when it is detonated.
     */
    private void updateBomb() {
        if (bomb == null) {
            return;
        }
        if (bombMove < 0) {
            if (!canMoveTo(bomb.getX() - 6 - throwSteps[-bombMove], bomb.getY() + 9 - 1, 4)) {
                this.bombMove = 0;
            } else {
                bomb.setPosition(bomb.getX() - throwSteps[-bombMove], bomb.getY());
                bombMove--;
                if (-bombMove == throwSteps.length) {
                    this.bombMove = 0;
                }
            }
        } else if (bombMove > 0) {
            if (canMoveTo(bomb.getX() + 6 + throwSteps[bombMove], bomb.getY() + 9 - 1, 8)) {
                bomb.setPosition(bomb.getX() + throwSteps[bombMove], bomb.getY());
                bombMove++;
                if (bombMove == throwSteps.length) {
                    this.bombMove = 0;
                }
            } else {
                this.bombMove = 0;
            }
        }
        // fall, then snap onto the tile below
        if (canMoveTo(bomb.getX() + 6, bomb.getY() + 9, 1)) {
            bomb.setPosition(bomb.getX(), bomb.getY() + 10);
            if (!canMoveTo(bomb.getX() + 6, bomb.getY() + 9, 1)) {
                tileY = (bomb.getY() + 9) / 16;
                bomb.setPosition(bomb.getX(), tileY * 16 - 9);
            }
        }
    }

    /**
     * Uses objectInfo[index][1] to pick a slot in the health array for the object's type. An
     * object is removed only when its health reaches exactly 0.
     */
    private void hitObject(int index) {
        int points = 0;
        boolean destroyed = false;
        switch (objectInfo[index][0]) {
            case 3:
                points = 3;
                // Health is not checked before decrementing. Any value that is already 0 or below
                // becomes negative and never counts as destroyed.
                enemyHealth[objectInfo[index][1]]--;
                if (enemyHealth[objectInfo[index][1]] == 0) {
                    destroyed = true;
                }
                break;
            case 5:
                points = 3;
                guardHealth[objectInfo[index][1]]--;
                if (guardHealth[objectInfo[index][1]] == 0) {
                    destroyed = true;
                }
                break;
            case 7:
                points = 2;
                targetHealth[objectInfo[index][1]]--;
                if (targetHealth[objectInfo[index][1]] == 0) {
                    destroyed = true;
                }
                break;
            case 8:
                // Type 8 always stays in place and can be hit again, so every hit adds 100 and
                // sets the goal flag.
                addScore(100);
                goalReached = true;
                break;
            default:
                break;
        }
        spawnExplosion(objects[index].getX() + objects[index].getWidth() / 2 - 18,
                objects[index].getY() + objects[index].getHeight() / 2 - 17);
        if (points > 0) {
            // the points text is centred above the object
            int width = textWidth(String.valueOf(points) + "0");
            showPoints(points, objects[index].getX() + objects[index].getWidth() / 2 - width / 2, objects[index].getY() - 9);
        }
        if (destroyed) {
            layerManager.remove(objects[index]);
            objects[index] = null;
            // The byte counter would wrap after 127 objects.
            destroyedCount++;
        }
    }

    private void detonateBomb() {
        // The blast uses the bomb sprite's own area. Every overlapping object of type 3, 5, 7 or 8
        // takes one hit.
        spawnExplosion(bomb.getX() + 6 - 18, bomb.getY() + 4 - 17);
        for (int i = objects.length - 1; i >= 0; i--) {
            if (objects[i] != null) {
                switch (objectInfo[i][0]) {
                    case 3:
                    case 5:
                    case 7:
                    case 8:
                        if (objects[i].collidesWith(bomb, false) && objects[i].collidesWith(bomb, true)) {
                            hitObject(i);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        layerManager.remove(bomb);
        bomb = null;
    }

    /**
     * Only screens 4, 5, 11, 12 and 13 reach the shared tail that flips levelTime and flushes the
     * keys. The other cases return early.
     */
    private void setScreen(int screen) {
        screenIndex = screen;
        switch (screenIndex) {
            case 4:
            case 5:
            case 11:
            case 13:
                break;
            case 7:
                playSound(levelStartPlayer);
                // Returns before the timer flip, so the level clock is not touched here.
                return;
            case 10:
                inputEnabled = false;
                return;
            case 12:
                playSound(levelCompletePlayer);
                break;
            case 16:
                {
                    Vector lines = new Vector();
                    Vector positions = new Vector();
                    wrapText(messages[50], 136, 168, 1, lines, positions);
                    textLines = new String[lines.size()];
                    linePositions = new int[lines.size()][];
                    copyLines(lines, positions, textLines, linePositions);
                    // move the text below the name field
                    for (int i = 0; i < linePositions.length; i++) {
                        // Moves each line down by the name field's height plus spacing, which is
                        // 15 + font height + 11 px.
                        linePositions[i][1] += 15 + smallFont.getHeight() + 11;
                    }
                    this.nameChars = new String[6];
                    // The name is padded with spaces, or cut, to exactly 6 editable characters.
                    for (int i = 0; i < 6; i++) {
                        if (i < playerName.length()) {
                            this.nameChars[i] = playerName.substring(i, i + 1);
                        } else {
                            this.nameChars[i] = " ";
                        }
                    }
                    return;
                }
            case 18:
                // Turns the start time into the elapsed time for the completed level.
                levelTime = System.currentTimeMillis() - levelTime;
                completeTimer = 0;
                return;
            default:
                return;
        }
        // switch between start time and elapsed time
        levelTime = System.currentTimeMillis() - levelTime;
        // clear latched key states
        getKeyStates();
    }

    public final void keyPressed(int keyCode) {
        // Any other key press clears both flags, so only the latest key counts as held.
        upLeftPressed = keyCode == KEY_NUM1;
        upRightPressed = keyCode == KEY_NUM3;
    }

    public final void keyReleased(int keyCode) {
        // 9999 matches no game action. The soft keys -6 and -7 are not mapped, so they never look
        // like a direction.
        int action = 9999;
        if (keyCode != -6 && keyCode != -7) {
            action = getGameAction(keyCode);
        }
        if (keyCode == KEY_NUM1) {
            upLeftPressed = false;
        }
        if (keyCode == KEY_NUM3) {
            upRightPressed = false;
        }
        boolean fire = keyCode == KEY_NUM5 || action == FIRE;
        // Key 1 counts as both up and left, and key 3 as both up and right.
        boolean left = keyCode == KEY_NUM4 || action == LEFT || keyCode == KEY_NUM1;
        boolean up = keyCode == KEY_NUM2 || action == UP || keyCode == KEY_NUM1 || keyCode == KEY_NUM3;
        boolean right = keyCode == KEY_NUM6 || action == RIGHT || keyCode == KEY_NUM3;
        boolean down = keyCode == KEY_NUM8 || action == DOWN;
        boolean leftSoft = keyCode == -6;
        boolean rightSoft = keyCode == -7;
        // The key flags above are still updated while input is off. Only the screen actions are
        // skipped.
        if (!inputEnabled) {
            return;
        }
        switch (screenIndex) {
            case 1:
                // Key releases are ignored until the fade has gone past step 6.
                if (fadeIndex > 6) {
                    setScreen(2);
                    fadeIndex = 0;
                    repaintScreen();
                    return;
                }
                return;
            case 2:
                if (fadeIndex > 6) {
                    setScreen(3);
                    fadeIndex = 0;
                    repaintScreen();
                    return;
                }
                return;
            case 3:
                if (!fire && !leftSoft && !rightSoft) {
                    if (up) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            // The index is a byte and the list wraps both ways. It depends on the
                            // menu having fewer than 128 entries.
                            menuIndex = (byte) (menuLabels.length - 1);
                        }
                        repaintScreen();
                        return;
                    }
                    if (down) {
                        menuIndex++;
                        if (menuIndex == menuLabels.length) {
                            menuIndex = 0;
                        }
                        repaintScreen();
                        return;
                    }
                    return;
                }
                if (messages[0].equals(menuLabels[menuIndex])) {
                    setScreen(7);
                    initGame();
                    // The stored startLevel is one-based, while levelIndex is zero-based.
                    this.levelIndex = (byte) (startLevel == 0 ? reachedLevel : startLevel - 1);
                    repaintScreen();
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                    return;
                }
                if (messages[1].equals(menuLabels[menuIndex])) {
                    setScreen(8);
                    repaintScreen();
                    return;
                }
                if (messages[26].equals(menuLabels[menuIndex])) {
                    setScreen(15);
                    repaintScreen();
                    return;
                }
                if (messages[2].equals(menuLabels[menuIndex])) {
                    // Input is blocked while the message shows, so keys cannot reach the menu in
                    // the meantime.
                    inputEnabled = false;
                    displayMessage(messages[28]);
                    inputEnabled = true;
                    setScreen(9);
                    repaintScreen();
                    return;
                }
                if (messages[3].equals(menuLabels[menuIndex])) {
                    MainMidlet.quit();
                    return;
                }
                return;
            case 4:
                if (!fire && !leftSoft && !rightSoft) {
                    if (up) {
                        pauseIndex--;
                        if (pauseIndex < 0) {
                            pauseIndex = (byte) (pauseLabels.length - 1);
                        }
                        repaintScreen();
                        return;
                    }
                    if (down) {
                        pauseIndex++;
                        if (pauseIndex == pauseLabels.length) {
                            pauseIndex = 0;
                        }
                        repaintScreen();
                        return;
                    }
                    return;
                }
                if (messages[24].equals(pauseLabels[pauseIndex])) {
                    setScreen(5);
                    repaintScreen();
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                    return;
                }
                if (messages[1].equals(pauseLabels[pauseIndex])) {
                    setScreen(14);
                    redrawMenu = true;
                    repaintScreen();
                    return;
                }
                if (messages[25].equals(pauseLabels[pauseIndex])) {
                    setScreen(3);
                    stopGame();
                    resetState(1);
                    repaintScreen();
                    playSound(this.musicPlayer);
                    return;
                }
                if (messages[3].equals(pauseLabels[pauseIndex])) {
                    MainMidlet.quit();
                    return;
                }
                return;
            case 5:
                if (keyCode == KEY_NUM0) {
                    // The overlay toggles only while the level is still running.
                    if (!isLevelOver(true) && overlayEnabled) {
                        overlayVisible = !overlayVisible;
                        return;
                    }
                    return;
                }
                if (keyCode == KEY_STAR) {
                    // switch weapon
                    if (selectedWeapon == 2) {
                        if (shotCount > 0) {
                            selectedWeapon = 3;
                            updateWeaponDisplay();
                            return;
                        }
                        return;
                    }
                    if (selectedWeapon == 3 && bombCount > 0) {
                        selectedWeapon = 2;
                        updateWeaponDisplay();
                        return;
                    }
                    return;
                }
                // If a bomb is out, # detonates it. Otherwise # throws the selected weapon, so
                // there is never a second bomb in flight.
                if (keyCode == KEY_POUND) {
                    if (bomb != null) {
                        detonateBomb();
                        return;
                    }
                    if (selectedWeapon == 3) {
                        throwShot();
                        return;
                    }
                    if (selectedWeapon == 2) {
                        throwBomb();
                        return;
                    }
                    return;
                }
                if (fire) {
                    firePressed = true;
                    return;
                }
                if (down) {
                    // Releasing down ends the held state that is set somewhere else.
                    downHeld = false;
                    return;
                }
                if (!leftSoft && !rightSoft) {
                    return;
                }
                // Any soft key opens the pause menu with its first entry selected.
                pauseIndex = 0;
                setScreen(4);
                repaintScreen();
                return;
            case 8:
            case 14:
                if (!fire && !right && !left && !leftSoft && !rightSoft) {
                    if (up) {
                        this.optionIndex--;
                        if (this.optionIndex < 0) {
                            this.optionIndex = (byte) (detailLabels.length - 1);
                        }
                        repaintScreen();
                        return;
                    }
                    if (down) {
                        this.optionIndex++;
                        if (this.optionIndex == detailLabels.length) {
                            this.optionIndex = 0;
                        }
                        repaintScreen();
                        return;
                    }
                    return;
                }
                if (messages[9].equals(detailLabels[this.optionIndex])) {
                    allowMusic = !allowMusic;
                    this.detailValues[this.optionIndex] = allowMusic ? messages[7] : messages[8];
                } else if (messages[5].equals(detailLabels[this.optionIndex])) {
                    if (left) {
                        volume -= 10;
                        if (volume < 0) {
                            // Volume steps by 10 and wraps: going down from 0 gives 100, and going
                            // up from 100 gives 0.
                            volume = 100;
                        }
                    } else {
                        volume += 10;
                        if (volume > 100) {
                            volume = 0;
                        }
                    }
                    Player music = this.musicPlayer;
                    if (volume == 0) {
                        // A volume of 0 stops the music instead of setting its level to 0.
                        stopSound(music);
                    } else {
                        playSound(music);
                        try {
                            VolumeControl control = (VolumeControl) music.getControl("VolumeControl");
                            control.setLevel(volume);
                        } catch (Exception e) {
                            // the volume control is optional
                        }
                    }
                    this.detailValues[this.optionIndex] = volume == 0 ? messages[8]
                            : new StringBuffer().append(String.valueOf(volume)).append("%").toString();
                } else if (messages[4].equals(detailLabels[this.optionIndex])) {
                    if (left) {
                        startLevel--;
                        if (startLevel < 0) {
                            // Valid values run from 0, meaning continue, to reachedLevel + 1, and
                            // the value wraps at both ends.
                            startLevel = reachedLevel + 1;
                        }
                    } else {
                        startLevel++;
                        if (startLevel > reachedLevel + 1) {
                            startLevel = 0;
                        }
                    }
                    if (startLevel == 0) {
                        this.detailValues[this.optionIndex] = new StringBuffer().append(messages[27]).append(messages[12]).toString();
                    } else {
                        this.detailValues[this.optionIndex] = new StringBuffer().append(messages[12]).append(" ")
                                .append(String.valueOf(startLevel)).toString();
                    }
                } else if (messages[10].equals(detailLabels[this.optionIndex])) {
                    saveSettings();
                    if (screenIndex == 14) {
                        // Going back to pause sets screenIndex directly, so setScreen is not
                        // called and the level clock is not flipped a second time.
                        screenIndex = 4;
                        redrawMenu = true;
                    } else {
                        setScreen(3);
                    }
                }
                repaintScreen();
                return;
            case 9:
                if (fire) {
                    setScreen(3);
                } else if (down) {
                    scrollDown();
                } else if (up) {
                    scrollUp();
                }
                repaintScreen();
                return;
            case 10:
                playSound(this.musicPlayer);
                continueGame();
                repaintScreen();
                return;
            case 11:
            case 19:
                if (fire) {
                    if (screenIndex == 11) {
                        textLines = null;
                        linePositions = (int[][]) null;
                        setScreen(5);
                    } else {
                        redrawMenu = true;
                        // Screen 12 is set directly, which skips the setScreen sound and timer
                        // steps.
                        screenIndex = 12;
                    }
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                    return;
                }
                if (down) {
                    scrollDown();
                    repaintScreen();
                    return;
                }
                if (up) {
                    scrollUp();
                    repaintScreen();
                    return;
                }
                return;
            case 12:
                if (fire && levelPhase == 7) {
                    levelPhase = 8;
                    startTransition(2);
                    return;
                }
                return;
            case 13:
                if (fire) {
                    setScreen(5);
                    repaintScreen();
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                    return;
                }
                return;
            case 15:
                if (fire) {
                    setScreen(3);
                    repaintScreen();
                    return;
                }
                return;
            case 16:
                // name entry
                if (!leftSoft && !fire && !rightSoft) {
                    if (left) {
                        if (this.cursor > 0) {
                            this.cursor--;
                        }
                    } else if (right) {
                        if (this.cursor < this.nameChars.length - 1) {
                            this.cursor++;
                        }
                    } else if (up) {
                        // next character, wrapping to the first one
                        int charIndex = this.charset.indexOf(this.nameChars[this.cursor]);
                        if (charIndex == this.charset.length() - 1) {
                            charIndex = -1;
                        }
                        this.nameChars[this.cursor] = this.charset.substring(charIndex + 1, charIndex + 2);
                    } else if (down) {
                        // previous character, wrapping to the last one
                        int charIndex = this.charset.indexOf(this.nameChars[this.cursor]);
                        if (charIndex == 0) {
                            // Going back from index 0 gives the last character. An unknown
                            // character (-1) would throw an exception in substring.
                            charIndex = this.charset.length();
                        }
                        this.nameChars[this.cursor] = this.charset.substring(charIndex - 1, charIndex);
                    }
                } else {
                    inputEnabled = false;
                    playerName = "";
                    for (int i = 0; i < this.nameChars.length; i++) {
                        playerName = new StringBuffer().append(playerName).append(this.nameChars[i]).toString();
                    }
                    // The trailing spaces from padding are trimmed off, so an all-space name
                    // becomes empty.
                    playerName = playerName.trim();
                    saveHighScore();
                    inputEnabled = true;
                    setScreen(15);
                }
                repaintScreen();
                return;
            case 17:
                // the left soft key turns the sound on, any other key turns it off
                if (leftSoft) {
                    if (volume == 0) {
                        volume = 50;
                    }
                    // selectedOptionId must already point at the volume row, because -1 would
                    // throw an exception here.
                    this.detailValues[this.selectedOptionId] = new StringBuffer().append(String.valueOf(volume)).append("%").toString();
                } else {
                    volume = 0;
                    this.detailValues[this.selectedOptionId] = messages[8];
                }
                // The splash screen (1) is skipped when no splash image was loaded.
                setScreen(splash == null ? 2 : 1);
                playSound(this.musicPlayer);
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                return;
            default:
                return;
        }
    }
}
