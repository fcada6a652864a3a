/*
 * Picks EXIT from the main menu and checks that the MIDlet is destroyed and that the volume set
 * just before is written to the settings record of store A.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitFromTheMenuSavesSettingsAndDestroysTheMidlet() throws Exception {
		GameScreen game = Phone.toMenu();
		GameScreen.volume = 30;
		while (!"EXIT".equals(game.menuLabels[game.menuIndex])) {
			Phone.press(Phone.UP);
		}
		Phone.press(Phone.FIRE);
		Phone.waitFor("the MIDlet destroyed", () -> MainMidlet.app == null);
		// Record A starts with the hints boolean and the start-level int, which are read past to
		// reach the volume int.
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(OptionsTest.record("A")));
		saved.readBoolean();
		saved.readInt();
		assertEquals(30, saved.readInt());
	}
}
