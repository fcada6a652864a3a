import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet once per JVM in MicroEmulator's headless mode, sharing its classes, and
 * presses keys through the emulator's own key input, as the phone's keypad does.
 */
final class Phone {

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;

	interface Condition {
		boolean holds();
	}

	private Phone() {
	}

	/** The game on its first screen, "Switch the sound on?". */
	static GameScreen start() {
		if (MainMidlet.screen == null) {
			Headless.main(new String[] { "--device", "emulator.ShowNotifyDevice", "--appclassloader", "system",
					"--rms", "memory", "MainMidlet" });
			waitFor("the sound question", () -> MainMidlet.screen != null && GameScreen.screenState == 17);
		}
		return MainMidlet.screen;
	}

	/** Starts the game and answers the sound question with no, then waits for the main menu. */
	static GameScreen toMenu() {
		GameScreen game = start();
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> GameScreen.screenState == 3);
		return game;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int key) {
		down(key);
		up(key);
	}

	static void down(int key) {
		display().keyPressed(key);
		idle();
	}

	static void up(int key) {
		display().keyReleased(key);
		idle();
	}

	/** Holds a key for a while, so that the game loop reads it from the key states. */
	static void hold(int key, long millis) {
		down(key);
		sleep(millis);
		up(key);
	}

	/** Lets the event thread handle what has been posted so far. */
	static void idle() {
		final boolean[] done = new boolean[1];
		display().getDisplay().callSerially(() -> done[0] = true);
		waitFor("the event thread", () -> done[0]);
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + GameScreen.screenState + ")");
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
