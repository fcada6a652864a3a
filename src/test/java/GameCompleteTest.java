/*
 * Starts at level 20 and walks right off its end to check the closing bars, the paged closing
 * text, the level-end tally and the return to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameCompleteTest {

	@Test
	public void leavingLevelTwentyShowsTheClosingTextThenTheStatsThenTheMenu() {
		GameScreen game = Phone.toMenu();
		// startLevel counts from 1, so asking for level 20 loads levelIndex 19.
		GameScreen.startLevel = 20;
		Phone.newGame(game);
		assertEquals(19, game.levelIndex);
		Phone.down(Phone.RIGHT);
		Phone.waitFor("the closing bars", () -> GameScreen.screenState == 18);
		Phone.up(Phone.RIGHT);
		Phone.waitFor("the closing text", () -> GameScreen.screenState == 19);
		assertTrue(game.textLines[0].startsWith("Darkness."));
		Phone.press(Phone.DOWN);
		assertEquals(1, game.textPage);
		// UP from page 1 goes back to page 0.
		Phone.press(Phone.UP);
		assertEquals(0, game.textPage);
		Phone.press(Phone.FIRE);
		assertEquals(12, GameScreen.screenState);
		Phone.waitFor("the end of the tally", () -> game.levelEndPhase == 7);
		assertEquals(100, game.collectedTally);
		assertEquals(100, game.bonusTally);
		assertEquals(1, game.score);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the menu", () -> GameScreen.screenState == 3);
		// Finishing the last level leaves levelIndex one past it, at 20.
		assertEquals(20, game.levelIndex);
	}
}
