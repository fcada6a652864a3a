/*
 * Starts the MIDlet, answers the sound question with yes, and checks the backlight, music and
 * volume state, then that the two splash screens lead to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

public class StartTest {

	@Test
	public void soundYesPlaysMusicThenSplashScreensThenMenu() {
		GameScreen game = Phone.start();
		assertEquals(100, DeviceControl.lightLevel);
		// Left soft is yes: volume 50, the option text "50%", the music player started, and screen
		// 1.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(50, GameScreen.volume);
		assertEquals("50%", game.optionValues[1]);
		assertNotNull(game.musicPlayer);
		assertEquals(Player.STARTED, game.musicPlayer.getState());
		assertEquals(1, GameScreen.screenState);
		Phone.waitFor("the second splash screen", () -> GameScreen.screenState == 2);
		Phone.waitFor("the main menu", () -> GameScreen.screenState == 3);
	}
}
