/*
 * Exercises the player's movement on level 1: walking, running, jumping, crouching and crawling,
 * sideways jumps, a ladder, the conveyor, a teleport, a switched platform and the jetpack, plus
 * two checks made by calling game methods on the event thread. One GameScreen, loaded without
 * hints, is shared, and the per-test setup resets the player before each scene. Held keys are
 * released before a test ends so none carries into the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MovingTest {

	private static GameScreen game;

	@BeforeClass
	public static void playLevelOneWithoutHints() {
		game = Phone.playLevelOne(false);
	}

	@Before
	public void fullEnergyAndFrozenEnemies() {
		Phone.freshPlayer(game);
	}

	@Test
	public void walksRunsJumpsAndCrouches() {
		Phone.place(game, 3, 11);
		int x = game.playerSprite.getX();
		Phone.down(Phone.RIGHT);
		// playerState 1 is walking; held longer, right turns it into running, state 2.
		Phone.waitFor("walking", () -> game.playerState == 1);
		Phone.sleep(200);
		Phone.up(Phone.RIGHT);
		assertTrue(game.playerSprite.getX() > x);
		Phone.waitFor("standing", () -> game.playerState == 0);
		Phone.down(Phone.RIGHT);
		Phone.waitFor("running", () -> game.playerState == 2);
		Phone.up(Phone.RIGHT);

		Phone.place(game, 3, 11);
		int y = game.playerSprite.getY();
		// Jumping is state 5; the top is expected more than 20 pixels above the start, and landing
		// brings y back to it.
		Phone.down(Phone.UP);
		Phone.waitFor("a jump", () -> game.playerState == 5);
		Phone.up(Phone.UP);
		Phone.waitFor("the top of the jump", () -> game.playerSprite.getY() < y - 20);
		Phone.waitFor("landing", () -> game.playerSprite.getY() == y && game.playerState == 0);

		// Down alone crouches, state 3; adding right crawls, state 4.
		Phone.down(Phone.DOWN);
		Phone.waitFor("crouching", () -> game.playerState == 3);
		Phone.down(Phone.RIGHT);
		Phone.waitFor("crawling", () -> game.playerState == 4);
		Phone.up(Phone.RIGHT);
		Phone.up(Phone.DOWN);
	}

	@Test
	public void keysOneAndThreeJumpSideways() {
		Phone.place(game, 3, 11);
		int x = game.playerSprite.getX();
		// Key 3 jumps right and key 1 left; each wait also needs x to move that way.
		Phone.down(Canvas.KEY_NUM3);
		Phone.waitFor("a jump right", () -> game.playerState == 5 && game.playerSprite.getX() > x);
		Phone.up(Canvas.KEY_NUM3);
		Phone.waitFor("landing", () -> game.playerState == 0);
		int right = game.playerSprite.getX();
		Phone.down(Canvas.KEY_NUM1);
		Phone.waitFor("a jump left", () -> game.playerState == 5 && game.playerSprite.getX() < right);
		Phone.up(Canvas.KEY_NUM1);
	}

	@Test
	public void downWithASideKeyTakesOneStepOfAJumpPerTick() {
		Phone.place(game, 3, 11);
		int[] steps = new int[2];
		Phone.onEventThread(() -> {
			try {
				// The player is put into jump state 5 at step 0, with 1 as the state to resume.
				Phone.call(game, "setState", 5);
				game.jumpStep = 0;
				game.resumeState = 1;
				// Whether the first flag is false or true, one updateFrame call moves jumpStep on
				// by exactly one: 0 to 1, then 1 to 2.
				Phone.call(game, "updateFrame", false, true, false, true, false);
				steps[0] = game.jumpStep;
				Phone.call(game, "updateFrame", true, true, false, true, false);
				steps[1] = game.jumpStep;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(1, steps[0]);
		assertEquals(2, steps[1]);
	}

	@Test
	public void theDeathExplosionFallsOntoAOneTileFloorAfterALongFall() {
		int[] foot = new int[1];
		Phone.onEventThread(() -> {
			// Cell (10, 12) borrows the mask of (10, 10) during the drop and gets its own back
			// afterwards; fallTicks is reset on both sides.
			short below = game.cellMasks[10][12];
			game.cellMasks[10][12] = game.cellMasks[10][10];
			// The explosion's foot is its y plus 36 and its x plus 39 is the centre of column 10,
			// so it starts with the foot at y 27.
			game.explosionSprite.setPosition(10 * 16 + 8 - 39, 27 - 36);
			game.fallTicks = 0;
			try {
				// As in updateDeath, the explosion falls while its foot is in an open cell.
				while ((Boolean) Phone.call(game, "canPass", 10 * 16 + 8, game.explosionSprite.getY() + 36, 1)) {
					Phone.call(game, "dropExplosion");
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			foot[0] = game.explosionSprite.getY() + 36;
			game.cellMasks[10][12] = below;
			game.fallTicks = 0;
		});
		// The drop must stop with the foot exactly on 176, the top of row 11, even after fallTicks
		// has grown through the long fall.
		assertEquals(11 * 16, foot[0]);
	}

	@Test
	public void climbsTheLadderUpAndDown() {
		Phone.place(game, 19, 11);
		int y = game.playerSprite.getY();
		Phone.down(Phone.UP);
		// State 8 is climbing; the player must rise more than one tile up the ladder at column 19.
		Phone.waitFor("climbing", () -> game.playerState == 8 && game.playerSprite.getY() < y - 16);
		Phone.up(Phone.UP);
		int top = game.playerSprite.getY();
		Phone.down(Phone.DOWN);
		Phone.waitFor("climbing down", () -> game.playerSprite.getY() > top);
		Phone.up(Phone.DOWN);
	}

	@Test
	public void conveyorCarriesTheStandingPlayer() {
		Phone.place(game, 34, 11);
		int x = game.playerSprite.getX();
		// Standing still at column 34, the player must be carried more than 8 pixels left.
		Phone.waitFor("the conveyor", () -> game.playerSprite.getX() < x - 8);
	}

	@Test
	public void downOnATeleportLandsOnItsPair() {
		Phone.place(game, 52, 11);
		// A short press of down at column 52 sends the player to column 62.
		Phone.hold(Phone.DOWN, 150);
		Phone.waitFor("the teleport", () -> Phone.col(game) == 62);
	}

	@Test
	public void switchStartsThePlatformThatCarriesThePlayer() {
		Phone.place(game, 22, 11);
		// Fire at column 22 works the switch that starts platform 0.
		Phone.hold(Phone.FIRE, 150);
		Phone.waitFor("the platform switched on", () -> game.platformOn[0] == 1);
		javax.microedition.lcdui.game.Sprite platform = game.sprites[platformIndex()];
		Phone.onEventThread(() -> {
			// The sprite sits 19 pixels left of playerX and 36 above playerY, so both are set
			// together, with the player 1 pixel above the platform top at platform x plus 4.
			game.playerSprite.setPosition(platform.getX() + 4 - 19, platform.getY() - 37);
			game.playerX = platform.getX() + 4;
			game.playerY = platform.getY() - 1;
		});
		int x = game.playerSprite.getX();
		// The ride shows as sideways movement while the player stays 1 pixel above the platform.
		Phone.waitFor("a ride", () -> game.playerSprite.getX() != x && game.playerY == platform.getY() - 1);
	}

	@Test
	public void jetpackFliesUpOnceEnabledAndKeyZeroTurnsItOff() {
		Phone.place(game, 8, 11);
		// The jetpack is unlocked directly, without the friendly robot.
		game.jetpackUnlocked = true;
		int y = game.playerSprite.getY();
		Phone.press(Canvas.KEY_NUM0);
		assertTrue(game.jetpackActive);
		Phone.down(Phone.UP);
		// State 9 is flying; the player must rise more than 30 pixels.
		Phone.waitFor("flying up", () -> game.playerState == 9 && game.playerSprite.getY() < y - 30);
		Phone.up(Phone.UP);
		Phone.press(Canvas.KEY_NUM0);
		// With the jetpack off the player falls back to the starting y and leaves state 9.
		Phone.waitFor("the fall back down", () -> game.playerSprite.getY() == y && game.playerState != 9);
	}

	/**
	 * Returns the index of the first kind-9 object, the level's platform.
	 */
	private int platformIndex() {
		for (int i = 0; i < game.spawnTable.length; i++) {
			if (game.spawnTable[i][0] == 9) {
				return i;
			}
		}
		throw new AssertionError("no platform");
	}
}
