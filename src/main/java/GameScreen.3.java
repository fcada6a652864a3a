import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameCanvas implements Runnable {
    public static Image splashImage;
    public Sprite playerSprite = null;
    public Sprite targetSprite = null;
    public int animTimer;
    public short facing;
    public short playerState;
    public short cameraX;
    public short cameraY;
    public short tileRow;
    public short count;
    public short energy;
    public boolean paused = false;
    public int[] idleFrames = new int[]{0, 1, 2, 3};
    public int[] idleFrames3 = new int[]{8};
    public int[] deathFrames = new int[]{27};
    public int[] climbFrames = new int[]{26};
    public int[] walkFrames2 = new int[]{17, 18, 19, 18};
    public int[] flashFrames = new int[]{14, 15};
    public int[] ladderFrames = new int[]{25};
    public short[] frameSetA = new short[]{5, 6, 20, 21};
    public short[] frameSetB = new short[]{7, 8, 22, 23};
    public short[] frameSetC = new short[]{69, 70, 84, 85};
    public short[] downFrames = new short[]{67, 68, 82, 83};
    public byte[] bulletDirections = new byte[10];
    public Sprite[] bullets = new Sprite[10];

    public byte[] enemyDirections = new byte[10];
    public Sprite[] bulletSprites = new Sprite[10];

    public byte ammo;
    public int cameraX2;
    public int cameraY2;
    public char fallTicks;
    public Vector messageQueue = new Vector();
    public int tileCol;
    public int tileRow2;
    public int playerX;
    public int playerY;
    public static int bestCoins = 0;
    public static Image[] images = new Image[24];
    public int mapWidth;
    public int mapHeight;
    public LayerManager layers;
    public short[][] groundLayer;
    public short[][] cellKinds;
    public short[][] cellFlags;

    public short[][] cellIds;
    public int[][] spawnTable;
    public Sprite[] sprites;
    public short[] counters;

    public Image[][] tileImages;
    public int bufferColumn;
    public int bufferRow;

    /**
     * Decides whether the player starts or continues a fall, from the ground probe 37 pixels below
     * the sprite top and any object directly underfoot.
     */
    private void handleLanding() {
        int objectIndex = findObjectAt(0, 0);
        boolean blocked;
        // Same rule as in climbStep: blocked is false only when the probe below is false and the
        // current point is true.
        if (!(blocked = isBlocked(playerX, playerSprite.getY() + 37, 1)) && !isBlocked(playerX, playerY, 1))
            blocked = true;
        if (!blocked || objectIndex != -1) {
            if (!blocked || objectIndex == -1) {
                if (!blocked && objectIndex == -1)
                    switch (playerState) {
                        default:
                            return;
                        case 6:
                            setState(7);
                            return;
                    }
                return;
            }
            // An object under the feet with nothing one pixel higher lets a falling player land
            // instead of continuing.
            if (findObjectAt(0, -1) == -1) {
                switch (playerState) {
                    case 6:
                        setState(7);
                        break;
                    default:
                        break;
                }
                return;
            } else {
                switch (playerState) {
                    case 8: // '\b'
                    case 9: // '\t'
                        return;

                    default:
                        return;

                    // States 3 and 4 are stored as 1 before the fall. cameraY keeps the state to
                    // restore on landing, which movePlayer passes back to setState.
                    case 3: // '\003'
                    case 4: // '\004'
                        playerState = 1;
                    case 0: // '\0'
                    case 1: // '\001'
                    case 2: // '\002'
                        cameraY = playerState;
                        setState(6);
                        fallTicks = '\0';
                        break;

                    case 6: // '\006'
                        break;

                    // State 10 does not fall while tileRow is 5.
                    case 10: // '\n'
                        if (tileRow == 5)
                            return;
                        break;
                }
                climbStep(false);
                return;
            }
        }
        // Starting a fall resets fallTicks so the first step is 4 pixels.
        switch (playerState) {
            default:
                return;

            case 3: // '\003'
            case 4: // '\004'
                playerState = 1;
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
                cameraY = playerState;
                setState(6);
                fallTicks = '\0';
                break;

            case 6: // '\006'
                break;

            case 8: // '\b'
            case 9: // '\t'
                return;

            case 10: // '\n'
                if (tileRow == 5)
                    return;
                break;
        }
        climbStep(true);
    }

    /**
     * Advances one fall tick. The step is 4 + fallTicks and stops growing at 15, so it stays under
     * the 16-pixel tile height and a fall cannot pass through a whole tile in one tick.
     */
    private void climbStep(boolean snapToGround) {
        int step = 4 + fallTicks;
        int objectIndex = findObjectAt(0, step);
        boolean blocked;
        // blocked ends up false only when the lower probe is false and the current point is true.
        // In every other case the fall goes on.
        if (!(blocked = isBlocked(playerX, playerY + step, 1)) && !isBlocked(playerX, playerY, 1))
            blocked = true;
        if (blocked && objectIndex == -1) {
            movePlayer(0, step);
            if (step < 15)
                fallTicks++;
        } else if (blocked && objectIndex >= 0) {
            if (snapToGround) {
                // When snapToGround is set, the player stands on the object found, 37 pixels above
                // its top. Otherwise the player keeps falling past it.
                playerSprite.setPosition(playerSprite.getX(), sprites[objectIndex].getY() - 37);
                setState(7);
                updateShotOrigin();
            } else {
                movePlayer(0, step);
                if (step < 15)
                    fallTicks++;
            }
        } else if (!blocked) {
            // Snaps the sprite so its feet sit on the top edge of the tile reached. For example,
            // playerY 100 and step 6 give 106 / 16 * 16 - 37 = 59.
            playerSprite.setPosition(playerSprite.getX(), (playerY + step) / 16 * 16 - 37);
            updateShotOrigin();
            setState(7);
        }
    }

    /**
     * Drops targetSprite by 4 + fallTicks while the probe below its foot is true. Otherwise it
     * snaps to the next tile boundary. For example, y 50 gives ((50 + 36) / 16 + 1) * 16 - 36 =
     * 60.
     */
    private void updateFloater() {
        if (isBlocked(targetSprite.getX() + 39, targetSprite.getY() + 36 + 4 + fallTicks, 1)) {
            targetSprite.setPosition(targetSprite.getX(), targetSprite.getY() + 4 + fallTicks);
            fallTicks++;
        } else {
            targetSprite.setPosition(targetSprite.getX(), ((targetSprite.getY() + 36) / 16 + 1) * 16 - 36);
        }
    }

    /**
     * Moves horizontally only if both the foot point and the point one tile higher pass
     * checkCollision. Otherwise dx is cleared and only the vertical part is tried.
     */
    private void movePlayer(int dx, int dy, int margin) {
        if (dx != 0) {
            int objectIndex;
            // Steps onto an object at the destination only when none is underfoot now, then
            // restores the state saved in cameraY.
            if ((objectIndex = findObjectAt(dx, dy)) != -1 && findObjectAt(0, 0) == -1) {
                playerSprite.setPosition(playerSprite.getX() + dx, sprites[objectIndex].getY() - 37);
                updateShotOrigin();
                setState(cameraY);
                return;
            }
            if (!checkCollision(playerX + dx, playerY + dy, 1 + margin, true) || !checkCollision(playerX + dx, (playerY - 16) + dy, margin, true))
                dx = 0;
            else
                movePlayer(dx, dy);
        }
        if (dx == 0) {
            int objectIndex;
            if ((objectIndex = findObjectAt(0, dy)) != -1) {
                playerSprite.setPosition(playerSprite.getX(), sprites[objectIndex].getY() - 37);
                updateShotOrigin();
                setState(cameraY);
                return;
            }
            // A move that stays inside the same tile row needs no collision test.
            if (playerY / 16 == (playerY + dy) / 16)
                movePlayer(0, dy);
            else if (!checkCollision(playerX, playerY + dy, 1, true)) {
                // Crossing into a row that fails checkCollision lands the feet on the top of the
                // next tile down, for example playerY 70 gives (4 + 1) * 16 - 37 = 43.
                playerSprite.setPosition(playerSprite.getX(), (playerY / 16 + 1) * 16 - 37);
                updateShotOrigin();
                setState(cameraY);
            } else {
                movePlayer(0, dy);
            }
        }
    }

    /**
     * Falls when the point one tile above the feet is false for isBlocked. Otherwise it either
     * moves fully or moves only vertically.
     */
    private void moveOrStop(int dx, int dy, int margin) {
        if (!(dx != 0 && isBlocked(playerX + dx, playerY + dy, margin) && isBlocked(playerX + dx, (playerY - 16) + dy, margin + 2))) {
            if (!isBlocked(playerX, (playerY - 16) + dy, 2)) {
                setState(6);
                fallTicks = '\0';
            } else {
                movePlayer(0, dy);
            }
        } else {
            movePlayer(dx, dy);
        }
    }

    /**
     * Pushes the player 4 pixels per call on special ground. Kind 2 pushes left and kind 3 pushes
     * right, and only when the cell flag is 1 and the player is in a ground state 0 to 4.
     */
    private void checkConveyor() {
        tileCol = playerX / 16;
        tileRow2 = (playerY + 1) / 16;
        // Cells outside the map are ignored, so positions off the grid cause no array access.
        if (tileCol < 0 || tileRow2 < 0 || tileCol >= mapWidth || tileRow2 >= mapHeight)
            return;
        switch (cellKinds[tileCol][tileRow2]) {
            default:
                return;

            case 2: // '\002'
                if ((playerState == 4 || playerState == 3 || playerState == 1 || playerState == 2 || playerState == 0) && cellFlags[tileCol][tileRow2] == 1)
                    movePlayer(-4, 0);
                return;

            case 3: // '\003'
                if ((playerState == 4 || playerState == 3 || playerState == 1 || playerState == 2 || playerState == 0) && cellFlags[tileCol][tileRow2] == 1)
                    movePlayer(4, 0);
                return;

            // Kind 6 picks its direction from the flag: 0 pushes left, anything else pushes right.
            // States 0 to 2 check both the foot and head points, while states 3 and 4 check only
            // the foot.
            case 6: // '\006'
                if (playerState == 1 || playerState == 2 || playerState == 0) {
                    if (cellFlags[tileCol][tileRow2] == 0) {
                        if (isBlocked(playerX - 4, playerY, 4) && isBlocked(playerX - 4, playerY - 16, 4))
                            movePlayer(-4, 0);
                    } else if (isBlocked(playerX + 4, playerY, 8) && isBlocked(playerX + 4, playerY - 16, 8))
                        movePlayer(4, 0);
                } else if (playerState == 4 || playerState == 3) {
                    if (cellFlags[tileCol][tileRow2] == 0) {
                        if (isBlocked(playerX - 4, playerY, 4))
                            movePlayer(-4, 0);
                    } else if (isBlocked(playerX + 4, playerY, 8))
                        movePlayer(4, 0);
                }
                return;
        }
    }


    // Places the player on the second exit cell with the given id and recentres the view.
    private void placeAtExit(int kind) {
        // Scans row by row and counts matching exits, so only the second one found is used. Later
        // matches push the count past 2 and are skipped.
        int exitCount = 0;
        for (int row = 0; row < mapHeight; row++) {
            int col = 0;
            while (col < mapWidth) {
                if (cellKinds[col][row] != 10 || groundLayer[col][row] != kind || ++exitCount != 2) {
                    col++;
                    continue;
                }
                // Centres the 38-pixel-wide sprite on the tile, with x = col * 16 + 8 - 19. The
                // feet land on the top of the tile row.
                playerSprite.setPosition(col * 16 + 8 - 19, row * 16 - 37);
                updateShotOrigin();
                updateCamera();
                // Buffer cells are 32 pixels, which is two map tiles.
                bufferColumn = cameraX2 / 32;
                bufferRow = cameraY2 / 32;
                redrawMapBuffer();
                break;
            }
        }

    }

    private void updateSprites2() {
        // Runs in reverse so slots can be nulled while iterating. Bullets are 4 by 4, so +2 gives
        // their centre.
        for (int index = bullets.length - 1; index >= 0; index--) {
            if (bullets[index] == null) continue;
            int x = bullets[index].getX() + 2;
            int y = bullets[index].getY() + 2;
            if (!checkCollision(x, y, 16, false))
                removeBullet(x, y, index);
            else {
                int cell0 = getTile(x, y, 0);
                int cell1 = getTile(x, y, 1);
                int cell2 = getTile(x, y, 2);
                switch (cell0) {
                    default:
                        break;

                    case 4: // '\004'
                        animateTiles(cell1);
                        updateTilesOfType(cell2);
                        updateTiles(4, cell2);
                        removeBullet(x, y, index);
                        break;

                    case 13: // '\r'
                        animateTiles(cell1);
                        updateTilesOfType(cell2);
                        updateTiles(13, cell2);
                        removeBullet(x, y, index);
                        break;

                    // Kind 9 is consumed. Its cell kind is cleared so it cannot trigger again, and
                    // ammo goes up by one.
                    case 9: // '\t'
                        updateTilesOfType(cell2);
                        cellKinds[x / 16][y / 16] = 0;
                        ammo++;
                        removeBullet(x, y, index);
                        break;
                }
                // Survivors move 9 pixels per tick, left for direction 1 and right otherwise.
                if (bullets[index] != null) {
                    if (bulletDirections[index] == 1)
                        bullets[index].setPosition(bullets[index].getX() - 9, bullets[index].getY());
                    else
                        bullets[index].setPosition(bullets[index].getX() + 9, bullets[index].getY());
                    for (int spriteIndex = 0; spriteIndex < spawnTable.length; spriteIndex++) {
                        if (sprites[spriteIndex] == null)
                            continue;
                        if (sprites[spriteIndex] != playerSprite)
                            sprites[spriteIndex].setVisible(true);
                        // Kind 7 is hit only while its counter is at most 1. Kinds 3 and 5 are
                        // always hit.
                        switch (spawnTable[spriteIndex][0]) {
                            case 7: // '\007'
                                if (counters[spawnTable[spriteIndex][1]] > 1)
                                    break;
                                // fall through
                            case 3: // '\003'
                            case 5: // '\005'
                                // The cheap rectangle test runs before the pixel-level test.
                                // Either way, the bullet is used up on its first hit.
                                if (bullets[index].collidesWith(sprites[spriteIndex], false) && bullets[index].collidesWith(sprites[spriteIndex], true)) {
                                    collectItem(spriteIndex);
                                    layers.remove(bullets[index]);
                                    bullets[index] = null;
                                }
                                break;
                            default:
                                break;
                        }
                        // Stops scanning once the bullet has been consumed, because bullets[index]
                        // is now null.
                        if (bullets[index] == null)
                            break;
                    }
                }
            }
        }

        // A hostile shot that leaves free space vanishes. One that hits the player costs 100
        // energy, leaves a burst and sets paused.
        for (int index = bulletSprites.length - 1; index >= 0; index--) {
            if (bulletSprites[index] == null)
                continue;
            if (!checkCollision(bulletSprites[index].getX() + bulletSprites[index].getWidth() / 2, bulletSprites[index].getY() + bulletSprites[index].getHeight() / 2, 16, false)) {
                layers.remove(bulletSprites[index]);
                bulletSprites[index] = null;
                continue;
            }
            if (bulletSprites[index].collidesWith(playerSprite, false) && bulletSprites[index].collidesWith(playerSprite, true)) {
                spawnShot(playerX - 18, playerSprite.getY() + 18 - 17);
                layers.remove(bulletSprites[index]);
                bulletSprites[index] = null;
                drainEnergy(100);
                paused = true;
                continue;
            }
            // Directions other than 1 and 2 leave the shot in place.
            switch (enemyDirections[index]) {
                case 1: // '\001'
                    bulletSprites[index].setPosition(bulletSprites[index].getX() - 9, bulletSprites[index].getY());
                    break;

                case 2: // '\002'
                    bulletSprites[index].setPosition(bulletSprites[index].getX() + 9, bulletSprites[index].getY());
                    break;
            }
        }

    }

    /**
     * Firing while standing in a kind 13 cell triggers that cell's switch instead of shooting.
     */
    private void fireBullet(int offset) {
        tileCol = playerX / 16;
        tileRow2 = (playerSprite.getY() + playerSprite.getHeight() / 2) / 16;
        if (cellKinds[tileCol][tileRow2] == 13) {
            animateTiles(cellFlags[tileCol][tileRow2]);
            updateTilesOfType(groundLayer[tileCol][tileRow2]);
            updateTiles(13, groundLayer[tileCol][tileRow2]);
        } else {
            // Only the first free slot is used. With all 10 slots full nothing happens and no
            // energy is spent.
            for (int slot = bullets.length - 1; slot >= 0; slot--) {
                if (bullets[slot] != null)
                    continue;
                // The 2 energy is charged before the wall test, so a shot blocked at the muzzle
                // still costs it and only leaves a burst.
                drainEnergy(2);
                int y = playerSprite.getY() + offset + 2;
                if (facing == 1) {
                    int x = playerSprite.getX() - 2;
                    if (!checkCollision(x, y, 16, false)) {
                        spawnShot(x - 18, y - 17);
                        return;
                    }
                    bullets[slot] = new Sprite(images[11], 4, 4);
                    layers.insert(bullets[slot], 1);
                    bullets[slot].setPosition(playerSprite.getX() - 4, playerSprite.getY() + offset);
                    bulletDirections[slot] = 1;
                    return;
                }
                int x = playerSprite.getX() + 38 + 2;
                if (!checkCollision(x, y, 16, false))
                    spawnShot(x - 18, y - 17);
                else {
                    bullets[slot] = new Sprite(images[11], 4, 4);
                    layers.insert(bullets[slot], 1);
                    bullets[slot].setPosition(playerSprite.getX() + 38, playerSprite.getY() + offset);
                    bulletDirections[slot] = 2;
                }
                return;
            }
        }
    }

    private void removeBullet(int x, int y, int index) {
        // The 36 by 34 burst is centred on the impact point, giving x - 18 and y - 17.
        spawnShot(x - 18, y - 17);
        layers.remove(bullets[index]);
        bullets[index] = null;
    }

    /**
     * When all 10 slots are taken, the spawn is dropped silently.
     */
    private void spawnEnemy(int x, int y, byte direction, int imageIndex, int width, int height) {
        for (int slot = bulletSprites.length - 1; slot >= 0; slot--) {
            if (bulletSprites[slot] != null)
                continue;
            bulletSprites[slot] = new Sprite(images[imageIndex], width, height);
            bulletSprites[slot].setPosition(x, y);
            enemyDirections[slot] = direction;
            layers.insert(bulletSprites[slot], 1);
            break;
        }

    }

    /**
     * Sets the sprite transform from kind and shifts the position by one width or height according
     * to the flag bits. setTransform pivots on the reference pixel, so the shift keeps the image
     * over the intended cell.
     */
    private static void flipSprite(Sprite sprite, int flags, int kind) {
        switch (kind) {
            default:
                break;

            case 0: // '\0'
            case 2: // '\002'
                if ((flags & 1) == 1)
                    sprite.setPosition(sprite.getX() - sprite.getWidth(), sprite.getY());
                if ((flags & 4) == 4)
                    sprite.setPosition(sprite.getX(), sprite.getY() - sprite.getHeight());
                sprite.setTransform(0);
                break;

            case 6: // '\006'
                if ((flags & 1) == 1)
                    sprite.setPosition(sprite.getX() - sprite.getWidth(), sprite.getY());
                if ((flags & 4) == 0)
                    sprite.setPosition(sprite.getX(), sprite.getY() + sprite.getHeight());
                sprite.setTransform(1);
                break;

            case 1: // '\001'
                if ((flags & 2) == 2)
                    sprite.setPosition(sprite.getX() + sprite.getWidth(), sprite.getY());
                if ((flags & 4) == 4)
                    sprite.setPosition(sprite.getX(), sprite.getY() - sprite.getHeight());
                sprite.setTransform(2);
                break;

            case 5: // '\005'
                if ((flags & 2) == 2)
                    sprite.setPosition(sprite.getX() + sprite.getWidth(), sprite.getY());
                if ((flags & 4) == 0)
                    sprite.setPosition(sprite.getX(), sprite.getY() + sprite.getHeight());
                sprite.setTransform(3);
                break;
        }
    }

    /**
     * Bursts go in layer 0 and are tracked in messageQueue until their animation ends.
     */
    private void spawnShot(int x, int y) {
        Sprite sprite;
        (sprite = new Sprite(images[1], 36, 34)).setPosition(x, y);
        messageQueue.addElement(sprite);
        layers.insert(sprite, 0);
    }

    /**
     * Each burst rises 3 pixels per tick. It is removed once nextFrame wraps back to frame 0,
     * after one full cycle. Reverse order keeps removal safe.
     */
    private void updateShots() {
        if (messageQueue.size() == 0)
            return;
        Object shotToRemove = null;
        int index = messageQueue.size() - 1;
        for (; index >= 0; index--) {
            Sprite shot;
            (shot = (Sprite) messageQueue.elementAt(index)).setPosition(shot.getX(), shot.getY() - 3);
            shot.nextFrame();
            if (shot.getFrame() == 0) {
                messageQueue.removeElementAt(index);
                layers.remove(shot);
            }
        }

    }

    /**
     * Toggles every kind 4 cell with this flag between the matching entries of frameSetA and
     * frameSetB. Kind 13 cells toggle between frameSetC and downFrames. Each such cell must hold a
     * frame from one of its two sets.
     */
    private void animateTiles(int kind) {
        boolean[][] seen = new boolean[tileImages.length][tileImages[0].length];
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                if (cellKinds[col][row] == 4 && cellFlags[col][row] == kind) {
                    if (indexIn(getTile(cellIds, col, row), frameSetA) != -1)
                        setTile(cellIds, col, row, frameSetB[indexIn(getTile(cellIds, col, row), frameSetA)]);
                    else
                        setTile(cellIds, col, row, frameSetA[indexIn(getTile(cellIds, col, row), frameSetB)]);
                    markSeen(seen, col, row);
                }
                if (cellKinds[col][row] == 13 && cellFlags[col][row] == kind) {
                    if (indexIn(getTile(cellIds, col, row), frameSetC) != -1)
                        setTile(cellIds, col, row, downFrames[indexIn(getTile(cellIds, col, row), frameSetC)]);
                    else
                        setTile(cellIds, col, row, frameSetC[indexIn(getTile(cellIds, col, row), downFrames)]);
                    markSeen(seen, col, row);
                }
            }

        }

        // Only the buffer cells marked in seen are redrawn.
        redrawDirtyTiles(seen);
    }

    private static void setTile(short[][] grid, int x, int y, int value) {
        grid[x][y] = (short) value;
    }

    private static int getTile(short[][] grid, int x, int y) {
        return grid[x][y];
    }

    // Flags the buffer cell (two map tiles wide and high) holding this tile, if it is inside the buffer.
    private void markSeen(boolean[][] seen, int x, int y) {
        // For example, tile (9, 5) maps to buffer cell (4, 2), and it is flagged only if that cell
        // lies within the buffer window that starts at bufferColumn and bufferRow.
        int tileX = x / 2;
        int tileY = y / 2;
        if (tileX >= bufferColumn && tileX < bufferColumn + tileImages.length)
            if (tileY >= bufferRow && tileY < bufferRow + tileImages[0].length)
                seen[tileX - bufferColumn][tileY - bufferRow] = true;
    }
}
