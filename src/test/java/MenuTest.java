/*
 * Checks the start-up screens, the main menu's wrapping and sound switch, the scrolling of help
 * and credits, and saving on quit. Each test starts a new emulator with an empty in-memory record
 * store, and the @After method stops it. The tests set the canvas's fields, press keys through
 * Game, and then assert on the screen number and on fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MenuTest {

	private Game game;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	@Test
	public void startShowsTheLogosThenLoadsThenTheCover() throws Exception {
		game = Game.start();
		// Just after start, the canvas is still on the logos.
		assertEquals(14, game.canvas.screen);
		game.waitForScreen(0);
		// setScreen(11, 0) is the loading screen's first-start branch.
		assertEquals(11, game.canvas.returnScreen);
		assertNotNull(game.canvas.ballPixels);
		assertFalse(game.canvas.started);
		RecordStore store = RecordStore.openRecordStore("GUWANG", false);
		// A first start leaves two records in the store.
		assertEquals(2, store.getNumRecords());
		store.closeRecordStore();

		// Minimising and restoring the emulator's window pauses and resumes the MIDlet.
		MIDletAccess access = MIDletBridge.getMIDletAccess(game.midlet);
		access.pauseApp();
		access.startApp();
		// A change in menuAnim shows that the game loop ticks again after the resume.
		int anim = game.canvas.menuAnim;
		Game.waitFor("the game loop's next tick", () -> game.canvas.menuAnim != anim);
	}

	@Test
	public void menuWrapsAndSwitchesTheSound() {
		game = Game.start().toMenu();
		RhythmGameCanvas canvas = game.canvas;
		assertTrue(canvas.started);
		// Six rows, 0 to 5: UP from row 0 wraps to row 5, and DOWN wraps back to row 0.
		game.press(Game.UP);
		assertEquals(5, canvas.menuCursor);
		game.press(Game.DOWN);
		assertEquals(0, canvas.menuCursor);
		game.choose(2);
		// Row 2 switches the sound: a musicSetting of 1 goes with soundOn false, and 0 goes with
		// soundOn true.
		assertEquals(1, canvas.musicSetting);
		assertFalse(canvas.soundOn);
		game.press(Game.SELECT);
		assertEquals(0, canvas.musicSetting);
		assertTrue(canvas.soundOn);
		// A third switch leaves the sound off for the check below.
		game.press(Game.SELECT);

		// With sound off, play's music task runs after ticker's delay and plays nothing.
		game.choose(1);
		// Row 1 opens the song collection, where SELECT plays the first song.
		game.press(Game.SELECT);
		game.waitForNotes();
		// Sleeps past the music task's start, plus a 500 ms margin.
		Game.sleep(canvas.ticker.getRemainingTime() + 500);
		assertFalse(canvas.sound.isPlaying());
	}

	@Test
	public void helpAndCreditsScrollWithinTheirRows() {
		game = Game.start().toMenu();
		RhythmGameCanvas canvas = game.canvas;
		game.choose(3);
		game.waitFor("help's first paint", () -> canvas.helpCount > 0);
		// UP at the top leaves the scroll at 0.
		game.press(Game.UP);
		assertEquals(0, canvas.helpScroll);
		for (int i = 0; i < 40; i++) {
			game.press(Game.DOWN);
		}
		// Forty presses are more than the text needs. The scroll stops at length minus 5, so a
		// 20-line text ends at 15.
		assertEquals(canvas.helpText.length - 5, canvas.helpScroll);
		game.press(Game.RIGHT_SOFT);
		assertEquals(0, canvas.screen);
		// Leaving help resets its scroll, so the next visit starts at the top.
		assertEquals(0, canvas.helpScroll);

		game.choose(4);
		game.waitFor("the credits' first paint", () -> canvas.creditsCount > 0);
		for (int i = 0; i < 40; i++) {
			game.press(Game.DOWN);
		}
		assertEquals(canvas.creditsText.length - 5, canvas.creditsScroll);
		game.press(Game.UP);
		// UP from the bottom moves back by one row.
		assertEquals(canvas.creditsText.length - 6, canvas.creditsScroll);
		game.press(Game.RIGHT_SOFT);
		assertEquals(0, canvas.screen);
	}

	@Test
	public void quitSavesProgressThatTheNextStartReads() throws Exception {
		game = Game.start().toMenu();
		// Progress is set directly on the canvas rather than earned by playing.
		game.canvas.highestChapter = 3;
		game.canvas.resumeChapter = 2;
		game.choose(5);
		assertEquals(13, game.canvas.screen);
		// Backing out of the confirmation returns to the menu.
		game.press(Game.RIGHT_SOFT);
		assertEquals(0, game.canvas.screen);
		// The cursor is still on row 5, so the first SELECT asks again and the second confirms the
		// quit.
		game.press(Game.SELECT);
		game.press(Game.SELECT);
		assertNull(game.midlet.canvas);
		assertFalse(game.canvas.running);

		RecordStore store = RecordStore.openRecordStore("GUWANG", false);
		// Record 2 holds two ints: highestChapter and then resumeChapter.
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
		assertEquals(3, record.readInt());
		assertEquals(2, record.readInt());
		store.closeRecordStore();

		// restart keeps the in-memory store, so the new MIDlet reads what the quit wrote.
		game = game.restart().toMenu();
		assertEquals(3, game.canvas.highestChapter);
		assertEquals(2, game.canvas.resumeChapter);
	}
}
