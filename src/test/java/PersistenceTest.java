/*
 * Changes settings and adds a high score, then starts the MIDlet's screen again and checks that
 * both come back from the stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class PersistenceTest {

	@Test
	public void settingsAndScoresSurviveARestartOfTheMidlet() throws Exception {
		GameScreen game = Phone.toMenu();
		// DOWN and FIRE open options; FIRE turns hints off; two RIGHTs on the sound line raise the
		// volume by 20; two UPs wrap to SAVE.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(3, GameScreen.screenState);
		game.score = 77;
		game.playerName = "ROBO";
		// 77 goes in as 770, at the top of the table.
		Phone.call(game, "insertHighScore");

		// A new start of the MIDlet: the class's settings are back at their first values.
		GameScreen.hintsOn = true;
		GameScreen.volume = 50;
		MainMidlet.screen = null;
		// startApp runs on the event thread and builds a new screen once screen has been cleared.
		Phone.display().getDisplay().callSerially(() -> MainMidlet.app.startApp());
		Phone.idle();
		GameScreen restarted = MainMidlet.screen;
		assertNotSame(game, restarted);
		assertFalse(GameScreen.hintsOn);
		assertEquals(20, GameScreen.volume);
		assertEquals("20%", restarted.optionValues[1]);
		assertEquals("ROBO", restarted.highScoreNamesList[0]);
		assertEquals(770, restarted.highScoreValues[0]);
		assertEquals("ROBO", restarted.playerName);
	}
}
