/*
 * Checks the pause menu: continue resumes without moving the player, hideNotify pauses the game,
 * options open from it and SAVE returns to it, MAIN MENU drops the level's cells and EXIT destroys
 * the MIDlet. Both soft keys open the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PauseTest {

	@Test
	public void pauseMenuContinuesOpensOptionsLeavesForTheMenuAndExits() {
		GameScreen game = Phone.toMenu();
		Phone.newGame(game);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(4, GameScreen.screenState);
		int x = game.playerSprite.getX();
		Phone.press(Phone.FIRE);
		assertEquals(5, GameScreen.screenState);
		assertEquals(x, game.playerSprite.getX());

		// hideNotify is run on the event thread, and the game must then be paused, state 4.
		Phone.display().getDisplay().callSerially(game::hideNotify);
		Phone.idle();
		assertEquals(4, GameScreen.screenState);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// The second pause item opens options, state 14.
		assertEquals(14, GameScreen.screenState);
		while (!"SAVE".equals(game.optionLabels[game.optionIndex])) {
			Phone.press(Phone.UP);
		}
		Phone.press(Phone.FIRE);
		assertEquals(4, GameScreen.screenState);
		Phone.press(Phone.DOWN);
		assertEquals("MAIN MENU", game.pauseLabels[game.pauseIndex]);
		Phone.press(Phone.FIRE);
		assertEquals(3, GameScreen.screenState);
		// Going to the main menu sets cellKinds to null; a new game loads it again.
		assertNull(game.cellKinds);

		Phone.newGame(game);
		assertNotNull(game.cellKinds);
		Phone.press(Phone.RIGHT_SOFT);
		// UP from the first pause item wraps to EXIT.
		Phone.press(Phone.UP);
		assertEquals("EXIT", game.pauseLabels[game.pauseIndex]);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the MIDlet destroyed", () -> MainMidlet.app == null);
	}
}
