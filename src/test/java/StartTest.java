import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

public class StartTest {

	@Test
	public void startsWithBacklightOnAndTheSoundQuestion() {
		Phone.start();
		assertEquals(100, DeviceControl.lightLevel);
		assertEquals("Switch the sound on?", GameScreen.messages[44]);
		assertEquals(17, GameScreen.screenState);
	}
}
