/*
 * Plays songs picked from the collection and steers single notes by writing their currentY. This
 * checks which key takes which note, how a missed note is dropped, the pause menu's rows, and the
 * return to the collection. playSong opens a chapter's song, and noteInZone places one lane's note
 * in the hit zone with every other note held above it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

public class PlayTest {

	private Game game;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	/** Picks the song of the given chapter from the collection and waits for its notes. */
	private RhythmGameCanvas playSong(int chapter) {
		game = Game.start().toMenu();
		// Raising highestChapter makes that chapter's song selectable in the collection.
		game.canvas.highestChapter = chapter;
		game.choose(1);
		// The collection's cursor starts on chapter 1, and each DOWN moves it one chapter on.
		for (int i = 1; i < chapter; i++) {
			game.press(Game.DOWN);
		}
		game.press(Game.SELECT);
		game.waitForNotes();
		return game.canvas;
	}

	/** Waits for a note of the lane, puts it in the hit zone and every other note above it. */
	private Marker noteInZone(RhythmGameCanvas canvas, int lane) {
		// A one-element array lets the lambda hand back the note it finds.
		Marker[] found = new Marker[1];
		Game.waitFor("a note in lane " + lane, () -> {
			// Loops over a copy, so the note task's changes to the table don't disturb the walk;
			// the last match in the lane wins.
			for (Object note : canvas.activeNotes.values().toArray()) {
				if (((Marker) note).position == lane) {
					found[0] = (Marker) note;
				}
			}
			return found[0] != null;
		});
		// y 82 lies in the hit zone and y 20 lies above it, so only the found note can be taken.
		for (Object note : canvas.activeNotes.values().toArray()) {
			((Marker) note).currentY = note == found[0] ? 82 : 20;
		}
		return found[0];
	}

	@Test
	public void aPressTakesOneNoteOfItsLaneInTheZone() {
		RhythmGameCanvas canvas = playSong(1);
		// SELECT comes fourth and, like KEY4, takes lane 0's note, because lane is i % 3.
		int[] keys = {Game.KEY4, Game.KEY5, Game.KEY6, Game.SELECT};
		for (int i = 0; i < keys.length; i++) {
			int lane = i % 3;
			Marker note = noteInZone(canvas, lane);
			// Another lane's key leaves the note where it is.
			game.press(keys[(i + 1) % 3]);
			assertTrue(canvas.activeNotes.contains(note));
			// songHits still equals i, so the wrong key counted nothing.
			assertEquals(i, RhythmGameCanvas.songHits);
			int combo = RhythmGameCanvas.combo;
			game.press(keys[i]);
			assertFalse(canvas.activeNotes.contains(note));
			assertEquals(combo + 1, RhythmGameCanvas.combo);
			assertEquals(i + 1, RhythmGameCanvas.totalHits);
			assertEquals(i + 1, RhythmGameCanvas.songHits);
			assertEquals(lane, canvas.firePosition);
		}

		// A note that reaches y 105 unhit is dropped, and the run of hits starts over.
		Marker note = noteInZone(canvas, 1);
		// y 101 is just above 105, so the note drops within a few ticks.
		note.currentY = 101;
		Game.waitFor("the note to drop", () -> !canvas.activeNotes.contains(note));
		assertEquals(0, RhythmGameCanvas.combo);
		// A miss resets combo but leaves songHits at the four hits.
		assertEquals(4, RhythmGameCanvas.songHits);
	}

	@Test
	public void pauseMenuRestartsHelpsOrLeaves() {
		RhythmGameCanvas canvas = playSong(1);
		game.press(Game.LEFT_SOFT);
		assertTrue(canvas.paused);
		// Pausing clears both timers.
		assertNull(canvas.noteTimer);
		assertNull(canvas.musicTimer);
		Game.sleep(1000);

		// The second row opens help, screen 1, and play's notes are cleared.
		game.press(Game.DOWN);
		game.press(Game.SELECT);
		assertEquals(1, canvas.screen);
		assertTrue(canvas.activeNotes.isEmpty());
		// Leaving help returns to play still paused.
		game.press(Game.RIGHT_SOFT);
		assertEquals(4, canvas.screen);
		assertTrue(canvas.paused);

		// UP moves to the leaving row, whose confirmation is screen 13.
		game.press(Game.UP);
		game.press(Game.SELECT);
		assertEquals(13, canvas.screen);
		game.press(Game.RIGHT_SOFT);
		assertEquals(4, canvas.screen);

		// The first row plays the chapter again from its first note.
		game.press(Game.SELECT);
		assertFalse(canvas.paused);
		game.waitForNotes();
		// Notes are keyed by their chart index as a string, so "0" is the chart's first note.
		assertSame(canvas.notes[0], canvas.activeNotes.get("0"));
		// The abandoned run's note task has ended; only the new one is left.
		int noteTasks = 0;
		// Counts stack frames of the note task's class across all threads; each running task adds
		// one frame.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				noteTasks += frame.getClassName().equals(canvas.noteTask.getClass().getName()) ? 1 : 0;
			}
		}
		assertEquals(1, noteTasks);

		// Losing the display pauses too.
		Display display = Display.getDisplay(game.midlet);
		// Showing another screen takes the display from the canvas.
		display.setCurrent(new Form(""));
		Game.waitFor("the pause", () -> canvas.paused);
		display.setCurrent(canvas);
		// UP to the leaving row, SELECT for its confirmation and SELECT again to confirm leaves to
		// the menu, unpaused.
		game.press(Game.UP);
		game.press(Game.SELECT);
		game.press(Game.SELECT);
		assertEquals(0, canvas.screen);
		assertFalse(canvas.paused);
	}

	@Test
	public void collectionPlaysReachedSongsAndReturnsToThem() {
		game = Game.start().toMenu();
		RhythmGameCanvas canvas = game.canvas;
		canvas.highestChapter = 2;
		game.choose(1);
		assertEquals(7, canvas.screen);
		assertEquals(0, canvas.storyMode);
		// With highestChapter 2, entry 1 is open and entry 2 is not.
		assertTrue(canvas.songUnlocked[1]);
		assertFalse(canvas.songUnlocked[2]);
		for (int i = 0; i < 3; i++) {
			game.press(Game.DOWN);
		}
		// Three DOWNs stop at chapter 2, the highest reached, with no wrap.
		assertEquals(2, canvas.chapter);
		game.press(Game.UP);
		assertEquals(1, canvas.chapter);
		game.press(Game.DOWN);
		game.press(Game.SELECT);
		game.waitForNotes();
		// Chapter 2's chart is built from rhythm mode 2.
		assertEquals(2, canvas.currentChart.mode);
		Game.waitFor("the music", () -> canvas.sound.isPlaying());

		game.finishSong();
		game.waitForScreen(7);
		// The collection is reached from play, screen 4, and the song's hits are cleared.
		assertEquals(4, canvas.returnScreen);
		assertEquals(1, canvas.chapter);
		assertEquals(0, RhythmGameCanvas.songHits);
	}
}
