/*
 * Drives story mode from the main menu's row 0: a new game or continue, the opening text, chapter
 * intros, play and the results dialogue. The tests check how chapter, resumeChapter and
 * highestChapter change. playStoryChapter resumes a chapter and sets songHits just around its pass
 * mark, then ends the song through Game.finishSong so that the outcome is known.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class StoryTest {

	private Game game;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	@Test
	public void newGameRunsTheOpeningThenTheFirstChapter() {
		game = Game.start().toMenu();
		RhythmGameCanvas canvas = game.canvas;
		// Saved progress set first shows that a new game resets resumeChapter but keeps
		// highestChapter.
		canvas.highestChapter = 3;
		canvas.resumeChapter = 3;
		game.choose(0);
		assertEquals(16, canvas.screen);
		assertEquals(1, canvas.storyMode);
		// With progress saved, a new game asks for confirmation, screen 13, before the opening,
		// screen 15.
		game.press(Game.SELECT);
		assertEquals(13, canvas.screen);
		game.press(Game.SELECT);
		assertEquals(15, canvas.screen);
		// Keys are ignored until the opening text has been typed.
		game.press(Game.SELECT);
		assertEquals(15, canvas.screen);
		assertEquals(1, canvas.chapter);
		assertEquals(1, canvas.resumeChapter);
		assertEquals(3, canvas.highestChapter);
		// After the opening come screen 12, the intro dialogue on screen 10, and play on screen 8.
		game.waitForScreen(12);
		game.waitForScreen(10);
		game.readDialogue(10);
		game.waitForScreen(8);

		// Notes are published in chart order, each in the lane that the pattern gives.
		List<String> published = new ArrayList<String>();
		// Polls every 2 ms and records each note key the first time it appears, giving the order
		// in which notes were published.
		while (published.size() < 4) {
			for (Object key : canvas.activeNotes.keySet().toArray()) {
				if (!published.contains(key)) {
					published.add((String) key);
				}
			}
			Game.sleep(2);
		}
		int[] lanes = new RhythmTable(1).getPattern();
		for (int i = 0; i < 4; i++) {
			assertEquals(String.valueOf(i), published.get(i));
			assertEquals(lanes[i], canvas.notes[i].position);
		}

		// Leaving through the pause menu, a second new game's opening ignores keys as well.
		game.press(Game.LEFT_SOFT);
		game.press(Game.UP);
		game.press(Game.SELECT);
		game.press(Game.SELECT);
		game.waitForScreen(0);
		game.choose(0);
		// The confirmation's SELECT, then the opening's, then one the opening ignores.
		game.press(Game.SELECT);
		game.press(Game.SELECT);
		game.press(Game.SELECT);
		assertEquals(15, canvas.screen);
	}

	/** Resumes at resumeChapter, reads the intro dialogue and plays with the given hits. */
	private void playStoryChapter(int chapter, int hitsBelowPassMark) {
		game = Game.start().toMenu();
		RhythmGameCanvas canvas = game.canvas;
		canvas.resumeChapter = chapter;
		canvas.highestChapter = chapter;
		game.choose(0);
		// DOWN moves to the second row, continue, which resumes at resumeChapter.
		game.press(Game.DOWN);
		game.press(Game.SELECT);
		game.waitForScreen(10);
		game.readDialogue(10);
		game.waitForNotes();
		// The pass mark is the note count times the chapter's threshold over 10, with integer
		// division. For example, 200 notes and a threshold of 7 give 140, and taking away one hit
		// gives 139, which fails.
		RhythmGameCanvas.songHits = canvas.beatGaps.length * canvas.passThresholds[chapter - 1] / 10
				- hitsBelowPassMark;
		game.finishSong();
		// Screen 6 is the results dialogue.
		game.waitForScreen(6);
	}

	@Test
	public void passingAChapterOpensTheNextOne() {
		playStoryChapter(1, 0);
		RhythmGameCanvas canvas = game.canvas;
		assertFalse(canvas.chapterFailed);
		game.readDialogue(6);
		// A pass goes on to the next chapter's intro, screen 12, and saves it as both resume and
		// highest.
		game.waitForScreen(12);
		assertEquals(2, canvas.chapter);
		assertEquals(2, canvas.resumeChapter);
		assertEquals(2, canvas.highestChapter);
	}

	@Test
	public void failingAChapterKeepsIt() {
		playStoryChapter(2, 1);
		RhythmGameCanvas canvas = game.canvas;
		assertTrue(canvas.chapterFailed);
		game.readDialogue(6);
		// A failure returns to the menu and leaves the chapter to play again.
		assertEquals(0, canvas.screen);
		assertEquals(2, canvas.chapter);
		assertEquals(2, canvas.resumeChapter);
		assertEquals(0, RhythmGameCanvas.songHits);
	}

	@Test
	public void passingTheLastChapterRunsTheFinalStory() {
		playStoryChapter(5, 0);
		game.readDialogue(6);
		// After chapter 5, the final story, screen 9, runs and then gives way to the menu.
		assertEquals(9, game.canvas.screen);
		game.waitForScreen(0);
		assertEquals(5, game.canvas.chapter);
		assertEquals(5, game.canvas.highestChapter);
		assertFalse(game.canvas.endingStarted);
	}

	@Test
	public void continueResumesAtTheSavedChapter() {
		game = Game.start().toMenu();
		game.canvas.resumeChapter = 4;
		game.choose(0);
		game.press(Game.DOWN);
		game.press(Game.SELECT);
		game.waitForScreen(12);
		assertEquals(4, game.canvas.chapter);
	}
}
