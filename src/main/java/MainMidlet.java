/*
 * Serves as the MIDlet entry point: it creates one GameScreen the first time it starts, shows it
 * on every start or resume, and on exit saves settings before telling the platform it is
 * destroyed.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	public static MainMidlet app;
	public static GameScreen screen = null;

	public MainMidlet() {
		app = this;
		// Turns the screen backlight on at full brightness
		DeviceControl.setLights(0, 100);
	}

	public final void startApp() {
		// The screen is static, so a later startApp after a pause shows the same screen instead of
		// building a new one.
		if (screen == null) {
			screen = new GameScreen();
		}
		Display.getDisplay(app).setCurrent(screen);
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}

	public static void exitApp() {
		if (screen != null) {
			GameScreen.saveSettings();
		}
		app.destroyApp(true);
		app.notifyDestroyed();
		app = null;
	}

}
