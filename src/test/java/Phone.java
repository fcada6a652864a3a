import java.util.concurrent.CompletableFuture;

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

	/** The thread that runs the game loop, once a condition has been checked there. */
	private static volatile Thread eventThread;

	interface Condition {
		boolean holds();
	}

	private Phone() {
	}

	/** The game on its first screen, "Switch the sound on?". */
	static GameScreen start() {
		// A screen that is already set means an earlier test class started the game, so later
		// classes share its state and do not start it again.
		if (MainMidlet.screen == null) {
			// With the system class loader, the tests see the same GameScreen statics as the
			// running MIDlet.
			Headless.main(new String[] { "--device", "emulator.ShowNotifyDevice", "--appclassloader", "system",
					"--rms", "memory", "MainMidlet" });
			waitFor("the sound question", () -> MainMidlet.screen != null && GameScreen.screenState == 17);
		}
		return MainMidlet.screen;
	}

	/** Starts the game and answers the sound question with no, then waits for the main menu. */
	static GameScreen toMenu() {
		GameScreen game = start();
		if (GameScreen.screenState == 17) {
			press(RIGHT_SOFT);
		}
		waitFor("the main menu", () -> GameScreen.screenState == 3);
		return game;
	}

	/** From the main menu, starts a new game and waits until the level is in play. */
	static void newGame(GameScreen game) {
		// This has no timeout of its own and stops only when DOWN reaches the label.
		while (!"NEW GAME".equals(game.menuLabels[game.menuIndex])) {
			press(DOWN);
		}
		press(FIRE);
		toPlay();
	}

	/** Waits for the level to load and passes its text, if any, with fire. */
	static void toPlay() {
		// State 11 is the level's text, which only some levels show, so fire is pressed only then.
		waitFor("the level", () -> GameScreen.screenState == 5 || GameScreen.screenState == 11);
		if (GameScreen.screenState == 11) {
			press(FIRE);
		}
		waitFor("play", () -> GameScreen.screenState == 5);
	}

	/** Runs code on the event thread, between two ticks of the game loop. */
	static void onEventThread(Runnable code) {
		// Here callSerially followed by idle() would wait on the very thread that has to run the
		// queue, so the code runs in place.
		if (Thread.currentThread() == eventThread) {
			code.run();
			return;
		}
		// Serial calls run in order, so once the check that idle() posts has run, so has this
		// code.
		display().getDisplay().callSerially(code);
		idle();
	}

	/** From the main menu, plays level 1 with the hint texts on or off. */
	static GameScreen playLevelOne(boolean hints) {
		GameScreen game = toMenu();
		GameScreen.hintsOn = hints;
		newGame(game);
		return game;
	}

	/** In play, gives the player full energy and freezes the enemies, as the freeze bonus does. */
	static void freshPlayer(GameScreen game) {
		if (GameScreen.screenState != 5) {
			throw new AssertionError("not in play (screen " + GameScreen.screenState + ")");
		}
		onEventThread(() -> {
			game.energy = 1000;
			game.freezeTimer = 30000;
		});
	}

	/** Puts the player, standing still, on the floor cell at (col, row) of the level. */
	static void place(GameScreen game, int col, int row) {
		// This centres the feet in the cell: col 60 gives x 949, feet 968, and 968 / 16 is 60
		// again.
		placeSprite(game, col * 16 + 8 - 19, row);
	}

	/** Puts the player's sprite at x, standing still on the floor row. */
	static void placeSprite(GameScreen game, int x, int row) {
		onEventThread(() -> {
			// The feet go at row * 16 - 1, the last pixel above the floor row: row 11 gives 175,
			// and the sprite's top is 36 above at 139.
			game.playerSprite.setPosition(x, row * 16 - 37);
			game.playerX = x + 19;
			game.playerY = row * 16 - 1;
			try {
				call(game, "setState", 0);
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so they are wrapped here.
				throw new AssertionError(e);
			}
		});
	}

	/** The index in the level's objects of the n-th object of a kind. */
	static int object(GameScreen game, int kind, int n) {
		for (int i = 0; i < game.spawnTable.length; i++) {
			// n counts from 1 and drops only on a match, so n of 0 or less finds nothing and
			// fails.
			if (game.spawnTable[i][0] == kind && --n == 0) {
				return i;
			}
		}
		throw new AssertionError("no object of kind " + kind);
	}

	/** The level cell that the player's feet stand in. */
	static int col(GameScreen game) {
		return game.playerX / 16;
	}

	/** The phone's display, or null once the MIDlet is destroyed. */
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int key) {
		down(key);
		up(key);
	}

	static void down(int key) {
		// This throws NullPointerException once the MIDlet is destroyed.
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
		// Pressing and releasing at once could fall between two ticks, so the key is held.
		sleep(millis);
		up(key);
	}

	/** Lets the event thread handle what has been posted so far. */
	static void idle() {
		// The check itself is trivial; what matters is the round trip through the event thread's
		// queue.
		waitFor("the event thread", () -> true);
	}

	/** Calls one of the game's own private methods, for the rules that the jobs rest on. */
	static Object call(Object target, String name, Object... args) throws Exception {
		// A Class target means a static method, which is invoked on null.
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (java.lang.reflect.Method method : type.getDeclaredMethods()) {
			// This picks the first method with this name and argument count; boxed arguments are
			// unboxed by reflection.
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				try {
					return method.invoke(target instanceof Class ? null : target, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Waits until a condition holds, checked on the event thread between two ticks of the game loop, so that
	 * it never reads a tick half done; while no MIDlet runs, on this thread.
	 */
	static void waitFor(String what, Condition condition) {
		// Each wait allows at most 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (!holdsBetweenTicks(condition, end)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + GameScreen.screenState + ")");
			}
			sleep(20);
		}
	}

	private static boolean holdsBetweenTicks(Condition condition, long end) {
		DisplayAccess display = display();
		// Posting from the event thread would wait on itself, and without a display or app nothing
		// would run the check.
		if (display == null || MainMidlet.app == null || Thread.currentThread() == eventThread) {
			return condition.holds();
		}
		CompletableFuture<Boolean> check = new CompletableFuture<>();
		display.getDisplay().callSerially(() -> {
			// This is recorded so that later calls already on this thread run directly.
			eventThread = Thread.currentThread();
			try {
				check.complete(condition.holds());
			} catch (Throwable e) {
				check.completeExceptionally(e);
			}
		});
		// The loop stops early if the MIDlet ends, because then the posted check may never run.
		while (!check.isDone() && MainMidlet.app != null && System.currentTimeMillis() <= end) {
			sleep(5);
		}
		if (!check.isDone()) {
			// Not checked in time, or the MIDlet ended first: then no tick runs any more.
			return MainMidlet.app == null && condition.holds();
		}
		return check.join();
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
