/*
 * Plays level 1 with hints on to check that enemies patrol and shoot, that a hit costs energy once
 * per blink, that the friendly robot's message unlocks the jetpack, and that hazards drain energy
 * until death and game over. Both tests share one GameScreen; NAME_ASCENDING puts the name
 * starting "enemies" before the one starting "laterHazards".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The enemies of level 1, and the player's energy (its test ends the game, so it runs last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {

	private static GameScreen game;

	@BeforeClass
	public static void playLevelOne() {
		game = Phone.playLevelOne(true);
	}

	@Test
	public void enemiesPatrolShootAndHurtAndTheFriendlyRobotEnablesTheJetpack() {
		int hopper = Phone.object(game, 3, 1);
		int flyer = Phone.object(game, 5, 1);
		int walker = Phone.object(game, 7, 2);
		int hopperX = game.sprites[hopper].getX();
		int flyerX = game.sprites[flyer].getX();
		int walkerX = game.sprites[walker].getX();
		Phone.place(game, 63, 11);
		// Each enemy's starting x is kept so movement of all three can be seen.
		Phone.waitFor("the enemies patrolling", () -> game.sprites[hopper].getX() != hopperX
				&& game.sprites[flyer].getX() != flyerX && game.sprites[walker].getX() != walkerX);
		Phone.waitFor("a shot", () -> java.util.Arrays.stream(game.enemyShots).anyMatch(s -> s != null));

		// Energy is set to 1000 so the hopper's hit is expected to leave exactly 750.
		Phone.onEventThread(() -> game.energy = 1000);
		Phone.placeSprite(game, game.sprites[hopper].getX() - 10, 11);
		Phone.waitFor("the hopper's hit", () -> game.energy == 750 && game.blinking);
		// 400 ms on, energy is still 750: while blinking, staying in contact does no further harm.
		Phone.sleep(400);
		assertEquals(750, game.energy);
		Phone.waitFor("the blink's end", () -> !game.blinking);

		assertFalse(game.jetpackUnlocked);
		// Each poll moves the player onto the kind-7 object that is not the walker, until state
		// 11, the message, shows.
		Phone.waitFor("the friendly robot's message", () -> {
			Phone.placeSprite(game, game.sprites[Phone.object(game, 7, 1)].getX(), 11);
			return GameScreen.screenState == 11;
		});
		assertTrue(String.join(" ", game.textLines).startsWith("I knew you would come"));
		assertTrue(game.jetpackUnlocked);
		// Fire closes the message and play resumes in state 5.
		Phone.press(Phone.FIRE);
		Phone.sleep(300);
		assertEquals(5, GameScreen.screenState);
		Phone.place(game, 12, 11);
		// Key 0 turns the jetpack on and, pressed again, off, so the shared game keeps its earlier
		// mode.
		Phone.press(Canvas.KEY_NUM0);
		assertTrue(game.jetpackActive);
		Phone.press(Canvas.KEY_NUM0);
	}

	@Test
	public void laterHazardsDrainEnergyTheBarWarnsAndAtZeroTheGameIsOver() {
		Phone.freshPlayer(game);
		Phone.place(game, 42, 11);
		// The hazard at column 42 leaves 750 after the reset, the same cost as the hopper's hit.
		Phone.waitFor("the hazard", () -> game.energy == 750 && game.blinking);
		Phone.place(game, 38, 11);
		// At 100 energy the bar warns by toggling blinkOn, so the wait watches for that flip.
		Phone.onEventThread(() -> game.energy = 100);
		boolean blink = game.blinkOn;
		Phone.waitFor("the low-energy blink", () -> game.blinkOn != blink);

		// The blink has to end first, as no further harm is taken while blinking.
		Phone.waitFor("the blink's end", () -> !game.blinking);
		Phone.place(game, 42, 11);
		Phone.waitFor("the death", () -> game.playerState == 13);
		assertEquals(0, game.energy);
		// Death leads to state 6, the closing bars, and then 10, the game-over screen.
		Phone.waitFor("the closing bars", () -> GameScreen.screenState == 6);
		Phone.waitFor("the game-over screen", () -> GameScreen.screenState == 10);
	}
}
