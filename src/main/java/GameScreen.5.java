import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameCanvas implements Runnable {

    public static Image sharedImage;

    public Sprite playerSprite = null;

    public Sprite targetSprite = null;

    public int animTimer;

    public short facing;

    public short playerState;

    public short cameraX;

    public short cameraY;

    public short tileRow;

    public short energy;

    public boolean paused = false;
    public int[] idleFrames = {0, 1, 2, 3};
    public int[] bounceFrames = {1, 2, 3, 2, 1, 0};
    public int[] idleFrames3 = {8};
    public int[] deathFrames = {27};
    public int[] walkFrames2 = {17, 18, 19, 18};
    public int[] blinkFrames = {0, 0, 1, 1, 2, 2, 1, 1};
    public long blinkStart;

    public boolean blinking;
    public int[] bobOffsets = {
        -8, -7, -7, -6, -6, -5, -5, -4, -3, 3, 4, 5, 5, 6, 6, 7, 7, 8
    };
    public Sprite[] enemySprites = new Sprite[4];
    public int[] jumpOffsets = {
        -7, -6, -5, -4, -3, 3, 4, 5, 6, 7
    };
    public boolean redrawNeeded = true;
    public int[] jumpSpeeds = {5, 5, 4, 3, 2};
    public int charge = 0;

    public byte levelIndex;
    public byte lives;
    public byte bombsLeft;
    public byte dotsLeft;
    public byte doneCount;
    public byte animPhase;
    public byte ammo;
    public byte bombCount;
    public byte bonusCount;
    public long frameStart;
    public byte energyLevel;
    public byte doorState;
    public byte clearPercent;
    public long elapsedTime;
    public int score;
    public String message;
    public int lineCursor;
    public String comboText;
    public int messageX;
    public int messageY2;
    public int messageTimer;
    public short itemWidth;
    public byte attackPhase;
    public boolean bossWarned;
    public char resetChar;

    public static Random random = new Random();

    public int playerX;

    public int playerY;

    public long clock;
    public String[] buttonLabels;

    public int col = 0;
    public static int difficulty;
    public String[] highScoreNamesList = new String[7];
    public int[] highScoreValues = new int[7];

    public String playerName;

    public int mapWidth;

    public int mapHeight;

    public LayerManager layers;

    public short[][] groundLayer;
    public short[][] cellKinds;
    public short[][] cellFlags;
    public short[][] extraLayer;
    public short[][] cellIds;

    public short[][] foregroundGrid;

    public int[][] spawnTable;

    public Sprite[] sprites;

    public int[] enemyMaxXTiles;
    public int[] enemyMinXTiles;
    public short[] bulletYs;
    public short[] bulletSpeeds;

    public int[] enemyLeftBound;
    public int[] enemyRightBound;
    public short[] flyerFlags;
    public short[] flyerState;
    public int[] groupSevenX;

    public int[] groupSevenY;

    public short[] doorYs;
    public short[] counters;
    public short[] groupSevenD;
    public short[] bonusYs;

    public int[] groupNineX;

    public int[] groupNineY;
    public short[] groupNineC;
    public Image[][] tileImages;

    public static int cycleCount;

    /**
     * Walks every spawned object from last to first and runs its per-type behaviour. The type
     * comes from spawnTable[i][0], and the per-type state index comes from spawnTable[i][1]. A
     * null slot is an object that has already been removed.
     */
    private void updateEnemies() {
        for (int i = spawnTable.length - 1; i >= 0; i--) {
            if (sprites[i] != null) {

                switch (spawnTable[i][0]) {
                    case 3:
                        // While charge is positive, hostile types 3, 5 and 7 are frozen. The
                        // continue also skips their contact damage.
                        if (charge > 0) {
                            continue;
                        }

                        // bulletSpeeds acts as a hop step. A value of 0 means standing, so the
                        // sprite can turn at a patrol edge. Values 1 to 10 index jumpOffsets at
                        // (step - 1).
                        switch (bulletSpeeds[spawnTable[i][1]] & 0xf) {
                            case 0:
                                sprites[i].setFrame(0);
                                bulletSpeeds[spawnTable[i][1]] = 1;
                                if (bulletYs[spawnTable[i][1]] == 1) {
                                    if (sprites[i].getX() < enemyMaxXTiles[spawnTable[i][1]] * 16) {
                                        flipSprite(sprites[i], 1, 2);
                                        bulletYs[spawnTable[i][1]] = 2;
                                        break;
                                    }
                                } else if (sprites[i].getX() + 16 > enemyMinXTiles[spawnTable[i][1]] * 16) {
                                    flipSprite(sprites[i], 2, 1);
                                    bulletYs[spawnTable[i][1]] = 1;
                                }
                                break;

                            default:
                                sprites[i].setFrame(1);
                                // After step 10 the hop ends and the sprite returns to standing.
                                // jumpOffsets sums to zero (-25 + 25), so every hop lands at the
                                // height where it started.
                                if (bulletSpeeds[spawnTable[i][1]] > jumpOffsets.length) {
                                    bulletSpeeds[spawnTable[i][1]] = 0;
                                    break;
                                }
                                // Frame 2 is shown on the descending half (offset >= 0) and frame
                                // 1 while rising.
                                sprites[i].setFrame(jumpOffsets[bulletSpeeds[spawnTable[i][1]] - 1] >= 0 ? 2 : 1);
                                int j = 0;
                                if (bulletYs[spawnTable[i][1]] == 1) {
                                    j = -2;
                                } else {
                                    j = 2;
                                }
                                sprites[i].setPosition(sprites[i].getX() + j, sprites[i].getY() + jumpOffsets[bulletSpeeds[spawnTable[i][1]] - 1]);
                                bulletSpeeds[spawnTable[i][1]] = (short) (bulletSpeeds[spawnTable[i][1]] + 1);
                                break;
                        }
                        // The cheap bounding-box test runs before the pixel-level test. State 14
                        // and an active blink window both make the player immune. A hit costs 250
                        // energy and starts a 1000-tick blink window measured against clock.
                        if (!blinking && sprites[i].collidesWith(playerSprite, false) && sprites[i].collidesWith(playerSprite, true) && playerState != 14) {
                            drainEnergy(250);
                            paused = true;
                            blinkStart = clock + 1000L;
                            blinking = true;
                            spawnShot(playerX - 18, playerSprite.getY() + 18 - 17);
                        }
                        break;

                    case 5:
                        if (charge > 0) {
                            continue;
                        }
                        int j1 = 0;
                        switch (flyerState[spawnTable[i][1]]) {
                            case 0:
                                j1 = 0;
                                // Flag bit 4 selects the alternate orientation set, so the facing
                                // values become 5 and 6 instead of 1 and 2. Bit 1 means facing
                                // left.
                                if ((flyerFlags[spawnTable[i][1]] & 4) == 4) {
                                    j1 = 4;
                                }
                                if ((flyerFlags[spawnTable[i][1]] & 1) == 1) {
                                    if (sprites[i].getX() < enemyLeftBound[spawnTable[i][1]] * 16) {
                                        flipSprite(sprites[i], flyerFlags[spawnTable[i][1]], 2 + j1);
                                        // The value is narrowed through byte, so the stored flags
                                        // keep only the facing and variant bits computed here.
                                        flyerFlags[spawnTable[i][1]] = (short) (byte) (2 + j1);
                                        break;
                                    }
                                    if (sprites[i].getFrame() < 3) {
                                        sprites[i].setPosition(sprites[i].getX() - 2, sprites[i].getY());
                                    }
                                    if (sprites[i].getFrame() == 5) {
                                        // nextInt() % 3 can be negative, but equality with 0 still
                                        // fires about one time in three.
                                        if (random.nextInt() % 3 == 0) {
                                            sprites[i].setFrameSequence(null);
                                            sprites[i].setFrame(4);
                                            flyerState[spawnTable[i][1]] = 1;
                                        } else {
                                            sprites[i].nextFrame();
                                        }
                                    } else {
                                        sprites[i].nextFrame();
                                    }
                                    break;
                                }
                                // The width of 29 is the sprite extent checked against the right
                                // edge of the last allowed tile.
                                if (sprites[i].getX() + 29 > (enemyRightBound[spawnTable[i][1]] + 1) * 16) {
                                    flipSprite(sprites[i], flyerFlags[spawnTable[i][1]], 1 + j1);
                                    flyerFlags[spawnTable[i][1]] = (short) (byte) (1 + j1);
                                    break;
                                }
                                if (sprites[i].getFrame() > 2) {
                                    sprites[i].setPosition(sprites[i].getX() + 2, sprites[i].getY());
                                }
                                if (sprites[i].getFrame() == 5) {
                                    if (random.nextInt() % 3 == 0) {
                                        sprites[i].setFrameSequence(null);
                                        sprites[i].setFrame(4);
                                        flyerState[spawnTable[i][1]] = 1;
                                    } else {
                                        sprites[i].nextFrame();
                                    }
                                } else {
                                    sprites[i].nextFrame();
                                }
                                break;

                            case 1:
                                // The shot starts at the leading edge. On the alternate variant it
                                // is lowered by 11 pixels (15 - 4).
                                int k1 = (flyerFlags[spawnTable[i][1]] & 4) == 4 ? sprites[i].getY() + 15 - 4 : sprites[i].getY();
                                int i2 = (flyerFlags[spawnTable[i][1]] & 1) == 1 ? sprites[i].getX() : sprites[i].getX() + sprites[i].getWidth() - 4;
                                int k2 = (flyerFlags[spawnTable[i][1]] & 1) == 1 ? 1 : 2;
                                spawnEnemy(i2, k1, (byte) k2, 11, 4, 4);
                                flyerState[spawnTable[i][1]] = 2;
                                break;

                            case 2:
                                // The sprite returns to patrol, and prevFrame steps back so the
                                // first nextFrame resumes the sequence.
                                flyerState[spawnTable[i][1]] = 0;
                                sprites[i].setFrameSequence(bounceFrames);
                                sprites[i].prevFrame();
                                break;
                        }
                        if (!blinking && sprites[i].collidesWith(playerSprite, false) && sprites[i].collidesWith(playerSprite, true) && playerState != 14) {
                            drainEnergy(250);
                            paused = true;
                            blinkStart = clock + 1000L;
                            blinking = true;
                            spawnShot(playerX - 18, playerSprite.getY() + 18 - 17);
                        }
                        break;

                    case 7:
                        if (charge > 0) {
                            continue;
                        }
                        // States 2 and 3 alternate each tick. State 3 falls through into the
                        // patrol code, and state 2 only flips the state, so this walker moves
                        // every other tick while in that mode. State 0 moves every tick.
                        switch (counters[spawnTable[i][1]]) {
                            case 3:
                                counters[spawnTable[i][1]] = 2;
                                // fall through
                            case 0:
                                if (doorYs[spawnTable[i][1]] == 1) {
                                    if (sprites[i].getX() < groupSevenX[spawnTable[i][1]] * 16) {
                                        flipSprite(sprites[i], 1, 2);
                                        doorYs[spawnTable[i][1]] = 2;
                                    } else {
                                        sprites[i].setPosition(sprites[i].getX() - 5, sprites[i].getY());
                                        sprites[i].nextFrame();
                                    }
                                } else if (sprites[i].getX() + 37 > (groupSevenY[spawnTable[i][1]] + 1) * 16) {
                                    flipSprite(sprites[i], 2, 1);
                                    doorYs[spawnTable[i][1]] = 1;
                                } else {
                                    sprites[i].setPosition(sprites[i].getX() + 5, sprites[i].getY());
                                    sprites[i].nextFrame();
                                }
                                // This only fires when groupSevenD is 1 and the player is in front
                                // of the facing side, with roughly a 1-in-13 chance per tick.
                                if (groupSevenD[spawnTable[i][1]] == 1 && random.nextInt() % 13 == 0 && (doorYs[spawnTable[i][1]] == 1 && playerSprite.getX() + 38 < sprites[i].getX() || doorYs[spawnTable[i][1]] == 2 && playerSprite.getX() > sprites[i].getX() + 37)) {
                                    sprites[i].setFrameSequence(null);
                                    sprites[i].setFrame(4);
                                    counters[spawnTable[i][1]] = 1;
                                }
                                break;

                            case 1:
                                sprites[i].nextFrame();
                                // The shot is released when the attack sequence wraps back to
                                // frame 0.
                                if (sprites[i].getFrame() == 0) {
                                    spawnEnemy(doorYs[spawnTable[i][1]] == 1 ? sprites[i].getX() - 17 : sprites[i].getX() + 37, sprites[i].getY() + 2, (byte) doorYs[spawnTable[i][1]], 19, 17, 9);
                                    counters[spawnTable[i][1]] = 0;
                                    sprites[i].setFrameSequence(idleFrames);
                                }
                                break;

                            case 2:
                                counters[spawnTable[i][1]] = 3;
                                break;
                        }
                        if (!blinking && sprites[i].collidesWith(playerSprite, false) && sprites[i].collidesWith(playerSprite, true) && playerState != 14) {
                            // In states 2 and 3, contact causes no damage. Instead, the first
                            // contact shows message 48 once, guarded by bossWarned.
                            if (counters[spawnTable[i][1]] > 1) {
                                if (!bossWarned) {
                                    layoutText(messages[48]);
                                    setScreenState(11);
                                    bossWarned = true;
                                }
                                continue;
                            }
                            drainEnergy(250);
                            paused = true;
                            blinkStart = clock + 1000L;
                            blinking = true;
                            spawnShot(playerX - 18, playerSprite.getY() + 18 - 17);
                        }
                        break;

                    case 9:
                    case 18:
                        if (bonusYs[spawnTable[i][1]] == 1) {
                            switch (groupNineC[spawnTable[i][1]]) {
                                case 0:
                                    // The player rides the platform only when standing exactly one
                                    // pixel above its top and within its horizontal span. Cases 0
                                    // and 1 move right and left between groupNineX and groupNineY.
                                    // Cases 2 and 3 move down and up between the same pair.
                                    if (playerX >= sprites[i].getX() && playerX <= sprites[i].getX() + sprites[i].getWidth() && playerY == sprites[i].getY() - 1) {
                                        movePlayer(4, 0);
                                    }
                                    sprites[i].setPosition(sprites[i].getX() + 4, sprites[i].getY());
                                    if (sprites[i].getX() + sprites[i].getWidth() >= groupNineY[spawnTable[i][1]]) {
                                        groupNineC[spawnTable[i][1]] = 1;
                                    }
                                    break;

                                case 1:
                                    if (playerX >= sprites[i].getX() && playerX <= sprites[i].getX() + sprites[i].getWidth() && playerY == sprites[i].getY() - 1) {
                                        movePlayer(-4, 0);
                                    }
                                    sprites[i].setPosition(sprites[i].getX() - 4, sprites[i].getY());
                                    if (sprites[i].getX() <= groupNineX[spawnTable[i][1]]) {
                                        groupNineC[spawnTable[i][1]] = 0;
                                    }
                                    break;

                                case 2:
                                    if (playerX >= sprites[i].getX() && playerX <= sprites[i].getX() + sprites[i].getWidth() && playerY == sprites[i].getY() - 1) {
                                        if (isBlocked(playerX, playerY, 1) && !isBlocked(playerX, playerY + 4, 1)) {
                                            // If the way down is blocked, the player is snapped so
                                            // that the sprite's bottom (37 pixels tall) sits on
                                            // the next tile boundary instead of sinking into it.
                                            playerSprite.setPosition(playerSprite.getX(), (playerY / 16 + 1) * 16 - 37);
                                            updateShotOrigin();
                                        } else {
                                            movePlayer(0, 4);
                                        }
                                    }
                                    sprites[i].setPosition(sprites[i].getX(), sprites[i].getY() + 4);
                                    if (sprites[i].getY() + sprites[i].getHeight() >= groupNineY[spawnTable[i][1]]) {
                                        groupNineC[spawnTable[i][1]] = 3;
                                    }
                                    break;

                                case 3:
                                    if (playerX >= sprites[i].getX() && playerX <= sprites[i].getX() + sprites[i].getWidth() && playerY == sprites[i].getY() - 1) {
                                        // When there is headroom, a rising platform puts the
                                        // player into state 6. The prior state is kept in cameraY,
                                        // and states 3 and 4 are reduced to 1 first.
                                        if (!isBlocked(playerX, playerSprite.getY() - 4, 2)) {
                                            switch (playerState) {
                                                case 0:
                                                case 1:
                                                case 2:
                                                    cameraY = playerState;
                                                    setState(6);
                                                    resetChar = 0;
                                                    break;

                                                case 3:
                                                case 4:
                                                    playerState = 1;
                                                    cameraY = playerState;
                                                    setState(6);
                                                    resetChar = 0;
                                                    break;
                                            }
                                        } else {
                                            movePlayer(0, -4);
                                        }
                                    } else if (playerX >= sprites[i].getX() && playerX <= sprites[i].getX() + sprites[i].getWidth() && playerY < sprites[i].getY() - 1 && playerY >= sprites[i].getY() - 4) {
                                        playerSprite.setPosition(playerSprite.getX(), sprites[i].getY() - 4 - 37);
                                        updateShotOrigin();
                                        switch (playerState) {
                                            case 5:
                                                setState(cameraY);
                                                break;

                                            case 6:
                                                setState(7);
                                                break;
                                        }
                                    }
                                    sprites[i].setPosition(sprites[i].getX(), sprites[i].getY() - 4);
                                    if (sprites[i].getY() <= groupNineX[spawnTable[i][1]]) {
                                        groupNineC[spawnTable[i][1]] = 2;
                                    }
                                    break;
                            }
                        }
                        break;

                    case 20:
                        sprites[i].nextFrame();
                        if (sprites[i].collidesWith(playerSprite, false) && sprites[i].collidesWith(playerSprite, true)) {
                            layers.remove(sprites[i]);
                            bombCount++;
                            // The floating score is centred on the pickup using itemWidth.
                            showMessage(1, sprites[i].getX() + 6 - itemWidth / 2, sprites[i].getY() - 9);
                            sprites[i] = null;
                        }
                        break;

                    case 22:
                        if (sprites[i].collidesWith(playerSprite, false) && sprites[i].collidesWith(playerSprite, true)) {
                            layers.remove(sprites[i]);
                            bombCount++;
                            switch (sprites[i].getFrame()) {
                                case 0:
                                    // Energy is capped at 1000.
                                    energy = (short) (energy + 150);
                                    if (energy > 1000) {
                                        energy = 1000;
                                    }
                                    break;

                                case 1:
                                    charge = 300;
                                    break;

                                case 2:
                                    bombsLeft++;
                                    // An attackPhase of -1 marks the first pickup of this kind,
                                    // which triggers one icon update.
                                    if (attackPhase == -1) {
                                        attackPhase = 2;
                                        updateIcons();
                                    }
                                    break;

                                case 3:
                                    lives++;
                                    if (attackPhase == -1) {
                                        attackPhase = 3;
                                        updateIcons();
                                    }
                                    break;
                            }
                            sprites[i] = null;
                        }
                        break;

                    case 23:
                        if (sprites[i].collidesWith(playerSprite, false) && sprites[i].collidesWith(playerSprite, true)) {
                            layers.remove(sprites[i]);
                            addSpriteToPool(sprites[i]);
                            sprites[i] = null;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Places the sprite in the first free slot of the four-slot display row, 9 pixels apart,
     * leftward from x = 156. When all slots are full, the sprite is silently not shown.
     */
    private void addSpriteToPool(Sprite sprite) {
        for (int i = 0; i < enemySprites.length; i++) {
            if (enemySprites[i] == null) {
                enemySprites[i] = sprite;
                enemySprites[i].setPosition(156 - i * 9, 3);
                return;
            }
        }

    }

    private void resetStage() {
        flipSprite(playerSprite, facing, 2);
        facing = 2;
        playerSprite.setPosition(-38, 166);
        setState(2);
        cameraX = 1;
        energyLevel = 0;
        doorState = 0;
        clearPercent = 0;
        elapsedTime = 0L;
        // The tally phase (cameraX 3) counts elapsedTime up in steps of 10 until it reaches this
        // reduced frameStart.
        frameStart /= 1000L;

        // collected / total as a percentage, computed in fixed point
        ammo = (byte) ((ammo << 8 << 8) / (dotsLeft << 8) * 25600 >> 8 >> 8);
        // Same percentage as above; bombCount is overwritten with its own share of doneCount, so
        // it no longer holds a raw count after this.
        bombCount = (byte) ((bombCount << 8 << 8) / (doneCount << 8) * 25600 >> 8 >> 8);
        bonusCount = (byte) ((bonusCount << 8 << 8) / (animPhase << 8) * 25600 >> 8 >> 8);
        redrawNeeded = true;
    }

    private void updateScene() {
        // cameraX drives the end-of-stage sequence. Phase 1 walks in 8 pixels per tick, phase 2
        // waits one tick, phases 3 to 6 tally, phase 7 waits, and phase 8 walks out past x = 176.
        switch (cameraX) {
            case 1:
                playerSprite.nextFrame();
                playerSprite.setPosition(playerSprite.getX() + 8, playerSprite.getY());
                if (playerSprite.getX() + 19 > 88) {
                    cameraX = 2;
                    setState(0);
                }
                break;

            case 2:
                cameraX = 3;
                break;

            case 3:
                // Each of the phases 3 to 6 counts up by 10 per tick and then clamps to its
                // target. Because the percentage counters are bytes, a target must stay at or
                // below 117; otherwise the step past it wraps negative (for example 120 + 10 = 130
                // becomes -126) and never exceeds the target.
                elapsedTime += 10L;
                if (elapsedTime > frameStart) {
                    elapsedTime = frameStart;
                    cameraX = 4;
                    redrawNeeded = true;
                }
                break;

            case 4:
                clearPercent += 10;
                if (clearPercent > bonusCount) {
                    clearPercent = bonusCount;
                    cameraX = 5;
                    redrawNeeded = true;
                }
                break;

            case 5:
                energyLevel += 10;
                if (energyLevel > ammo) {
                    energyLevel = ammo;
                    cameraX = 6;
                    redrawNeeded = true;
                }
                break;

            case 6:
                doorState += 10;
                if (doorState > bombCount) {
                    doorState = bombCount;
                    cameraX = 7;
                    redrawNeeded = true;
                }
                break;

            case 7:
                break;

            case 8:
                playerSprite.nextFrame();
                playerSprite.setPosition(playerSprite.getX() + 8, playerSprite.getY());
                if (playerSprite.getX() > 176) {
                    // Levels below 20 go to the next-stage screen; otherwise the result screen is
                    // chosen.
                    if (levelIndex < 20) {
                        setScreenState(7);
                    } else {
                        selectResultScreen();
                    }
                }
                break;
        }
    }

    private void updateTilesOfType(int i) {
        // Dirty flags are gathered first so that all changed tiles are redrawn once, after the
        // whole scan.
        boolean aflag[][] = new boolean[tileImages.length][tileImages[0].length];
        for (int j = 0; j < mapWidth; j++) {
            for (int k = 0; k < mapHeight; k++) {
                if (groundLayer[j][k] == i) {
                    // For kind 14, the saved flag value is copied into extraLayer before its id is
                    // cleared. For kind 9, the id is only cleared.
                    if (cellKinds[j][k] == 14) {
                        extraLayer[j][k] = cellFlags[j][k];
                        setTile(cellIds, j, k, 0);
                    } else if (cellKinds[j][k] == 9) {
                        setTile(cellIds, j, k, 0);
                    }
                    setTile(foregroundGrid, j, k, 0);
                    markSeen(aflag, j, k);
                }
            }

        }

        redrawDirtyTiles(aflag);
    }

    /**
     * Score is kept in units of ten. The text is zero-padded to four digits and a literal "0" is
     * appended, so a score of 42 shows as "00420". A negative score leaves the previous text
     * unchanged.
     */
    private void showMessage(int i, int j, int k) {
        score += i;
        if (i > 0) {
            comboText = i + "0";
            messageTimer = 0;
        }
        if (score > 999) {
            message = "" + score;
        } else if (score > 99) {
            message = "0" + score;
        } else if (score > 9) {
            message = "00" + score;
        } else if (score >= 0) {
            message = "000" + score;
        }
        message = message + "0";
        // Right-aligns the score on a 176-pixel line with a 3-pixel margin.
        lineCursor = 176 - measureText(message.toString()) - 3;
        messageX = j;
        messageY2 = k;
    }

    private void insertHighScore() {
        // Converts to the displayed scale. This mutates score, so the method must run only once
        // per game.
        score *= 10;
        for (int i = 0; i < 7; i++) {
            // The strict comparison places a tie below the existing entry. Shifting down drops the
            // seventh entry.
            if (score > highScoreValues[i]) {
                for (int j = 6; j > i; j--) {
                    highScoreValues[j] = highScoreValues[j - 1];
                    highScoreNamesList[j] = highScoreNamesList[j - 1];
                }

                highScoreValues[i] = score;
                highScoreNamesList[i] = playerName;
                break;
            }
        }

        saveScores();
        buttonLabels = null;
    }

}
