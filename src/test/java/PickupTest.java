/*
 * Plays level 1 once for the whole class with hints on, then moves the player with Phone.place and
 * waits on game fields checked between ticks to see pickups, gates, collectible cells and the
 * secret-room switch take effect. Both tests share one game and nothing resets the level between
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Disks, bonuses, keys and gates, collectible cells and the secret room of level 1. */
public class PickupTest {

	private static GameScreen game;

	@BeforeClass
	public static void playLevelOne() {
		game = Phone.playLevelOne(true);
		// Full energy and frozen enemies let the player be moved around without being hurt.
		Phone.freshPlayer(game);
	}

	@Test
	public void pickupsScoreRestoreEnergyFreezeAndKeysOpenTheirGates() {
		// Phone.object counts down n, so n = 2 skips the first kind-20 entry and returns the
		// second.
		int disk = Phone.object(game, 20, 2);
		int score = game.score;
		Phone.place(game, 60, 11);
		Phone.waitFor("the disk", () -> game.sprites[disk] == null);
		assertEquals(score + 1, game.score);
		assertEquals(1, game.bonusesFound);

		// Without the red key, holding right at column 47 is stopped short of column 48 by the
		// gate's message.
		Phone.place(game, 47, 11);
		Phone.hold(Phone.RIGHT, 300);
		Phone.waitFor("the gate's message", () -> GameScreen.screenState == 13);
		assertEquals(1, game.dialogType);
		assertTrue(Phone.col(game) < 48);
		Phone.press(Phone.FIRE);
		assertEquals(5, GameScreen.screenState);

		// Starting from 500, reaching exactly 650 shows the bonus added 150.
		Phone.onEventThread(() -> game.energy = 500);
		// A raw sprite x of 674 puts the feet at 674 + 19 = 693, which is cell 693 / 16 = 43.
		Phone.placeSprite(game, 674, 11);
		Phone.waitFor("the energy bonus", () -> game.energy == 650);
		assertNull(game.keySprites[0]);
		Phone.place(game, 45, 11);
		Phone.waitFor("the red key in the HUD", () -> game.keySprites[0] != null);
		assertEquals(1, game.keySprites[0].getFrame());
		Phone.place(game, 47, 11);
		Phone.hold(Phone.RIGHT, 400);
		// Both have to hold in the same check: past column 48 and the freeze timer down from 30000
		// to at most 300.
		Phone.waitFor("through the gate and the freeze bonus", () -> Phone.col(game) > 48 && game.freezeTimer <= 300);
		Phone.freshPlayer(game);
	}

	@Test
	public void collectibleCellsAreTakenAndTheSwitchOpensTheSecretRoom() {
		// The collectible sits in row 10, just above the floor row 11 the player stands on.
		int taken = game.collectiblesFound;
		Phone.place(game, 6, 11);
		Phone.waitFor("the collectible", () -> game.cellKinds[6][10] == 0);
		assertEquals(taken + 1, game.collectiblesFound);

		assertEquals(0, game.cellMasks[25][4]);
		Phone.place(game, 22, 11);
		Phone.hold(Phone.FIRE, 100);
		// game.bomb staying null shows that the fire press at column 22 worked the switch.
		Phone.waitFor("the secret room", () -> game.cellMasks[25][4] == 31);
		assertEquals(0, game.middleTiles[25][4]);
		assertEquals(0, game.foregroundGrid[26][4]);
		assertNull(game.bomb);
	}
}
