/*
 * Drives level 1 through the Phone helper to check that a shot costs energy and scores, that a
 * shot switch flips the cell flags of its group, that a collectible cell can be shot away, and
 * that the bomb and mine are picked up, selected, thrown and set off. One GameScreen is shared by
 * all tests; the class setup starts the level without hints and the per-test setup resets the
 * player, so no test may rely on where an earlier one left the player. Direct edits to game fields
 * run on the event thread where a race with the game loop would matter.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Firing, switches and collectible cells, mines and the bomb, on level 1 with its enemies frozen. */
public class ActionTest {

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
	public void bulletsCostEnergyAndKillTheWalkerForPoints() {
		int walker = Phone.object(game, 7, 2);
		Phone.place(game, 53, 11);
		int score = game.score;
		fire();
		// 998 is the energy expected once this single shot has been fired from the reset state.
		assertEquals(998, game.energy);
		// spawnTable[walker][1] is the walker's slot in the per-walker arrays such as
		// walkerHealth; each hit is worth 2 points, so the kill brings the total to score + 4.
		Phone.waitFor("a hit", () -> game.walkerHealth[game.spawnTable[walker][1]] == 1);
		assertEquals(score + 2, game.score);
		fire();
		Phone.waitFor("the kill", () -> game.sprites[walker] == null);
		assertEquals(score + 4, game.score);
		assertEquals(1, game.enemiesKilled);
	}

	@Test
	public void shotSwitchTogglesItsGroupAndAShotTakesACollectibleCell() {
		Phone.place(game, 28, 11);
		// The switch tile is read before firing so the wait can tell when the shot has changed it.
		int switchTile = game.middleTiles[30][10];
		fire();
		Phone.waitFor("the switch", () -> game.middleTiles[30][10] != switchTile);
		assertEquals(1, game.cellFlags[33][11]);
		assertEquals(0, game.cellFlags[36][11]);
		assertEquals(1, game.cellFlags[37][11]);
		assertEquals(0, game.cellFlags[39][10]);
		assertEquals(0, game.cellFlags[40][10]);

		Phone.place(game, 38, 11);
		int taken = game.collectiblesFound;
		fire();
		// Shooting the collectible cell clears both its kind and its middle tile and counts it in
		// collectiblesFound.
		Phone.waitFor("the collectible cell", () -> game.cellKinds[43][10] == 0);
		assertEquals(taken + 1, game.collectiblesFound);
		assertEquals(0, game.middleTiles[43][10]);
	}

	@Test
	public void switchingTwiceLeavesStillCellsWithoutAnAnimationAsTheyWere() {
		// cells takes, for columns 40 and 41, the flag and then the middle tile after the two
		// updates, in the order flag40, tile40, flag41, tile41.
		int[] cells = new int[4];
		// A failure is caught inside the event-thread block and asserted afterwards, so the
		// restoring loop still runs and later tests see the level as before.
		Exception[] thrown = new Exception[1];
		Phone.onEventThread(() -> {
			// The animations are kept aside because both cells are cleared to a still state with
			// no animation for the check.
			short[] animations = { game.cellAnims[40][10], game.cellAnims[41][10] };
			for (int x = 40; x <= 41; x++) {
				game.cellFlags[x][10] = 0;
				game.cellAnims[x][10] = 0;
				game.middleTiles[x][10] = 1;
			}
			try {
				// updateTiles runs twice with the same arguments, so the expected outcome is flag
				// 0 and tile 1, the values set just above.
				Phone.call(game, "updateTiles", 4, 2);
				Phone.call(game, "updateTiles", 4, 2);
			} catch (Exception e) {
				thrown[0] = e;
			}
			// The cells are put back so the shared level is left as the other tests expect it.
			for (int x = 40; x <= 41; x++) {
				cells[(x - 40) * 2] = game.cellFlags[x][10];
				cells[(x - 40) * 2 + 1] = game.middleTiles[x][10];
				game.cellFlags[x][10] = 1;
				game.cellAnims[x][10] = animations[x - 40];
				game.middleTiles[x][10] = 0;
			}
		});
		assertNull(thrown[0]);
		assertArrayEquals(new int[] { 0, 1, 0, 1 }, cells);
	}

	@Test
	public void minesAndTheBombAreTakenSwitchedThrownAndSetOff() {
		Phone.place(game, 63, 11);
		// Standing at column 63 takes the bomb and column 64 the mine; each wait ends when its
		// counter reaches 1.
		Phone.waitFor("the bomb", () -> game.bombsLeft == 1);
		Phone.place(game, 64, 11);
		Phone.waitFor("the mine", () -> game.minesLeft == 1);
		int first = game.selectedWeapon;
		// The star key swaps between weapons 2 and 3, so 5 - first is the other one; a second
		// press is needed only when that swap landed on 3, leaving 2, the bomb, selected.
		Phone.press(Canvas.KEY_STAR);
		assertEquals(5 - first, game.selectedWeapon);
		if (game.selectedWeapon == 3) {
			Phone.press(Canvas.KEY_STAR);
		}
		assertEquals(2, game.selectedWeapon);

		int hopper = Phone.object(game, 3, 1);
		// Enemies move only until the hopper touches down: each poll sets freezeTimer to 30000
		// when the hopper's y is 160 and to 0 otherwise, so it is stopped on the ground as a
		// steady target.
		Phone.onEventThread(() -> game.freezeTimer = 0);
		Phone.waitFor("the hopper on the ground", () -> {
			Phone.onEventThread(() -> game.freezeTimer = game.sprites[hopper].getY() == 160 ? 30000 : 0);
			return game.freezeTimer > 0;
		});
		int health = game.hopperHealth[game.spawnTable[hopper][1]];
		// The x here is derived from the hopper sprite's pixel x, 51 to its left.
		Phone.placeSprite(game, game.sprites[hopper].getX() - 51, 11);
		Phone.press(Canvas.KEY_POUND);
		assertNotNull(game.bomb);
		assertEquals(0, game.bombsLeft);
		// With no bombs left, the selection moves on to 3, the mine.
		assertEquals(3, game.selectedWeapon);
		// After 300 ms the pound key sets the bomb off instead of throwing another: the bomb is
		// gone and the hopper has lost one health.
		Phone.sleep(300);
		Phone.press(Canvas.KEY_POUND);
		assertNull(game.bomb);
		assertEquals(health - 1, game.hopperHealth[game.spawnTable[hopper][1]]);

		// The third press lays the mine; with none of either left the selection becomes -1, and
		// the frozen hopper is then killed by it.
		Phone.press(Canvas.KEY_POUND);
		assertEquals(0, game.minesLeft);
		assertEquals(-1, game.selectedWeapon);
		Phone.waitFor("the mine's hit", () -> game.sprites[hopper] == null);
	}

	/**
	 * Presses fire, waits until the game has taken the press and cleared firePressed, then waits
	 * for Phone.idle so the shot is in play before the caller checks anything.
	 */
	private static void fire() {
		Phone.press(Phone.FIRE);
		Phone.waitFor("the shot", () -> !game.firePressed);
		Phone.idle();
	}
}
