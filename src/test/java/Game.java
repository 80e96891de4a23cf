/*
 * Launches GuWang in MicroEmulator's headless runner and gives tests the MIDlet and its
 * RhythmGameCanvas. start and restart wait until a GuWang other than the previous one is current,
 * then attach keeps its canvas and zeroes the canvas's static counters. Tests move through screens
 * with toMenu, choose and readDialogue, which call the canvas's key handlers on the test thread,
 * and poll its fields with waitFor. stop ends the MIDlet and is meant to follow every test.
 */
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

/**
 * Starts GuWang the way its host does, MicroEmulator's headless runner, and drives its canvas with
 * the key codes the game reads.
 */
final class Game {

	static final int UP = -1, DOWN = -2, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Digit keys use their character codes, so 52 is '4'.
	 */
	static final int KEY4 = 52, KEY5 = 53, KEY6 = 54;

	GuWang midlet;
	/**
	 * Kept from attach, so a test can still read the canvas after quitting sets midlet.canvas to
	 * null.
	 */
	RhythmGameCanvas canvas;

	interface Condition {
		boolean holds();
	}

	/** A new emulator, with a new in-memory record store. */
	static Game start() {
		// Set before the emulator starts, so AWT opens no window.
		System.setProperty("java.awt.headless", "true");
		// The system class loader lets the test cast to GuWang and share RhythmGameCanvas's
		// statics with the MIDlet.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GuWang"});
		// With null as previous, any GuWang that becomes current is accepted.
		return attach(null);
	}

	/** Starts the MIDlet again in the same emulator, as its launcher does; the record store stays. */
	Game restart() {
		((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// Passing the old MIDlet makes attach wait for the new instance rather than return the one
		// being replaced.
		return attach(midlet);
	}

	private static Game attach(GuWang previous) {
		final Game game = new Game();
		waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof GuWang
				&& MIDletBridge.getCurrentMIDlet() != previous);
		game.midlet = (GuWang) MIDletBridge.getCurrentMIDlet();
		game.canvas = game.midlet.canvas;
		// The counters are static: a new start on a phone begins in a new VM, with them at zero.
		RhythmGameCanvas.combo = 0;
		RhythmGameCanvas.songHits = 0;
		RhythmGameCanvas.totalHits = 0;
		return game;
	}

	void stop() throws Exception {
		// Ends a note task still running, as leaving play through the pause menu does.
		canvas.timerRunning = false;
		// Skipped after the quit path, which has already cleared midlet.canvas.
		if (midlet.canvas != null) {
			midlet.destroyApp(true);
		}
	}

	void press(int key) {
		// Both calls run on the test thread, so the canvas has handled the key by the time press
		// returns.
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			// Once 60 s have passed, the assertion fails the test with the name of what was
			// awaited.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the screen, then for the game loop to end the pass that set it. */
	void waitForScreen(int screen) {
		waitFor("screen " + screen, () -> canvas.screen == screen);
		sleep(60);
	}

	/** Skips the logos with a key each, as a player may, and leaves the cover's prompt. */
	Game toMenu() {
		// Screen 14 is the logos; a key is pressed every 50 ms until they give way.
		while (canvas.screen == 14) {
			press(SELECT);
			sleep(50);
		}
		waitFor("the cover", () -> canvas.screen == 0 && canvas.returnScreen == 11 && canvas.frameDone);
		press(SELECT);
		return this;
	}

	/** Moves the main menu's cursor down to the item and selects it. */
	void choose(int item) {
		// The cursor wraps after row 5, so rows 0 to 5 are reached. This loop has no deadline, so
		// any other item would never end it.
		while (canvas.menuCursor != item) {
			press(DOWN);
		}
		press(SELECT);
	}

	/** Pages through a dialogue screen, one key each time a line is fully typed. */
	void readDialogue(int screen) {
		while (canvas.screen == screen) {
			// Keys are pressed only once a line is fully typed, so no key is wasted while the text
			// is still appearing.
			if (canvas.lineFinished) {
				press(SELECT);
			}
			sleep(5);
		}
	}

	/** Waits for play's timers and for its first note to show. */
	void waitForNotes() {
		waitForScreen(4);
		waitFor("a note", () -> canvas.timerRunning && !canvas.activeNotes.isEmpty());
	}

	/**
	 * Ends the song without playing it through: the note timer publishes the last note next, and
	 * the 9500 ms wait after it is taken as passed.
	 */
	void finishSong() {
		// Sets the index to the last note, so the note timer publishes that note next.
		canvas.noteIndex = canvas.notes.length - 1;
		waitFor("the last note", () -> canvas.notesFinished);
		canvas.endTime = 0;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
