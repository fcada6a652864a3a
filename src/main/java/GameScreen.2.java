import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Per-frame player, camera and tile logic for a canvas whose visible area is 176 by 208 pixels
 * over a grid of 16-pixel tiles.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	public static Image splashImage;
	public LayerManager layers;
	public short[][] cellFlags;
	public short[][] cellKinds;
	public short[][] groundLayer;
	public short[][] extraLayer;
	public Sprite[] sprites;
	public Sprite playerSprite = null;
	public Sprite targetSprite = null;
	public short[] animCounts;
	public short[] animPositions;
	public int animTimer;
	public short facing;
	public short playerState;
	public short cameraY;
	public short tileRow;
	public short count;
	public short expression;
	public boolean offsetMode = false;
	public int[] idleFrames2 = { 0, 1 };
	public int[] walkFrames = { 7, 2, 3, 4, 5, 6 };
	public int[] actionFrames = { 13, 8, 9, 10, 11, 12 };
	public int[] fallFrames = { 20 };
	public int[] kickFrames = { 22, 23, 24, 23 };
	public int[] idleFrames3 = { 8 };
	public int[] deathFrames = { 27 };
	public int[] climbFrames = { 26 };
	public int[] walkFrames2 = { 17, 18, 19, 18 };
	public int[] flashFrames = { 14, 15 };
	public int[] ladderFrames = { 25 };
	public int[] frameIdsG = { 21 };
	public int[] fallFrames2 = { 16 };
	public int[] blinkFrames = { 0, 0, 1, 1, 2, 2, 1, 1 };
	public long blinkStart;
	public boolean blinking;
	public int[] bobOffsets = { -8, -7, -7, -6, -6, -5, -5, -4, -3, 3, 4, 5, 5, 6, 6, 7, 7, 8 };
	public short[][] activeMap;
	public Sprite[] enemySprites = new Sprite[4];
	public byte dialogType;
	public boolean eventTriggered = false;
	public int[] jumpSpeeds = { 5, 5, 4, 3, 2 };
	public int charge = 0;
	public int messageY2;
	public int messageTimer;
	public boolean debugMode = false;
	public int cameraX2;
	public int cameraY2;
	public int viewHeight = 208;
	public int maxHealth;
	public int health;
	public int maxEnergy;
	public int energy2;
	public long lastKeyTime;
	public static int screenState;
	public int tileCol;
	public int tileRow2;
	public int playerX;
	public int playerY;
	public int animCounter;
	public long clock;
	public int buttonSelection = 0;
	public static boolean musicOn = true;
	public int mapWidth;
	public int mapHeight;
	public static int frameCounter;

	/**
	 * Runs one game tick. Shot origin, effects, hazards and tile events are handled before input,
	 * so a tick that sets screenState to 12 releases the map and saves without applying that
	 * tick's movement.
	 */
	private void updateFrame(boolean left, boolean right, boolean key, boolean jump, boolean attack) {
		if (charge > 0) {
			charge--;
		}
		// States 10, 11 and 12 last exactly one tick: the state saved in tileRow is restored and
		// tileRow is cleared.
		if (playerState == 10 || playerState == 11 || playerState == 12) {
			setState(tileRow);
			tileRow = 0;
		}

		updateShotOrigin();
		updateShots();
		updateJump();
		updateSprites2();
		updateEffect();
		checkConveyor();
		updateShots2();
		updateBomb();

		checkHazard(false);
		handleTileEvents();

		if (screenState == 12) {
			releaseMapData();
			releaseResources(false);
			writeSave();
			return;
		}

		updateEnemies();

		if (jump && !key) {
			updateFalling(attack);
		} else if (key && !jump) {
			updateVertical(left, right, attack);
		}

		if (left && !right) {
			moveLeft(key, attack);
		} else if (right && !left) {
			moveRight(key, attack);
		}

		// With no direction held, or with both vertical keys held at once, only the idle and
		// attack handling runs.
		if (!left && !right && !jump && !key || jump && key) {
			updateAttack(attack);
		}

		// Opposing horizontal keys cancel each other, so the walk or run state (1, 2) falls back
		// to 0 and state 4 falls back to 3.
		if (left && right) {
			if (playerState == 1 || playerState == 2) {
				setState(0);
			} else if (playerState == 4) {
				setState(3);
			}
			updateAttack(attack); 
		}

		// Each animation position wraps back to 0 when it reaches the length of its row in
		// activeMap. For a row of length 3 the position runs 0, 1, 2, 0.
		for (int i = animCounts.length - 1; i >= 0; i--) {
			animPositions[i]++;
			if (animPositions[i] == activeMap[i].length) {
				animPositions[i] = 0;
			}
		}

		handleLanding();
		updateCamera();

		// Sprites other than the player are visible only when their bounds overlap the 176x208
		// view at cameraX2, cameraY2.
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != playerSprite && sprites[i] != null) {
				sprites[i].setVisible(sprites[i].getX() <= cameraX2 + 176 && sprites[i].getY() <= cameraY2 + 208
						&& sprites[i].getX() + sprites[i].getWidth() >= cameraX2 && sprites[i].getY() + sprites[i].getHeight() >= cameraY2);
			}
		}

		// A negative messageTimer means no message is shown. Otherwise the message moves up 2
		// pixels per tick for 4 ticks, 8 pixels in all, and then the timer resets to -1.
		if (messageTimer >= 0) {
			messageY2 -= 2;
			messageTimer++;
			if (messageTimer == 4) {
				messageTimer = -1;
			}
		}

		// While blinking, the player sprite toggles visibility every tick. Once clock passes
		// blinkStart it is shown again for good.
		if (blinking) {
			if (blinkStart < clock) {
				blinking = false;
				playerSprite.setVisible(true);
			} else {
				playerSprite.setVisible(!playerSprite.isVisible());
			}
		}
	}

	/**
	 * State 13 advances targetSprite every second tick and removes the player from the layers on
	 * tick 2. When the frame sequence wraps back to 0, it steps back one frame and enters state
	 * 14. State 14 waits 16 ticks before screen state 10.
	 */
	private void updateEffect() {
		switch (playerState) {
		case 13:
			if (animTimer > 0) {
				if (animTimer % 2 == 0) {
					targetSprite.nextFrame();
				}
				if (animTimer == 2) {
					layers.remove(playerSprite);
				}
				// The animTimer > 1 check keeps the initial frame 0 set by setState(13) from
				// ending the effect right away.
				if (targetSprite.getFrame() == 0 && animTimer > 1) {
					targetSprite.prevFrame();
					setScreenState(6);
					playerState = 14;
					animCounter = 0;
				}
			}
			animTimer++;
			if (isBlocked(targetSprite.getX() + 39, targetSprite.getY() + 36, 1)) {
				updateFloater();
				break;
			}
			break;
		case 14:
			if (isBlocked(targetSprite.getX() + 39, targetSprite.getY() + 36, 1)) {
				updateFloater();
			}
			animCounter++;
			if (animCounter == 16) {
				setScreenState(10);
			}
			break;
		}
	}

	/**
	 * In state 9, debugMode moves the player down 3 pixels per tick while that cell allows it.
	 * Without debugMode, state 9 drops back to idle. With debugMode, the listed states switch into
	 * 9.
	 */
	private void updateJump() {
		if (playerState == 9) {
			if (debugMode) {
				playerSprite.nextFrame();
				if (checkCollision(playerX, playerY + 3, 1, true)) {
					movePlayer(0, 3);
				}
			} else {
				setState(0);
				if (facing == 0) {
					facing = 2;
				}
			}
		} else if (debugMode) {
			switch (playerState) {
			case 0:
			case 1:
			case 2:
			case 5:
			case 6:
			case 8:
				setState(9);
				if (checkCollision(playerX, playerSprite.getY() + 7 - 7, 2, true)) {
					movePlayer(0, -7);
				}
				break;
			case 12:
				return;
			default:
				debugMode = false;
				break;
			}
		}
	}

	private void movePlayer(int dx, int dy) {
		playerSprite.setPosition(playerSprite.getX() + dx, playerSprite.getY() + dy);
		playerX += dx;
		playerY += dy;
	}

	/**
	 * The jump parameter here receives the caller's attack flag, and attack receives key. States 1
	 * and 2 step 5 and 8 pixels, and are allowed only when both the feet cell and the cell 16
	 * pixels above pass the mask-8 check.
	 */
	private void moveRight(boolean attack, boolean jump) {
		if (facing == 1) {
			facing = 2;
			flipSprite(playerSprite, 1, 2);
			if (playerState == 5) {
				cameraY = 1;
			}
		}
		if (playerState == 0) {
			// A second press within 350 ms of the last walking step starts state 2, which moves 8
			// pixels instead of 5.
			setState(lastKeyTime + 350L > clock ? 2 : 1);
		}
		switch (playerState) {
		case 1:
			if (!isBlocked(playerX + 5, playerY, 8) || !isBlocked(playerX + 5, playerY - 16, 8)) {
				setState(0);
			} else {
				movePlayer(5, 0);
				playerSprite.nextFrame();
				lastKeyTime = clock;
				drainEnergy(1);
			}
			if (jump) {
				tileRow = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 2:
			if (!isBlocked(playerX + 8, playerY, 8) || !isBlocked(playerX + 8, playerY - 16, 8)) {
				setState(0);
			} else {
				movePlayer(8, 0);
				playerSprite.nextFrame();
				drainEnergy(1);
			}
			if (jump) {
				tileRow = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 3:
			setState(4);
			break;
		case 4:
			if (!isBlocked(playerX + 3, playerY, 8)) {
				setState(3);
			} else {
				movePlayer(3, 0);
				playerSprite.nextFrame();
				drainEnergy(1);
			}
			if (jump) {
				tileRow = playerState;
				setState(11);
				fireBullet(24);
			}
			break;
		case 5:
			// State 5 follows bobOffsets, one entry per tick. When all 18 entries are used it
			// returns to the state saved in cameraY. Positive entries go through moveOrLand and
			// negative ones through moveOrStop.
			if (count == bobOffsets.length) {
				setState(cameraY);
				return;
			} else {
				drainEnergy(1);
				if (bobOffsets[count] > 0) {
					moveOrLand(cameraY == 2 ? 8 : 5, bobOffsets[count], 8);
				} else {
					moveOrStop(cameraY == 2 ? 8 : 5, bobOffsets[count], 8);
				}
				count++;
			}
			if (jump) {
				tileRow = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 6:
			if (isBlocked(playerX + 3, playerY, 9) && isBlocked(playerX + 3, playerY - 16, 9)) {
				movePlayer(3, 0);
			}
			if (jump) {
				tileRow = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 7:
			setState(cameraY);
			break;
		case 8:
			if (isBlocked(playerX + 5, playerY, 8) && isBlocked(playerX + 5, playerY - 16, 8) && !attack) {
				setState(1);
				facing = 2;
				drainEnergy(1);
			}
			break;
		case 9:
			if (isBlocked(playerX + 7, playerY, 8) && isBlocked(playerX + 7, playerY - 16, 8) && isBlocked(playerX + 7, playerSprite.getY() + 7, 8)) {
				movePlayer(7, 0);
				drainEnergy(3);
			}
			if (jump) {
				tileRow = playerState;
				setState(12);
				fireBullet(21);
			}
		}
	}

	/**
	 * Mirror of moveRight that uses negative offsets and mask 4.
	 */
	private void moveLeft(boolean attack, boolean jump) {
		if (facing == 2) {
			flipSprite(playerSprite, 2, 1);
			facing = 1;
			if (playerState == 5) {
				cameraY = 1;
			}
		}
		if (playerState == 0) {
			setState(lastKeyTime + 350L > clock ? 2 : 1);
		}
		switch (playerState) {
		case 1:
			if (!isBlocked(playerX - 5, playerY, 4) || !isBlocked(playerX - 5, playerY - 16, 4)) {
				setState(0);
			} else {
				movePlayer(-5, 0);
				drainEnergy(1);
				lastKeyTime = clock;
				playerSprite.nextFrame();
			}
			if (jump) {
				tileRow = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 2:
			if (!isBlocked(playerX - 8, playerY, 4) || !isBlocked(playerX - 8, playerY - 16, 4)) {
				setState(0);
			} else {
				movePlayer(-8, 0);
				drainEnergy(1);
				playerSprite.nextFrame();
			}
			if (jump) {
				tileRow = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 3:
			setState(4);
			break;
		case 4:
			if (!isBlocked(playerX - 3, playerY, 4)) {
				setState(3);
			} else {
				movePlayer(-3, 0);
				drainEnergy(1);
				playerSprite.nextFrame();
			}
			if (jump) {
				tileRow = playerState;
				setState(11);
				fireBullet(24);
			}
			break;
		case 5:
			if (count == bobOffsets.length) {
				setState(cameraY);
				return;
			} else {
				drainEnergy(1);
				if (bobOffsets[count] > 0) {
					moveOrLand(cameraY == 2 ? -8 : -5, bobOffsets[count], 4);
				} else {
					moveOrStop(cameraY == 2 ? -8 : -5, bobOffsets[count], 4);
				}
				count++;
			}
			if (jump) {
				tileRow = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 6:
			if (isBlocked(playerX - 3, playerY, 5) && isBlocked(playerX - 3, playerY - 16, 5)) {
				movePlayer(-3, 0);
			}
			if (jump) {
				tileRow = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 7:
			setState(cameraY);
			break;
		case 8:
			if (isBlocked(playerX - 5, playerY, 4) && isBlocked(playerX - 5, playerY - 16, 4) && !attack) {
				setState(1);
				// Leaving state 8 to the left shifts the sprite 38 pixels and mirrors it. This
				// undoes the shift that setState(8) applies when facing left.
				playerSprite.setPosition(playerSprite.getX() + 38, playerSprite.getY());
				playerSprite.setTransform(2);
				facing = 1;
				drainEnergy(1);
			}
			break;
		case 9:
			if (isBlocked(playerX - 7, playerY, 4) && isBlocked(playerX - 7, playerY - 16, 4) && isBlocked(playerX - 7, playerSprite.getY() + 7, 4)) {
				movePlayer(-7, 0);
				drainEnergy(3);
			}
			if (jump) {
				tileRow = playerState;
				setState(12);
				fireBullet(21);
			}
			break;
		}
	}

	/**
	 * The parameters receive left, right and attack from updateFrame, so key here is the attack
	 * flag.
	 */
	private void updateVertical(boolean attack, boolean jump, boolean key) {
		switch (playerState) {
		case 0:
		case 1:
		case 2:
			// Entering state 8 needs the cell 4 pixels above the sprite's top offset to pass
			// checkCollision with mask 32.
			if (checkCollision(playerX, playerSprite.getY() + 37 - 32 - 4, 32, false) && !attack && !jump) {
				setState(8);
				return;
			} else {
				// Before state 5 starts, the current motion state is saved in cameraY so the
				// sequence can return to it. Idle is saved as 1, so the return is to walking.
				this.cameraY = (short) (playerState == 0 ? 1 : playerState);
				setState(5);
				count = 0;
			}
			break;
		case 3:
		case 4:
			if (isBlocked(playerX, playerY - 16, 2)) {
				setState(cameraY);
				return;
			}
			break;
		case 5:
			if (attack || jump) {
				return;
			}
			if (checkCollision(playerX, playerSprite.getY() + 37 - 32, 32, false)) {
				setState(8);
				return;
			} else {
				drainEnergy(1);
				if (count == bobOffsets.length) {
					setState(cameraY);
					return;
				} else {
					if (bobOffsets[count] > 0) {
						moveOrLand(0, bobOffsets[count], 0);
					} else {
						moveOrStop(0, bobOffsets[count], 0);
					}
					count++;
				}
				if (key) {
					tileRow = playerState;
					setState(10);
					fireBullet(21);
				}
			}
			break;
		case 6:
			if (checkCollision(playerX, playerSprite.getY() + 37 - 32, 32, false)) {
				setState(8);
			}
			if (key) {
				tileRow = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 7:
			setState(0);
			break;
		case 8:
			if (checkCollision(playerX, playerSprite.getY() + 37 - 32 - 4, 32, false)) {
				movePlayer(0, -4);
				playerSprite.nextFrame();
			}
			break;
		case 9:
			if (isBlocked(playerX, playerSprite.getY() + 7 - 7, 2)) {
				movePlayer(0, -7);
				drainEnergy(3);
			}
			if (key) {
				tileRow = playerState;
				setState(12);
				fireBullet(21);
			}
			break;
		}
	}

	private void updateFalling(boolean attack) {
		switch (playerState) {
		case 0:
			if (checkCollision(playerX, playerSprite.getY() + 37, 32, false)) {
				setState(8);
				return;
			} else {
				// Tile kind 10 under the player fires its event once
				if (getTile(playerX, playerY + 1, 0) == 10 && !eventTriggered) {
					placeAtExit(cellFlags[tileCol][tileRow2]);
					eventTriggered = true;
					return;
				} else {
					if (!eventTriggered) {
						cameraY = playerState;
						setState(3);
						break;
					}
				}
			}
			break;
		case 1:
		case 2:
			if (checkCollision(playerX, playerSprite.getY() + 37, 32, false)) {
				setState(8);
				return;
			} else {
				cameraY = playerState;
				setState(4);
			}
			break;
		case 5:
			if (count == bobOffsets.length) {
				setState(cameraY);
			} else {
				if (bobOffsets[count] > 0) {
					moveOrLand(0, bobOffsets[count], 0);
				} else {
					moveOrStop(0, bobOffsets[count], 0);
				}
				count++;
			}
			if (attack) {
				tileRow = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 8:
			if (checkCollision(playerX, playerY + 4, 32, false)) {
				movePlayer(0, 4);
				playerSprite.nextFrame();
			}
			break;
		case 9:
			if (isBlocked(playerX, playerY + 7, 1)) {
				movePlayer(0, 7);
			}
			if (attack) {
				tileRow = playerState;
				setState(12);
				fireBullet(21);
			}
			break;
		}
	}

	private void updateAttack(boolean attack) {
		switch (playerState) {
		case 0:
			if (attack) {
				tileRow = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 1:
		case 2:
			setState(0);
			break;
		case 3:
			if (attack) {
				tileRow = playerState;
				setState(11);
				fireBullet(24);
			}
			break;
		case 4:
			setState(3);
			break;
		case 5:
			if (count == bobOffsets.length) {
				setState(cameraY);
				return;
			} else {
				if (bobOffsets[count] > 0) {
					moveOrLand(0, bobOffsets[count], 0);
				} else {
					moveOrStop(0, bobOffsets[count], 0);
				}
				count++;
			}
			if (attack) {
				tileRow = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 6:
			if (attack) {
				tileRow = playerState;
				setState(10);
				fireBullet(21);
			}
			break;
		case 7:
			setState(0);
			break;
		case 9:
			drainEnergy(1);
			if (attack) {
				tileRow = playerState;
				setState(12);
				fireBullet(21);
			}
			break;
		}
	}

	/**
	 * Sets the frame sequence for a state, records the state and resets to frame 0. For state 13,
	 * the call does nothing when the player is already in 13 or 14.
	 */
	private void setState(int state) {
		switch (state) {
		case 0:
			playerSprite.setFrameSequence(idleFrames2);
			break;
		case 1:
			playerSprite.setFrameSequence(walkFrames);
			break;
		case 2:
			playerSprite.setFrameSequence(actionFrames);
			break;
		case 3:
			playerSprite.setFrameSequence(fallFrames);
			break;
		case 4:
			playerSprite.setFrameSequence(kickFrames);
			break;
		case 5:
			playerSprite.setFrameSequence(idleFrames3);
			break;
		case 6:
			playerSprite.setFrameSequence(deathFrames);
			break;
		case 7:
			playerSprite.setFrameSequence(climbFrames);
			break;
		case 8:
			if (facing == 1) {
				playerSprite.setPosition(playerSprite.getX() - 38, playerSprite.getY());
				playerSprite.setTransform(0);
			}
			this.facing = 0;
			// The sprite is snapped to the centre of the player's tile. For playerX 40 and playerY
			// 50 it lands at (21, 27), with a 19-pixel half width and 37-pixel height.
			int col = playerX / 16;
			int row = playerY / 16;
			playerSprite.setPosition(col * 16 + 8 - 19, row * 16 + 16 - 37);
			updateShotOrigin();
			playerSprite.setFrameSequence(walkFrames2);
			break;
		case 9:
			if (facing == 0) {
				facing = 2;
			}
			playerSprite.setFrameSequence(flashFrames);
			break;
		case 10:
			playerSprite.setFrameSequence(ladderFrames);
			break;
		case 11:
			playerSprite.setFrameSequence(frameIdsG);
			break;
		case 12:
			playerSprite.setFrameSequence(fallFrames2);
			break;
		case 13:
			if (playerState == 13 || playerState == 14) {
				return;
			}
			animTimer = 0;
			targetSprite.setFrame(0);
			targetSprite.setPosition(playerX - 39, playerY - 36 + 1);
			layers.insert(targetSprite, 1);
			break;
		}
		this.playerState = (short) state;
		playerSprite.setFrame(0);
	}

	/**
	 * Sets tileCol and tileRow2 as a side effect. Cells outside the map, and unknown layers, read
	 * as 0.
	 */
	private int getTile(int x, int y, int layer) { 
		tileCol = x / 16;
		tileRow2 = y / 16; 

		if (tileCol < 0 || tileRow2 < 0 || tileCol >= cellKinds.length || tileRow2 >= cellKinds[0].length) {
			return 0;
		}

		switch (layer) {
		case 0:
			return cellKinds[tileCol][tileRow2];
		case 1:
			return cellFlags[tileCol][tileRow2];
		case 2:
			return groundLayer[tileCol][tileRow2];
		}

		return 0;
	}

	private boolean isBlocked(int x, int y, int mask) {
		return checkCollision(x, y, mask, true);
	}

	/**
	 * Returns true when every bit of mask is set in extraLayer, so a mask of 0 always passes
	 * inside the map, and returns false outside the map. When checkEnemies is set and the cell
	 * kind is 8, an enemy whose frame matches the cell's flag makes the cell pass. With no such
	 * enemy and musicOn set, it opens screen state 13 with that flag as dialogType.
	 */
	private boolean checkCollision(int x, int y, int mask, boolean checkEnemies) {
		this.tileCol = x / 16;
		this.tileRow2 = y / 16;
		if (tileCol < 0 || tileRow2 < 0 || tileCol >= extraLayer.length || tileRow2 >= extraLayer[0].length) {
			return false;
		}
		if ((extraLayer[tileCol][tileRow2] & mask) == mask) {
			return true;
		}
		if (checkEnemies && cellKinds[tileCol][tileRow2] == 8) {
			for (int i = enemySprites.length - 1; i >= 0; i--) {
				if (enemySprites[i] != null && enemySprites[i].getFrame() == cellFlags[tileCol][tileRow2]) {
					return true;
				}
			}
			if (musicOn) {
				setScreenState(13);
				this.dialogType = (byte) cellFlags[tileCol][tileRow2];
			}
		}
		return false;
	}

	/**
	 * The camera keeps the player at least maxEnergy from the top and energy2 from the bottom, and
	 * horizontally pans 5 pixels per tick toward the facing side with maxHealth and health as
	 * margins. It is then clamped to the map. A negative camera coordinate turns off following on
	 * that axis.
	 */
	private void updateCamera() {
		if (cameraY2 >= 0) {
			if (playerSprite.getY() - maxEnergy < this.cameraY2) {
				this.cameraY2 = playerSprite.getY() - maxEnergy;
			}
			if (playerSprite.getY() + 37 > this.cameraY2 + viewHeight - energy2) {
				this.cameraY2 = playerSprite.getY() + 37 + energy2 - viewHeight;
			}
			if (this.cameraY2 < 0) {
				this.cameraY2 = 0;
			}
			if (this.cameraY2 + viewHeight > mapHeight * 16) {
				this.cameraY2 = mapHeight * 16 - viewHeight;
			}
		}
		if (this.cameraX2 >= 0) {
			if (facing == 1) {
				if (playerSprite.getX() + 38 < this.cameraX2 - 5 + 176 - health) {
					this.cameraX2 -= 5;
				} else {
					this.cameraX2 = playerSprite.getX() + 38 + health - 176;
				}
				if (playerSprite.getX() - maxHealth < this.cameraX2) {
					this.cameraX2 = playerSprite.getX() - maxHealth;
				}
			} else if (facing == 2) {
				if (playerSprite.getX() > this.cameraX2 + 5 + maxHealth) {
					this.cameraX2 += 5;
				} else {
					this.cameraX2 = playerSprite.getX() - maxHealth;
				}
				if (playerSprite.getX() + 38 > this.cameraX2 + 176 - health) {
					this.cameraX2 = playerSprite.getX() + 38 + health - 176;
				}
			}
			if (this.cameraX2 < 0) {
				this.cameraX2 = 0;
			}
			if (this.cameraX2 + 176 > mapWidth * 16) {
				this.cameraX2 = mapWidth * 16 - 176;
			}
		}
	}

}
