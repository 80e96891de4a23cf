/*
 * Runs a three-lane drum rhythm game on a 128 by 128 canvas as a state machine keyed by the screen
 * field. run loops every 20 ms: it advances the state of the current screen and asks for a
 * repaint, paint draws that screen, and keyPressed handles its input. setScreen records the screen
 * being left in returnScreen, and the loading screen reads it to choose what to load and where to
 * go next. During a song, a note timer thread feeds Markers into activeNotes on the beatGaps
 * schedule, while run moves them and keyPressed judges hits. Progress is kept in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable so that run can drive the frame loop. paint and keyPressed are called by the
 * platform, and they share every field with run and with the note timer thread.
 */
public final class RhythmGameCanvas extends FullCanvas implements Runnable
{
    /**
     * Soft-key captions indexed by drawSoftKeys. Most screens pass 0 and 1, while help and credits
     * pass 2 for the left key.
     */
    final String[] buttonLabels;
    /**
     * Six cover-menu rows, shown one at a time by menuCursor 0 to 5. keyPressed acts on the row by
     * its index, and row 2 gets an on or off mark from musicSetting.
     */
    final String[] menuItems;
    /**
     * One title per chapter. paintSongMenu lists all five and colours those whose songUnlocked
     * slot is set.
     */
    final String[] songTitles;
    /**
     * Digits shown by the countdown screen, indexed by animState, which run steps from 0 to 3.
     */
    final String[] countdownDigits;
    /**
     * First credits row shown. keyPressed keeps it between 0 and creditsCount - 5, so the five
     * visible rows stay inside creditsText.
     */
    byte creditsScroll;
    /**
     * Length of creditsText, refreshed on each paintCredits and read by keyPressed as the scroll
     * limit.
     */
    byte creditsCount;
    String[] creditsText;
    /**
     * run keeps looping while this is true; the constructor sets it and nothing else in this class
     * assigns it.
     */
    boolean running;
    /**
     * Direction of the menuAnim ping-pong between 0 and 5 used to bob arrows: true counts up,
     * false counts down.
     */
    boolean menuAnimRising;
    /**
     * Size and ARGB 4444 pixels of the in-game backdrop read from back.pxl by loadImages.
     * drawBackgroundPixels draws it at the origin, and releaseGameImages drops the pixels.
     */
    short backHeight;
    short[] backPixels;
    short backWidth;
    /**
     * Marker built with only the canvas. Here it is used only for getRemainingTime, which gives
     * the delay before the music timer starts the tune.
     */
    Marker ticker;
    /**
     * Ball sprite read from ball.pxl by loadBall when the loading screen takes its default branch.
     */
    short[] ballPixels;
    short ballHeight;
    short ballWidth;
    /**
     * Timer that runs the note task. A new one is made at each song start, and both pausing and
     * the end of a song cancel it.
     */
    Timer noteTimer;
    /**
     * One Marker per entry of beatGaps, built by loadSongNotes with the lane from the chart
     * pattern. The note task moves them into activeNotes in index order.
     */
    Marker[] notes;
    short drumHeight;
    short drumWidth;
    /**
     * Absolute wall-clock time, in ms, at which the current beat is due. The note task adds each
     * gap from beatGaps to it and measures its own lateness against it.
     */
    long nextBeatTime;
    /**
     * Share of a song's notes, in tenths, that must be hit to pass each chapter. With 30 notes,
     * chapter 1 needs 30 * 7 / 10 = 21 hits, and chapters 3 to 5 need 27.
     */
    int[] passThresholds;
    /**
     * Entries typed one after another by paintFinalStory on screen 9.
     */
    String[] finalStoryLines;
    /**
     * Count of consecutive hits. It is static; checkHit raises it, and it is zeroed when a note
     * falls past the bottom or a song is torn down.
     */
    static int combo;
    /**
     * Cover art, loaded lazily by paintCover. The continue menu and the opening text also draw it,
     * and releaseMenuImages sets it to null.
     */
    Image coverImage;
    /**
     * Time at which the last note was published. run judges the song once 9.5 s have passed since
     * then.
     */
    long endTime;
    /**
     * Number of paints each logo stays up, indexed by logoIndex.
     */
    private int[] logoDurations;
    /**
     * Nokia drawing interface used for the 4444 pixel arrays and the translucent polygons. It is
     * taken from the first Graphics that paint receives.
     */
    DirectGraphics directGraphics;
    /**
     * Where the dialogue painters draw the speaker's name.
     */
    int textX;
    int textY;
    /**
     * Entry 0 is the drum kit, drawn at y 53. Entry 1 is the idle pad, drawn in each lane that is
     * not being hit.
     */
    short[][] drumSprites;
    /**
     * Counts paints after a text entry has been fully typed. The next entry starts once this
     * passes 50 (final story) or 80 (narration and opening), and setText zeroes it.
     */
    private byte charDelay;
    /**
     * Size and pixels of the lit pad that drawDrums puts in the hit lane while drumHit is set.
     */
    short fireHeight;
    short fireWidth;
    short[] fireSprite;
    /**
     * False while the typed-text screen still needs its backdrop. Painters set it after drawing
     * the backdrop, so later paints only add glyphs.
     */
    private boolean screenCleared;
    /**
     * Size and pixels of the three lane flashes that drawFlash draws at the top. The size comes
     * from the last flash file read, so all three are drawn at that size.
     */
    short flashHeight;
    short flashWidth;
    short[][] flashSprites;
    /**
     * 1 in story mode, 0 in the song collection. It decides whether a finished song is judged for
     * progress or returns to the song menu.
     */
    int storyMode;
    /**
     * Current state: 0 cover menu, 1 help, 2 credits, 4 song, 6 result dialogue, 7 song menu, 8
     * countdown, 9 final story, 10 intro dialogue, 11 loading, 12 narration, 13 confirm, 14 logos,
     * 15 opening text, 16 continue menu. paint, run and keyPressed each switch on it.
     */
    int screen;
    /**
     * Notes now on screen, keyed by the decimal string of their index in notes. The note timer
     * thread adds entries, while run and keyPressed read and remove them.
     */
    Hashtable activeNotes;
    /**
     * First help row shown and length of helpText, used in the same way as the credits pair.
     */
    byte helpScroll;
    byte helpCount;
    String[] helpText;
    /**
     * Together with textTopOffset, gives the y from which paintFinalStory clears before the next
     * entry: 20 + 100 = 120.
     */
    private int textTop;
    /**
     * Set by a hit; updateHitFlash clears it after five updates.
     */
    boolean hitFlash;
    /**
     * Set when chapter 5 is passed in story mode, so the result dialogue leads to the final story
     * instead of the loading screen. It is cleared when the final story ends.
     */
    boolean endingStarted;
    /**
     * Set by a hit and cleared by updateDrumHit two updates later. While it is set, drawDrums,
     * drawFlash and drawPowerBar show the hit in lane firePosition.
     */
    boolean drumHit;
    /**
     * While true, keys on the opening text screen do nothing. startOpening sets it, and
     * paintOpeningText clears it once every line is typed.
     */
    private boolean openingKeysLocked;
    /**
     * Set when a story song ends below its threshold; it selects failDialogue over passDialogue.
     */
    boolean chapterFailed;
    /**
     * False until a key is pressed on the cover. Until then, the cover blinks a prompt instead of
     * showing the menu.
     */
    boolean started;
    /**
     * Per-chapter flags used for the song menu colouring. Opening the song collection sets the
     * first highestChapter of them.
     */
    boolean[] songUnlocked;
    /**
     * Set by the note task once the last note is out. run's end-of-song check and the loading
     * screen both read it.
     */
    boolean notesFinished;
    /**
     * Whether run has created the timers for the current song. It is cleared before each song
     * load, so the timers are made once per song.
     */
    boolean timersStarted;
    /**
     * Keeps the note task's loop going. It is volatile because the note timer thread reads it
     * while other threads write it.
     */
    volatile boolean timerRunning;
    /**
     * Handshake between paint and run: painters set it, setScreen clears it, and most run branches
     * wait for it. So a new screen is drawn at least once before run acts on it.
     */
    boolean frameDone;
    /**
     * True while the song shows the pause menu. While it is set, the note task idles and run skips
     * the song updates.
     */
    boolean paused;
    /**
     * Set by a hit; updateJudgeFlash clears it after eight updates.
     */
    boolean judgeFlash;
    /**
     * Whether the music task plays the tune. It is toggled together with musicSetting from the
     * cover menu.
     */
    boolean soundOn;
    /**
     * False when a dialogue line starts, so the line's first paint draws the backdrop, overlay and
     * speaker name before any glyph.
     */
    boolean textStarted;
    /**
     * Set when every character of the current dialogue line is drawn. Keys only advance the
     * dialogue after that, and run then repaints just the bottom strip.
     */
    boolean lineFinished;
    int lastKey;
    /**
     * 1-based chapter, from 1 to 5. Every per-chapter table is read at index chapter - 1.
     */
    int chapter = 1;
    /**
     * Narration entries for each chapter, typed by paintNarration before the intro dialogue.
     */
    String[][] storyTexts;
    /**
     * Chapter at which the continue menu resumes. It is raised when a chapter is passed and saved
     * along with highestChapter.
     */
    int resumeChapter;
    /**
     * Logo images shown in turn by paintLogos, set to null once all have been shown.
     */
    private Image[] logoImages;
    private byte logoIndex;
    private byte logoFrame;
    long introDelay;
    /**
     * Selected cover-menu row, 0 to 5, wrapping at both ends.
     */
    int menuCursor;
    /**
     * Task on musicTimer that starts the tune after the ticker delay.
     */
    TimerTask musicTask;
    /**
     * Tune data for chapters 1 to 5, passed to Sound with type 1 by loadSound.
     */
    byte[] soundData1;
    byte[] soundData2;
    byte[] soundData3;
    byte[] soundData4;
    byte[] soundData5;
    /**
     * Gaps in ms between successive notes of the current song: the chart's gaps repeated three
     * times over.
     */
    long[] beatGaps;
    /**
     * Index of the next note the note task will publish. It is reset to 0 when a song is torn
     * down.
     */
    int noteIndex;
    /**
     * Wall-clock time at which the note timer was scheduled.
     */
    long startMillis;
    Timer musicTimer;
    /**
     * Owning midlet, used to exit from the quit confirmation.
     */
    GuWang midlet;
    TimerTask noteTask;
    /**
     * Bobbing next-page arrow for dialogues. It is loaded on first need and dropped by
     * releaseNextArrow.
     */
    Image nextArrow;
    /**
     * Speaker names for speaker codes 1 to 5, read at code - 1. Code 0 draws a fixed name instead.
     */
    String[] characterNames;
    /**
     * Highest chapter reached in story mode, saved in the record store. It limits how far the song
     * menu can scroll and which songs are marked playable.
     */
    int highestChapter = 1;
    /**
     * Five power-bar images: 0 is the bar below the threshold, 1 the bar at or above it, 2 the bar
     * during a hit, 3 the frame drawn last, and 4 the backdrop drawn during a hit.
     */
    Image[] powerBarImages;
    /**
     * Screen left by the last setScreen. The loading, help and confirm screens branch on it. It
     * holds -1 until the first setScreen.
     */
    int returnScreen;
    /**
     * Store opened by loadRecords and saveRecords; each closes it again before returning.
     */
    RecordStore recordStore;
    /**
     * Speaker codes for each line of passDialogue and failDialogue. Each row has the same length
     * as the matching dialogue row.
     */
    int[][] passSpeakers;
    String[][] passDialogue;
    int[][] failSpeakers;
    String[][] failDialogue;
    /**
     * Chart of the current song; loadSongNotes reads the gaps and lanes from it.
     */
    RhythmTable currentChart;
    /**
     * Fixed at 128 by the constructor. They are static so that the static drawing helpers can clip
     * to the screen.
     */
    static int screenHeight;
    static int screenWidth;
    /**
     * Hits in the current song. drawPowerBar and the end-of-song check compare it with the pass
     * threshold.
     */
    static int songHits;
    /**
     * Size of the idle pad sprite, drumSprites[1].
     */
    short hitDrumHeight;
    short hitDrumWidth;
    /**
     * Tune for the current chapter, made by loadSound.
     */
    Sound sound;
    /**
     * 0 when music is on and 1 when it is off; the matching mark is drawn beside menu row 2.
     */
    int musicSetting;
    /**
     * Set when a typed-text screen has shown all its entries; run then moves on.
     */
    private boolean textDone;
    /**
     * Row of the dialogue line now being typed, at 10 characters per row.
     */
    int lineRow;
    /**
     * Speaker codes for each line of introDialogue. Each row has the same length as the matching
     * dialogue row.
     */
    int[][] introSpeakers;
    String[][] introDialogue;
    /**
     * Next character of the current dialogue line to draw.
     */
    int charIndex;
    /**
     * Current line within the chapter's dialogue array.
     */
    int lineIndex;
    /**
     * Pen position for the next dialogue glyph. penX steps 12 px and returns to 3 every 10
     * characters; penY is the top row.
     */
    int penX;
    int penY;
    /**
     * Shared counter whose meaning follows the screen: blink timer on the cover before a key,
     * arrow ping-pong on menus and dialogues, selected row in the pause menu, and tick of the
     * countdown. setScreen zeroes it.
     */
    int menuAnim;
    int judgeFlashFrames;
    /**
     * Shared counter: blink phase on the cover, selected row on the continue menu, digit index in
     * the countdown, and tick count of a drum hit.
     */
    int animState;
    /**
     * Ticks of the hit flash during a song. In the countdown, a value of 1 hides the digit.
     */
    int hitFlashFrames;
    /**
     * Cycles 0 to 3 on each updateDrumSwing call while drumHit is set.
     */
    int drumSwing;
    /**
     * Shared counter: animation tick during a song, and the selected row on the song menu, where
     * it is kept equal to chapter - 1.
     */
    int frameTick;
    /**
     * Steps 0, 1, 2 once every six updateDrumSwing calls.
     */
    int frameIndex;
    private int textTopOffset;
    /**
     * Hits counted across songs. It is static, and it is zeroed when the story fails or a song is
     * abandoned.
     */
    static int totalHits;
    /**
     * Lane, 0 to 2, of the last hit.
     */
    int firePosition;
    /**
     * Menu backdrop. It is loaded in the constructor, dropped by releaseMenuImages and reloaded by
     * drawBackground.
     */
    Image background;
    /**
     * Characters per row passed to setText as the wrap width; 8 glyphs at 13 px fill 104 px.
     */
    private byte charsPerLine;
    /**
     * Wrap width of the text now being typed.
     */
    private byte wrapInterval;
    /**
     * Index of the next entry to type from the current text array. The starters prime entry 0 and
     * leave this at 1.
     */
    private byte textIndex;
    /**
     * Next character to type in textCurrent; textLength below is its length.
     */
    private short charPos;
    private short textLength;
    /**
     * Top-left corner of typed text, at (15, 10).
     */
    private short textStartX;
    private short textStartY;
    /**
     * x that typeNextChar returns to on each wrap.
     */
    private int textOriginX;
    /**
     * Entry now being typed by typeNextChar.
     */
    private String textCurrent;
    /**
     * Pen position for the next typed glyph.
     */
    private int penXCurrent;
    private int penYCurrent;
    /**
     * Opening story lines, set by startOpening.
     */
    private String[] openingLines;

    /**
     * Fills the text and speaker tables, fixes the screen at 128 by 128, loads the menu backdrop
     * and the logos, and starts on logo screen 14.
     */
    public RhythmGameCanvas(GuWang midlet)
    {
        resumeChapter = 1;
        musicSetting = 0;
        firePosition = 0;
        returnScreen = -1;
        // Help rows, shown five at a time by paintHelp. keyPressed stops scrolling when helpScroll
        // + 5 reaches their count.
        helpText = new String[] {
            "      \u6e38\u620f\u4ecb\u7ecd", "", "      \u6e38\u620f\u5206\u4e3a\u6545",
            "\u4e8b\u6a21\u5f0f\u548c\u5531\u7247\u96c6", "\u4e24\u4e2a\u6a21\u5f0f:",
            "      \u5728\u6545\u4e8b\u6a21\u5f0f", "\u4e2d,\u73a9\u5bb6\u9700\u8981\u4ece",
            "\u7b2c\u4e00\u5173\u5f00\u59cb\u6311\u6218,", "\u8fbe\u5230\u4e00\u5b9a\u51c6\u786e\u7387",
            "\u540e,\u624d\u53ef\u8fdb\u884c\u4e0b", "\u4e00\u5173\u6e38\u620f\u3002\u5728\u5531",
            "\u7247\u96c6\u4e2d,\u73a9\u5bb6\u53ef", "\u4ee5\u81ea\u7531\u9009\u53d6\u5173\u5361,",
            "\u4f46\u6240\u9009\u7684\u5173\u5361\u5fc5", "\u987b\u662f\u5728\u6545\u4e8b\u6a21\u5f0f",
            "\u4e2d\u5df2\u7ecf\u901a\u8fc7\u7684\u5173", "\u5361\u3002", "", "      \u64cd\u4f5c\u8bf4\u660e", "",
            "1\uff1a\u6e38\u620f\u4e2d\u5de6\u952e", "\u6682\u505c\uff1b", "2\uff1a4\u30015\u30016",
            "\u952e\u5206\u522b\u5bf9\u5e943\u6761", "\u8f68\u9053\uff1b", "3\uff1a\u5982\u679c\u5728\u6e38\u620f",
            "\u4e2d\u6682\u505c\uff0c\u6e38\u620f\u53ca", "\u97f3\u4e50\u5c06\u91cd\u65b0\u5f00\u59cb\u3002"
        };
        // Credits rows, shown five at a time by paintCredits with the same scroll limit.
        creditsText = new String[] {
            "   \u793a\u4f8b\u6570\u7801\u5a31\u4e50", "   \u5f00\u53d1\u5de5\u4f5c\u5ba4",
            "      \u5ba2\u670d\u7535\u8bdd\uff1a", "   000-00000000", "      \u5ba2\u670d\u90ae\u4ef6\uff1a",
            "       contact", "  @sampleco.example", "      WEB\u5730\u5740", "         www.", "   sampleco.example", "",
            "    playhouse(\u4e2d\u56fd)", "      \u503e\u60c5\u5949\u732e", " playhouse(\u4e2d\u56fd)\u662f",
            "\u6765\u81ea\u4e2d\u56fd\u3001\u7f8e\u56fd", "\u3001\u65e5\u672c\u4e09\u65b9\u7684\u6e38",
            "\u620f\u5236\u4f5c\u4eba\u5171\u540c\u53d1", "\u8d77\uff0c\u81f4\u529b\u4e8e\u56fd\u9645",
            "\u5316\uff0c\u9ad8\u54c1\u8d28\u79fb\u52a8", "\u6e38\u620f\u7684\u5f00\u53d1\u548c\u53d1",
            "\u884c\u3002", "", "      \u516c\u53f8\u7f51\u7ad9", "www.playhouse.example",
            "      \u5ba2\u670d\u4fe1\u7bb1\uff1a", "        service", "  @playhouse.example", "",
            "       \u5236\u4f5c\u7ec4", "", " \u7f8e\u672f\uff1aAKI", " \u97f3\u4e50\uff1aBEN",
            " \u7a0b\u5e8f\uff1aCAL", " \u7248\u672c\uff1a1.0.0", ""
        };
        menuItems = (new String[] {
            " \u6545\u4e8b\u6a21\u5f0f", "   \u5531\u7247\u96c6", " \u58f0\u97f3\uff1a",
            "    \u5e2e  \u52a9", "    \u5173  \u4e8e", "\u544a\u522b\u821e\u53f0"
        });
        buttonLabels = (new String[] {
            "\u786e\u5b9a", "\u8fd4\u56de", ""
        });
        String[] labels = {
            "    \u5e2e  \u52a9  ", "    \u5173  \u4e8e  ", "\u5531\u7247\u96c6"
        };
        songTitles = (new String[] {
            "\u66f2\u76ee\u4e00", "\u66f2\u76ee\u4e8c", "\u66f2\u76ee\u4e09", "\u66f2\u76ee\u56db",
            "\u66f2\u76ee\u4e94"
        });
        countdownDigits = (new String[] {
            "1", "2", "3", "4"
        });
        introDelay = 120L;
        characterNames = (new String[] {
            "\u5988\u5988\uff1a", "\u90bb\u5c45\uff1a", "\u65f6\u5c1a\u9752\u5e74\uff1a",
            "\u4ff1\u4e50\u90e8\u8001\u677f\uff1a", "\u7ecf\u7eaa\u4eba\uff1a"
        });
        songUnlocked = (new boolean[] {
            false, false, false, false, false
        });
        soundOn = true;
        menuAnimRising = true;
        beatGaps = null;
        startMillis = 0L;
        nextBeatTime = 0L;
        notes = null;
        passThresholds = (new int[] {
            7, 8, 9, 9, 9
        });
        // One array per chapter; chapter 5 has two entries, typed one after the other.
        storyTexts = (new String[][] {
            {
                "\u75af\u514b\u5728\u5367\u5ba4\u6325\u6c57\u5982\u96e8\u7684\u5728\u7ec3\u4e60\u6253\u9f13\uff0c\u6b64\u65f6\u5988\u5988\u51b2\u8fdb\u623f\u95f4\u547d\u4ee4\u4ed6\u505c\u4e0b\u6765\u3002"
            }, {
                "\u75af\u514b\u642c\u7740\u81ea\u5df1\u5fc3\u7231\u7684\u9f13\u6765\u5230\u516c\u56ed\u5e7f\u573a\uff0c\u51c6\u5907\u7528\u9f13\u58f0\u6765\u6253\u52a8\u5468\u56f4\u6f20\u4e0d\u5173\u5fc3\u7684\u90bb\u5c45\u548c\u8def\u4eba\uff0c\u6765\u8bc1\u660e\u81ea\u5df1\u7684\u52aa\u529b\u662f\u6b63\u786e\u7684\u3002"
            }, {
                "\u75af\u514b\u6765\u5230\u5e74\u8f7b\u4eba\u805a\u96c6\u5730\uff0c\u6709\u5404\u5f0f\u5404\u6837\u7684\u5e74\u8f7b\u4eba\u5728\u73a9\uff0c\u6709\u6ed1\u677f\uff0c\u8857\u821e\uff0c\u7bee\u7403.....\u8fd8\u6709\u73a9\u97f3\u4e50\u7684\uff0c\u75af\u514b\u5341\u5206\u5174\u594b\uff0c\u7acb\u523b\u60f3\u79c0\u4e00\u6bb5\u81ea\u5df1\u7684\u9f13\u3002"
            }, {
                "\u75af\u514b\u5728\u4ff1\u4e50\u90e8\u8001\u677f\u534e\u4e3d\u7684\u821e\u5385\u4e2d\uff0c\u51c6\u5907\u6f14\u594f\u6253\u9f13\uff0c\u4e3a\u5f62\u5f62\u8272\u8272\u7684\u5ba2\u4eba\u8868\u6f14\uff0c\u4e00\u53cc\u53cc\u7280\u5229\u7684\u773c\u775b\u5728\u770b\u7740\u4ed6\u3002"
            }, {
                "\u4e07\u4f17\u671f\u5f85\u7684\u660e\u661f\u6f14\u5531\u4f1a\u5c31\u8981\u5f00\u59cb\u4e86\uff0c\u70ed\u60c5\u7684\u89c2\u4f17\u56f4\u62e2\u7740\u821e\u53f0\uff0c\u75af\u514b\u7684\u6f14\u51fa\u5373\u5c06\u5f00\u59cb\uff0c",
                "\u5927\u5bb6\u90fd\u7b49\u5f85\u7740\u5e74\u8f7b\u7684\u9f13\u738b\u75af\u514b\u7684\u5230\u6765\uff0c\u62c9\u5f00\u5145\u6ee1\u6fc0\u60c5\u7684\u6f14\u51fa"
            }
        });
        finalStoryLines = (new String[] {
            "\u8fd9\u4e00\u5929\uff0c\u75af\u514b\u7ec8\u4e8e\u5b9e\u73b0\u4e86\u81ea\u5df1\u7684\u68a6\u60f3\uff0c\u6b22\u58f0\u96f7\u52a8\u7684\u638c\u58f0\uff0c\u9f13\u821e\u7740\u4ed6\u3002\u8fd9\u7cbe\u5f69\u7684\u6f14\u51fa\uff0c\u662f\u901a\u8fc7\u4ed6\u4e0d\u61c8\u7684\u52aa\u529b\u6362\u6765\u7684\u3002",
            "\u4eba\u4eec\u4ece\u6b64\u8ba4\u8bc6\u4e86\u4e00\u4e2a\u65b0\u7684\u660e\u661f\u9f13\u738b\uff0c\u56f4\u7ed5\u4ed6\u7684\u8bdd\u9898\u8d8a\u6765\u8d8a\u591a\uff0c\u4ed6\u662f\u5426\u80fd\u591f\u627f\u53d7\u9f13\u738b\u8fd9\u4e2a\u5149\u73af\u7684\u538b\u529b\u5462\u3002\u3002\u3002\u3002",
            "\u4e0d\u7ba1\u600e\u6837\uff0c\u75af\u514b\u5f00\u59cb\u5373\u5c06\u7ffb\u5f00\u65b0\u7684\u4e00\u9875\uff0c\u505a\u597d\u4ed6\u7684\u9f13\u738b\uff0c\u4e3a\u559c\u7231\u4ed6\u7684\u4e50\u8ff7\u4eec\uff0c\u5e26\u6765\u66f4\u65b0\u66f4\u7cbe\u5f69\u7684\u6f14\u51fa\u3002\u3002\u3002\u3002\uff01"
        });
        // Lines of each chapter's intro dialogue, typed one line per key press; introSpeakers
        // gives the speaker of each line.
        introDialogue = (new String[][] {
            {
                "\u75af\u514b\uff0c\u4f60\u7684\u9f13\u58f0\u7b80\u76f4\u662f\u566a\u97f3\uff0c\u6574\u5929\u7ec3\u9f13\uff0c\u4e5f\u6ca1",
                "\u542c\u5230\u4f60\u6240\u8c13\u7684\u52a8\u542c\uff0c\u90bb\u5c45\u4eec\u90fd\u6765\u627e\u6211\u544a\u72b6\u5566\uff0c",
                "\u6211\u751a\u81f3\u5f00\u59cb\u540e\u6094\u5f53\u521d\u7ed9\u4f60\u4e70\u7684\u8fd9\u5957\u9f13\u4e86\uff01",
                "\u8d76\u5feb\u7ed9\u6211\u505c\u4e0b\u6765\uff01",
                "\u5988\u5988\uff0c\u6211\u5df2\u7ecf\u9010\u6e10\u638c\u63e1\u4e86\u4e00\u4e9b\u6253\u9f13\u7684\u6280\u5de7\u5566\uff0c",
                "\u6c42\u4f60\u522b\u8d70\uff0c\u8ba4\u771f\u542c\u6211\u4e3a\u4f60\u6f14\u594f\u4e00\u9996\uff0c\u8fd9\u662f\u6211\u559c",
                "\u7231\u7684\u66f2\u5b50\uff0c\u5e76\u4e14\u662f\u6211\u8fd9\u4e9b\u65e5\u5b50\u82e6\u7ec3\u7684\u4e00\u4e2a\u7ed3\u679c\uff0c",
                "\u8bf7\u7ed9\u6211\u4e00\u6b21\u673a\u4f1a\u5427\uff0c\u6211\u4f1a\u8ba9\u4f60\u6ee1\u610f\u7684\uff01"
            }, {
                "\u75af\u514b\u8fd9\u5b69\u5b50\uff0c\u6574\u5929\u5728\u5bb6\u5236\u9020\u566a\u97f3\u5c31\u591f\u53ef\u4ee5\u7684\u4e86\uff0c",
                "\u4eca\u5929\u600e\u4e48\u8fd8\u8dd1\u5230\u8857\u4e0a\u6765\u5435\u5927\u5bb6\u4e86\uff1f\u6211\u4eec\u5012\u8981\u770b",
                "\u770b\u8fd9\u5b69\u5b50\u80fd\u6f14\u594f\u51fa\u4ec0\u4e48\u52a8\u9759\u6765?",
                "\u8fd9\u53ef\u662f\u6211\u7b2c\u4e00\u6b21\uff0c\u5728\u5916\u9762\u6253\u9f13\uff0c\u4e00\u5b9a\u8981\u4e3a\u5988\u5988",
                "\u4e89\u5149\uff0c\u4e3a\u81ea\u5df1\u4e89\u6c14\uff01"
            }, {
                "\u75af\u514b\u90a3\u4e48\u4f60\u5c31\u79c0\u4e00\u9996\u4f60\u7684\u9f13\u5427\uff0c\u8fd9\u91cc\u662f\u5e74\u8f7b\u4eba",
                "\u81ea\u7531\u7684\u805a\u96c6\u5730\uff0c\u6211\u4eec\u4e00\u8d77\u5236\u9020\u70b9\u9177\u7684\u97f3\u4e50\u5427\uff01",
                "\uff08\u6697\u60f3\uff09\u8fd9\u91cc\u9ad8\u624b\u5f88\u591a\u54e6\uff0c\u6211\u53ef\u4e0d\u80fd\u88ab\u4ed6\u4eec\u5c0f",
                "\u77a7\u4e86\uff0c\u7ecf\u8fc7\u8fd9\u6bb5\u65f6\u95f4\u7684\u953b\u70bc\uff0c\u6211\u7684\u9f13\u6280\u957f\u8fdb\u4e0d",
                "\u5c11\uff0c\u8fd9\u6b21\u8981\u597d\u597d\u79c0\u4e00\u6bb5\uff01"
            }, {
                "\u75af\u514b\uff0c\u8ba9\u6211\u7684\u5ba2\u4eba\u4eec\u4f53\u9a8c\u4e00\u4e0b\u4f60\u723d\u52b2\u7684\u97f3\u4e50",
                "\u5427\uff0c\u5ba2\u4eba\u4eec\u7684\u8981\u6c42\u4f1a\u5f88\u6311\u5254\u7684\u54e6\u3002",
                "\u597d\u7684,\u6211\u4f1a\u8ba9\u5ba2\u4eba\u4eec\u6ee1\u610f\u7684,\u5e76\u4e14\u8ba9\u4ed6\u4eec\u90fd\u8bb0",
                "\u4f4f\u6211\u75af\u514b!\u8bb0\u4f4f\u6211\u4e0e\u4f17\u4e0d\u540c\u7684\u97f3\u4e50!"
            }, {
                "\u75af\u514b\uff0c\u4f60\u591a\u65e5\u6765\u6253\u9f13\u7684\u82e6\u7ec3\uff0c\u6280\u672f\u786e\u5b9e\u53c8\u6709\u4e86",
                "\u98de\u901f\u7684\u957f\u8fdb\u3002\u4eca\u5929\u662f\u6211\u4e3a\u4f60\u5b89\u6392\u7684\u4f60\u7b2c\u4e00\u4e2a\u573a",
                "\u4e07\u4eba\u5267\u573a\u6f14\u5531\u4f1a\uff0c\u8fd9\u4e48\u591a\u7684\u89c2\u4f17\u548c\u4e50\u8ff7\u90fd\u5728\u7b49",
                "\u7740\u4f60\u767b\u53f0\u6f14\u51fa\u5462\uff0c\u6211\u6bd4\u4f60\u8fd8\u8981\u7d27\u5f20\u5462\uff0c\u52a0\u6cb9\uff01",
                "\u53ef\u7231\u7684\u75af\u514b!",
                "\u5929\u5450,\u597d\u7d27\u5f20,\u7ec8\u4e8e\u8981\u62c9\u5f00\u4e86\u6211\u68a6\u60f3\u4e2d\u7684\u6f14\u5531",
                "\u4f1a\u4e86,\u8fd9\u771f\u662f\u5f02\u5e38\u7f8e\u5999\u7684\u8fc7\u7a0b\u963f,\u6211\u8981\u52a0",
                "\u6cb9,\u56de\u62a5\u6211\u7684\u542c\u4f17,\u5e26\u6765\u6700\u5b8c\u7f8e\u7684\u8868\u6f14!"
            }
        });
        // Lines said after a chapter is passed. The last line leads to the next chapter, or to the
        // final story after chapter 5 in story mode.
        passDialogue = (new String[][] {
            {
                "\u5b69\u5b50\uff0c\u5230\u9547\u5b50\u4e0a\u7684\u8857\u5934\u53bb\u8868\u6f14\u5427\uff0c\u53bb\u8d62\u5f97\u90bb\u5c45",
                "\u4eba\u4eec\u7684\u8ba4\u53ef\uff0c\u4e3a\u5988\u5988\u4e89\u5149\uff0c\u6211\u76f8\u4fe1\u4f60\uff01",
                "\u6211\u4e00\u5b9a\u4f1a\u6210\u529f\u7684\uff01"
            }, {
                "\u75af\u514b\uff0c\u4f60\u5f88\u68d2\uff0c\u6211\u4eec\u73b0\u5728\u770b\u5230\u4e86\u4e00\u4e2a\u7528\u5fc3\u6253\u9f13",
                "\u7684\u5e74\u8f7b\u4eba\uff0c\u6211\u4eec\u4e3a\u4f60\u611f\u5230\u9a84\u50b2\uff01",
                "\u8c22\u8c22\u60a8\uff0c\u6211\u4f1a\u7ee7\u7eed\u52aa\u529b\u7684\uff01",
                "\u670b\u53cb\u8bf7\u6765\u6211\u4eec\u7684\u961f\u4f0d\u4e00\u8d77\u73a9\u5427\uff0c\u90a3\u91cc\u6709\u5f88\u591a\u70ed",
                "\u7231\u97f3\u4e50\u7684\u670b\u53cb\uff0c\u4e00\u8d77\u4ea4\u6d41\u5427\uff01",
                "\u592a\u597d\u4e86\uff0c\u90a3\u91cc\u4e00\u5b9a\u5f88\u6709\u610f\u601d\uff0c\u6211\u8fd9\u5c31\u8fc7\u53bb\u73a9\uff01"
            }, {
                "\u4f60\u7684\u9f13\u6253\u7684\u592a\u5e05\u4e86\uff0c\u6211\u76f8\u4fe1\u4f60\u4f1a\u6210\u4e3a\u672a\u6765\u7684\u9f13",
                "\u738b\uff01",
                "\u4f60\u597d\u75af\u514b\uff0c\u6211\u662f\u6eda\u77f3\u4ff1\u4e50\u90e8\u7684\u8001\u677f\uff0c\u6211\u521a\u624d\u4e00",
                "\u76f4\u5728\u770b\u4f60\u6253\u9f13\uff0c\u6211\u5f88\u559c\u6b22\uff0c\u60f3\u8bf7\u4f60\u6765\u6211\u7684\u4ff1\u4e50",
                "\u90e8\u8868\u6f14\u600e\u4e48\u6837\uff1f",
                "\u8c22\u8c22\u5938\u5956\uff0c\u6211\u5f88\u4e50\u610f\u53bb\u60a8\u7684\u9152\u5427\u8868\u6f14\u3002"
            }, {
                "\u592a\u68d2\u4e86\uff0c\u75af\u514b,\u5ba2\u4eba\u975e\u5e38\u6b23\u8d4f\u4f60\u7684\u8868\u6f14\uff0c\u751a\u81f3",
                "\u6709\u7684\u5ba2\u4eba\u90fd\u6210\u4e3a\u4e86\u4f60\u7684\u4e50\u8ff7\u5566\uff0c\u606d\u559c\u4f60\u554a\uff01",
                "\u4f60\u597d\u75af\u514b\uff0c\u6211\u662f\u82ac\u59ae\uff0c\u4e00\u4e2a\u827a\u4eba\u7ecf\u7eaa\u4eba\uff0c\u8fd9\u662f",
                "\u6211\u7684\u540d\u7247\uff0c\u6211\u60f3\u53d1\u6398\u4f60\u6210\u4e3a\u5e74\u8f7b\u7684\u9f13\u738b\uff0c\u6210\u4e3a",
                "\u4e07\u4f17\u6ce8\u76ee\u7684\u660e\u661f\uff0c\u4f60\u53ef\u5426\u540c\u610f\u5462\uff1f",
                "\u554a\uff0c\u771f\u7684\u5417\uff1f\u6211\u5f88\u8363\u5e78\u8ba4\u8bc6\u4f60\u82ac\u59ae\u963f\uff0c\u6211\u4f1a\u66f4",
                "\u52a0\u52aa\u529b\u7684\uff0c\u6211\u7684\u68a6\u60f3\u5c31\u662f\u8981\u6210\u4e3a\u9f13\u738b\uff0c\u8c22\u8c22\u4f60",
                "\u7ed9\u6211\u8fd9\u4e2a\u673a\u4f1a\uff01"
            }, {
                "\u7b80\u76f4\u662f\u5b8c\u7f8e\u554a,\u75af\u514b,\u4f60\u7684\u6f14\u51fa\u592a\u7cbe\u5f69\u4e86!!",
                "\u6211\u592a\u6fc0\u52a8\u4e86!\u606d\u559c\u4f60\u5b8c\u6210\u4e86\u4f60\u7684\u68a6\u60f3,\u6210\u4e3a\u4e86",
                "\u771f\u6b63\u7684\u9f13\u738b!\u4ee5\u540e\u7684\u8def\u8fd8\u957f,\u8fd9\u4ec5\u4ec5\u662f\u4e2a\u5f00",
                "\u59cb,\u4f60\u8981\u4fdd\u6301\u4f60\u7684\u98ce\u683c,\u7ee7\u7eed\u524d\u884c!",
                "\u8c22\u8c22\u4f60\u82ac\u59ae,\u6211\u5230\u73b0\u5728\u8fd8\u8ba4\u4e3a\u6211\u662f\u5728\u505a\u68a6\u5462,",
                "\u4f60\u653e\u5fc3\u4eca\u540e\u6211\u4f1a\u66f4\u52a0\u52aa\u529b\u7684!\u6211\u8981\u5bf9\u6240\u6709\u4eba",
                "\u8bf4,\u6211\u662f\u9f13\u738b!!!!"
            }
        });
        // Lines said after a chapter is failed; the last line returns to the cover.
        failDialogue = (new String[][] {
            {
                "\u50bb\u5b69\u5b50\uff0c\u4f60\u8fd8\u662f\u522b\u518d\u7ec3\u9f13\u4e86\uff0c\u4f60\u771f\u7684\u6ca1\u6709\u8fd9\u65b9",
                "\u9762\u7684\u5929\u8d4b", "\u6211\u4e0d\u4f1a\u653e\u5f03\u7684\uff01"
            }, {
                "\u5b69\u5b50\uff0c\u4f60\u8fd8\u662f\u56de\u5bb6\u518d\u7ec3\u7ec3\u5427\uff0c\u53ea\u8981\u4f60\u7ee7\u7eed\u52aa\u529b",
                "\u5c31\u80fd\u6210\u529f\u7684\u3002"
            }, {
                "\u75af\u514b\u4f60\u8fd8\u662f\u5728\u8fd9\u91cc\u518d\u7ec3\u7ec3\u5427\uff0c\u6211\u4eec\u8fd9\u9ad8\u624b\u5f88",
                "\u591a\uff0c\u6211\u4eec\u518d\u6765\u4e00\u66f2\uff0c\u4f60\u8981\u591a\u5b66\u4e60\u5b66\u4e60\u54e6\u3002"
            }, {
                "\u75af\u514b\u5feb\u505c\u4e0b\u6765\u5427\uff0c\u6211\u7684\u5ba2\u4eba\u611f\u89c9\u6709\u70b9\u5435\u95f9\uff0c",
                "\u4f60\u8fd8\u662f\u56de\u53bb\u7ec3\u7ec3\u5427\uff0c\u5bf9\u4e0d\u8d77\uff0c\u6211\u662f\u4e2a\u751f\u610f\u4eba\uff0c\u5ba2\u4eba",
                "\u5c31\u662f\u6211\u7684\u4e0a\u5e1d\u3002"
            }, {
                "\u6ca1\u5173\u7cfb\u75af\u514b,\u8fd9\u53ea\u662f\u4f60\u7684\u7b2c\u4e00\u6b21\u6f14\u51fa,\u89c2\u4f17",
                "\u4e5f\u5f88\u5174\u594b,\u4f46\u662f\u4f60\u8868\u6f14\u7684\u7455\u75b5\u53ef\u662f\u5f88\u591a\u5662,",
                "\u770b\u6765\u4f60\u73b0\u5728\u8fd8\u662f\u4e0d\u80fd\u6210\u4e3a\u9f13\u738b,\u56de\u53bb\u518d\u597d",
                "\u597d\u7814\u7a76\u7814\u7a76\u5427\u3002", "........"
            }
        });
        introSpeakers = (new int[][] {
            {
                1, 1, 1, 1, 0, 0, 0, 0
            }, {
                2, 2, 2, 0, 0
            }, {
                3, 3, 0, 0, 0
            }, {
                4, 4, 0, 0
            }, {
                5, 5, 5, 5, 5, 0, 0, 0
            }
        });
        passSpeakers = (new int[][] {
            {
                1, 1, 0
            }, {
                2, 2, 0, 3, 3, 0
            }, {
                3, 3, 4, 4, 4, 0
            }, {
                4, 4, 5, 5, 5, 0, 0, 0
            }, {
                5, 5, 5, 5, 0, 0, 0
            }
        });
        failSpeakers = (new int[][] {
            {
                1, 1, 0
            }, {
                2, 2
            }, {
                3, 3
            }, {
                4, 4, 4
            }, {
                5, 5, 5, 5, 0
            }
        });
        charIndex = 0;
        lineIndex = 0;
        textX = 3;
        textY = 73;
        lineRow = 0;
        textStarted = false;
        lineFinished = false;
        penX = 3;
        penY = 90;
        // Typed-text layout: the final story clears from y 120, and text starts at (15, 10) and
        // wraps every 8 characters.
        textTopOffset = 20;
        textTop = 100;
        screenCleared = false;
        charDelay = 0;
        textDone = false;
        openingKeysLocked = true;
        textStartX = 15;
        textStartY = 10;
        charsPerLine = 8;
        // One tune per chapter, chosen by loadSound.
        soundData1 = (new byte[] {
            2, 74, 58, 64, 4, 1, 79, 28, 78, 36, 40, 78, 36, 40, 94, 38, -104, 78, 36, 40, 78, 37, 96, 66,
            5, -30, 66, -120, 49, 19, 17, 57, 18, 20, 73, 56, -96, -60, 76, 68, -123, 12, 68, -60, 72, 80, -44, 77,
            68, -123, 18, 73, -123, 88, -125, 76, 73, 38, 19, -119, 56, -112, -95, 118, 26, 97, 54, 18, -118, 14,
            69, 36, -104, 77, -92, 32, 94, 38, -104, 77, 5, 96, 66, 5, -30, 66, -120, 48, -126, 20, 73, 56, -96,
            -62, 12, 32, -46, 18, 74, 37, 88, 66, -120, 52, -60, -110, 97, 52, 23, 97, -90, 19, 97, 40, -96, -28,
            82, 73, -122, 16, 65, -122, 34, 97, 6, -112, 78, 4, 40, 66, -124, -30, 66, -124, -32, 66, 4, -30, 66,
            -124, -30, 66, -124, -40, 85, -123, -40, 97, 4, 24, 97, -122, 16, 105, 5, -32, 66, 5, -32, 66, 5, -32,
            66, -124, 40, 94, 4, 32, 94, 4, 32, 77, -123, 98, 94, 36, 40, 97, 38, 24, 97, 6, -112, 78, 4, 32, 78, 4,
            32, 78, 36, -30, 66, -124, -30, 78, 36, 40, 93, -124, -40, -125, 64, 73, -88, -112, -95, -88, -104,
            -119, 10, 24, -119, 120, -112, -95, 120, -107, -119, 10, 16, -95, 88, -102, -119, 10, 26, -119, -120,
            -112, -95, -120, -105, -119, 10, 23, -119, 88, -112, -95, 88, -128, 0
        });
        soundData2 = (new byte[] {
            2, 74, 58, 64, 4, 1, -109, 28, 73, 6, 80, 66, 5, -32, 94, 4, 32, 93, -123, 88, 73, -124, -104,
            -125, -112, 73, 40, 16, -127, 86, 18, -127, 40, 32, -28, 18, 73, 4, -112, 101, 4, 32, 94, 5, -32, 66, 5,
            -40, 85, -124, -104, 73, -120, 57, 4, -110, -127, 8, 21, 97, 40, 18, -126, 14, 65, 36, -112, 73, 6, 80,
            66, 5, -32, 94, 4, 32, 93, -123, 88, 73, -124, -104, -125, -112, 73, 40, 16, -127, 86, 18, -127, 40, 32,
            -28, 18, 73, 4, -112, 101, 4, 32, 94, 5, -32, 66, 5, -40, 85, -124, -104, 73, -120, 57, 4, -110, -127,
            8, 21, 97, 40, 18, -126, 14, 65, 36, -112, -78, -80, 81, 120, 36, -68, 22, 74, 10, 43, 2, -16, 89, -56,
            40, -68, 22, 74, 10, 37, 5, -108, -126, -119, 65, 101, 96, -94, 80, 89, 120, 40, -108, 18, 114, 10, 37,
            2, 80, 37, 2, -112, 43, 2, -80, 43, 2, -80, 47, 2, -16, 47, 2, -16, 51, 3, 48, 51, 5, -107, -126, -117,
            -63, 37, -32, -78, 80, 81, 88, 23, -126, -50, 65, 69, -32, -78, 80, 81, 40, 44, -28, 20, 74, 11, 51, 5,
            18, -126, -50, 65, 68, -96, -78, -80, 81, 40, 44, -28, 20, 74, 11, 41, 4, -103, -126, -50, 65, 38, 96,
            -78, 80, 73, -56, 44, -52, 18, 114, 11, 57, 4, -102, -126, -51, 65, 38, -96, 0
        });
        soundData3 = (new byte[] {
            2, 74, 58, 64, 4, 1, -125, 28, 86, 6, 32, 66, 5, 96, 105, -123, 96, 110, 4, 32, 110, 6, -96, 66,
            6, 32, 66, 6, -104, 86, 6, 32, 66, 5, 96, 106, 4, 32, 86, 6, -32, 66, 6, -32, 106, 4, 32, 98, 4, 32,
            105, -123, 96, 98, 4, 32, 86, 6, -96, 66, 5, 96, 110, 4, 32, 110, 6, -96, 66, 6, 32, 66, 6, -104, 86, 6,
            32, 66, 5, 96, 106, 4, 32, 109, -124, 24, -94, 112, 33, 4, -109, -127, 8, 19, -127, 8, 21, -127, -120,
            16, -127, 88, 26, 97, 88, 27, -127, 8, 27, -127, -88, 16, -127, -120, 16, -127, -90, 21, -127, -120, 16,
            -127, 88, 26, 97, 88, 27, -127, 8, 27, -127, -88, 16, -127, -120, 16, -127, -90, 21, -127, -120, 16,
            -127, 88, 26, 97, 88, 27, -127, 8, 27, -127, -88, 16, -127, -120, 16, -127, -90, 21, -127, -120, 16,
            -127, 88, 26, -127, 8, 27, 97, 6, 40, -100, 8, 65, 36, -32, 66, 4, -32, 66, 5, 96, -94, -80, 33, 4,
            -107, -127, 88, 16, -127, 88, 21, -127, 8, 21, -127, 88, 16, -127, 88, 16, -127, 88, 16, -127, 24, 17,
            -127, 8, 17, -127, 24, 16, -127, 24, 17, -127, 8, 17, -126, -120, -64, -124, 18, 70, 4, 32, 70, 4, 32,
            -125, 80, 73, -88, 16, -126, 13, 64, -44, 8, 64, -44, 13, 64, -124, 13, 64, -44, 8, 64, -44, 8, 64, -44,
            8, 65, 38, 32, 98, 4, 32, 98, 6, 32, 66, 6, 32, -93, 16, 73, 120, 23, -127, 8, 23, -127, 120, 16, -127,
            120, 23, -128, 0
        });
        soundData4 = (new byte[] {
            2, 74, 58, 64, 4, 1, -115, 28, 82, 36, -104, 81, -123, -104, 93, -122, 88, 109, -123, -40, 101,
            -123, -40, 101, -122, -40, 101, -123, -40, 81, -124, -104, 81, -124, 24, 81, -123, -104, 93, 4, -104,
            81, -123, -112, 73, -123, 24, 81, -124, 16, 82, 36, -94, 66, -123, 24, 89, -123, -38, 66, 5, -104, 81,
            -123, -104, 65, -123, 24, 73, -123, 24, 73, -120, 54, -124, -108, 97, 40, -112, -95, 70, 22, 97, 118,
            16, 98, -119, 49, 38, -40, 101, -122, -40, 65, -123, -40, 80, -124, 32, 82, -92, 32, 82, -92, 32, 82,
            -92, 32, 82, -92, -86, -125, -107, 57, 82, 16, 57, 83, -107, 33, 3, -107, 57, 84, -110, -87, 8, 18, -87,
            8, 18, -87, 8, 18, -87, 42, -108, -87, 74, -112, -127, 74, -108, -87, 8, 20, -87, 74, -108, -87, 8, 20,
            -87, 8, 20, -87, 8, 20, -87, 42, -96, -27, 78, 84, -124, 14, 84, -27, 72, 64, -27, 78, 85, 36, -86, 66,
            4, -86, 66, 4, -86, 66, 4, -86, 74, -91, 42, 82, -92, 32, 82, -91, 42, 66, 5, 42, 82, -91, 42, 66, 5,
            42, 66, 4, 40, 82, -92, 32, 82, -92, -86, -125, -107, 57, 82, 16, 57, 83, -107, 33, 3, -107, 57, 84,
            -110, -87, 8, 18, -87, 8, 18, -87, 8, 18, -87, 42, -108, -87, 74, -112, -127, 74, -108, -87, 8, 20, -87,
            74, -108, -87, 8, 20, -87, 8, 20, -87, 8, 20, -87, 42, -96, -27, 78, 84, -124, 14, 84, -27, 72, 64, -27,
            78, 85, 36, -86, 66, 4, -86, 66, 4, -86, 66, 4, -86, 74, -91, 42, 82, -92, 32, 82, -91, 42, 0
        });
        soundData5 = (new byte[] {
            2, 74, 58, 64, 4, 1, 21, 32, -125, -116, 56, -61, -116, 56, -61, -116, 56, -61, -116, 56, -62,
            -20, 46, -62, -20, 46, -62, -20, 46, -62, -20, 46, -62, -84, 42, -62, -84, 42, -60, -107, 98, 10, -80,
            -85, 10, -80, -85, 10, -80, -85, 10, -80, -85, 11, -80, -69, 11, -80, -29, 14, 48, -29, 14, 48, -29, 14,
            48, -29, 14, 48, -69, 11, -80, -69, 11, -80, -69, 11, -80, -69, 11, -80, -85, 10, -80, -85, 10, -79, 37,
            88, -126, -84, 42, -62, -84, 42, -62, -84, 42, -62, -84, 42, -62, -20, 46, -62, -20, 56, -61, -116, 56,
            -61, -116, 56, -61, -116, 56, -61, -116, 46, -62, -20, 46, -62, -20, 46, -62, -20, 46, -62, -20, 42,
            -62, -84, 42, -62, -84, 73, 86, 32, -85, 10, -80, -85, 10, -80, -85, 10, -80, -85, 10, -80, -69, 11,
            -80, -69, 14, 48, -29, 14, 48, -29, 14, 48, -29, 14, 48, -29, 11, -80, -69, 11, -80, -69, 11, -80, -69,
            11, -80, -69, 10, -80, -85, 10, -80, -85, 18, 85, -120, 42, -62, -84, 42, -62, -84, 42, -62, -84, 42,
            -62, -84, 46, -62, -20, 46, -64, 0
        });
        System.out.println("new canvas!!!");
        this.midlet = midlet;
        running = true;
        // Fixed size; the drawing code places items at literal coordinates meant for 128 by 128,
        // such as the soft-key boxes at y 113.
        screenWidth = 128;
        screenHeight = 128;
        activeNotes = new Hashtable();
        try
        {
            // A failed load leaves background null, and drawBackground tries again.
            background = Image.createImage("/res/UIBackground.png");
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        ticker = new Marker(this);
        logoIndex = 0;
        logoFrame = 0;
        try
        {
            logoImages = (new Image[] {
                Image.createImage("/res/SP_Logo.PNG"), Image.createImage("/res/CP_Logo.PNG")
            });
            // Paint counts per logo. paintLogos advances once logoFrame reaches the count, so the
            // first logo stays 61 paints and the second 111.
            logoDurations = (new int[] {
                60, 110, 80
            });
            // Reached only when both logo images load. Otherwise screen keeps its default 0, the
            // cover.
            screen = 14;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Called once per run pass during a song. Counting from 0, hitFlashFrames reaches 5 on the
     * fifth call and the flash ends; a new hit while it is lit does not restart the count.
     */
    private void updateHitFlash()
    {
        if(hitFlash)
        {
            hitFlashFrames++;
            if(hitFlashFrames % 5 == 0)
            {
                hitFlash = false;
                hitFlashFrames = 0;
            }
        }
    }

    /**
     * Ends a drum hit on its second call: animState goes to 1 and then to 2, which is even, so
     * drumHit clears and the count restarts.
     */
    private void updateDrumHit()
    {
        if(drumHit)
        {
            animState++;
            if(animState % 2 == 0)
            {
                drumHit = false;
                animState = 0;
            }
        }
    }

    /**
     * Works like updateHitFlash, but the flash lasts eight calls.
     */
    private void updateJudgeFlash()
    {
        if(judgeFlash)
        {
            judgeFlashFrames++;
            if(judgeFlashFrames % 8 == 0)
            {
                judgeFlash = false;
                judgeFlashFrames = 0;
            }
        }
    }

    /**
     * Zeroes the counters that different screens reuse with different meanings, so each screen
     * starts from a known state. setScreen calls it on every transition.
     */
    private void resetCounters()
    {
        menuAnim = 0;
        animState = 0;
        hitFlashFrames = 0;
        drumSwing = 0;
        frameTick = 0;
        frameIndex = 0;
        log("clearTmp!!!");
    }

    /**
     * Cycles drumSwing during a song while a hit shows, and steps frameIndex 0, 1, 2. frameTick
     * counts 0 to 5; the call that finds it at 5 moves frameIndex and restarts frameTick, so
     * frameIndex steps once every six calls.
     */
    private void updateDrumSwing()
    {
        if(drumHit)
        {
            if(drumSwing >= 3)
            {
                drumSwing = 0;
            } else
            {
                drumSwing++;
            }
        }
        if(frameTick >= 5)
        {
            if(frameIndex < 2)
            {
                frameIndex++;
            } else
            {
                frameIndex = 0;
            }
            frameTick = 0;
        } else
        {
            frameTick++;
        }
    }

    /**
     * Draws five credits rows from creditsScroll over the menu backdrop, with arrows when more
     * rows lie above or below. On 128 px, panelX is 9 + 11 = 20 and panelY starts at -1, so the
     * arrows sit at x 62, y 109 and 117, and the rows start at y 26 and step 17 px.
     */
    private void paintCredits(Graphics graphics)
    {
        int panelX = (screenWidth - 110) / 2 + 11;
        int panelY = (screenHeight - 110) / 2 - 10;
        drawBackground(graphics);
        creditsCount = (byte)creditsText.length;
        if(creditsScroll > 0)
        {
            drawArrow(graphics, panelX + 55 - 13, panelY + 110, 0);
        }
        if(creditsScroll + 5 < creditsCount)
        {
            drawArrow(graphics, panelX + 55 - 13, panelY + 110 + 8, 1);
        }
        panelY += 7;
        // Reads creditsText[creditsScroll] through creditsText[creditsScroll + 4]; the scroll
        // limit in keyPressed keeps these inside the array.
        for(int row = 0; row < 5; row++)
        {
            drawOutlinedText(graphics, creditsText[row + creditsScroll], panelX, panelY + 20, 0xffffff, 0x9d47ce);
            panelY += 17;
        }

        // Restores the full clip before the soft keys are drawn.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawSoftKeys(graphics, 2, 1);
        frameDone = true;
    }

    /**
     * Draws a small red triangle five rows tall. Direction 0 points up: rows start at x + 4 and
     * widen leftward, covering 2, 4, 6, 8 and 10 pixels, since drawLine includes both ends. Any
     * other direction points down, starting 10 px wide at x and narrowing by 2 per row.
     */
    private static void drawArrow(Graphics graphics, int x, int y, int direction)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 0, 0);
        int startX = direction == 0 ? x + 4 : x;
        int rowY = y;
        int length = direction == 0 ? 1 : 9;
        for(int row = 0; row < 5; row++)
        {
            graphics.drawLine(startX, rowY, startX + length, rowY);
            if(direction == 0)
            {
                startX--;
            } else
            {
                startX++;
            }
            rowY++;
            if(direction == 0)
            {
                length += 2;
            } else
            {
                length -= 2;
            }
        }
    }

    /**
     * Copies the whole backdrop pixel array to the origin, opaque, in DirectGraphics format 4444;
     * backPixels must be loaded. The clip is reset afterwards so that later drawing is not
     * limited.
     */
    private void drawBackgroundPixels(DirectGraphics direct, Graphics graphics)
    {
        direct.drawPixels(backPixels, false, 0, backWidth, 0, 0, backWidth, backHeight, 0, 4444);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a black 110 by 63 box around a light blue fill, leaving a 1 px border; used behind the
     * continue and pause menus.
     */
    private static void drawPanel(Graphics graphics, int x, int y)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x, y, 110, 63);
        graphics.setColor(0x99b1d0);
        graphics.fillRect(x + 1, y + 1, 108, 61);
    }

    /**
     * Draws the text eight times in outlineColor at each 1 px offset around (x, y), then once in
     * fillColor on top, which gives a 1 px outline. Anchor 0 puts the text's top-left corner at
     * the point.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int fillColor, int outlineColor)
    {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y - 1, 0);
        graphics.drawString(text, x, y - 1, 0);
        graphics.drawString(text, x + 1, y - 1, 0);
        graphics.drawString(text, x - 1, y, 0);
        graphics.drawString(text, x + 1, y, 0);
        graphics.drawString(text, x - 1, y + 1, 0);
        graphics.drawString(text, x, y + 1, 0);
        graphics.drawString(text, x + 1, y + 1, 0);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Draws bordered 25 by 15 boxes in both bottom corners at y 113 and writes
     * buttonLabels[leftIndex] and buttonLabels[rightIndex] in them. It sets the font, so text
     * drawn after it uses that font.
     */
    private void drawSoftKeys(Graphics graphics, int leftIndex, int rightIndex)
    {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 113, 25, 15);
        graphics.fillRect(103, 113, 25, 15);
        graphics.setColor(0x99b1d0);
        graphics.fillRect(1, 114, 23, 13);
        graphics.fillRect(104, 114, 23, 13);
        graphics.setColor(0, 0, 0);
        drawOutlinedText(graphics, buttonLabels[leftIndex], 1, 115, 0xffffff, 0x9d47ce);
        drawOutlinedText(graphics, buttonLabels[rightIndex], 104, 115, 0xffffff, 0x9d47ce);
    }

    /**
     * Draws < and > as yellow-outlined blue text with their tops at y. Callers move x or y to
     * animate the arrows or to mark a row.
     */
    private static void drawArrows(Graphics graphics, int leftX, int rightX, int y)
    {
        drawOutlinedText(graphics, "<", leftX, y, 0x0e19f7, 0xf7f40e);
        drawOutlinedText(graphics, ">", rightX, y, 0x0e19f7, 0xf7f40e);
    }

    /**
     * Lists the five song titles 18 px apart from y 20. The arrows sit on row frameTick, which
     * keyPressed keeps equal to chapter - 1.
     */
    private void paintSongMenu(Graphics graphics)
    {
        drawBackground(graphics);
        for(int i = 0; i < 5; i++)
        {
            if(songUnlocked[i])
            {
                drawOutlinedText(graphics, songTitles[i], 45, 20 + i * 18, 0xfd400d, 0xf7f40e);
            } else
            {
                drawOutlinedText(graphics, songTitles[i], 45, 20 + i * 18, 0xffffff, 0xf7f40e);
            }
        }

        drawArrows(graphics, 34, 86, 19 + frameTick * 18);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawSoftKeys(graphics, 0, 1);
    }

    /**
     * Continue menu over the cover art: row 0 is at y 40 and row 1 at y 60, and the arrows sit at
     * 40 + animState * 20.
     */
    private void paintContinueMenu(Graphics graphics)
    {
        graphics.drawImage(coverImage, 0, 0, 0);
        drawPanel(graphics, 8, 26);
        drawOutlinedText(graphics, "\u65b0\u7684\u65c5\u9014", 42, 40, 0xffffff, 0x9d47ce);
        drawOutlinedText(graphics, "\u518d\u5165\u821e\u53f0", 42, 60, 0xffffff, 0x9d47ce);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawArrows(graphics, 34, 90, 40 + animState * 20);
        drawSoftKeys(graphics, 0, 1);
    }

    /**
     * The confirmation text is chosen by returnScreen: 4 means leave a paused song for the cover,
     * 16 means start a new game that resets progress, and any other value means exit.
     */
    private void paintQuitConfirm(Graphics graphics)
    {
        graphics.setColor(239, 229, 213);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if(returnScreen == 4)
        {
            drawOutlinedText(graphics, "\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 16, 40, 0xffffff, 0xc12828);
        } else
        if(returnScreen == 16)
        {
            drawOutlinedText(graphics, "\u65b0\u6e38\u620f\u4f1a\u5220\u9664\u6e38", 20, 40, 0xffffff, 0xc12828);
            drawOutlinedText(graphics, "\u620f\u8bb0\u5f55\uff0c\u786e\u8ba4\u5417\uff1f", 19, 55, 0xffffff, 0xc12828);
        } else
        {
            drawOutlinedText(graphics, "\u786e\u8ba4\u544a\u522b\u821e\u53f0\uff1f", 20, 40, 0xffffff, 0xc12828);
        }
        drawSoftKeys(graphics, 0, 1);
        frameDone = true;
    }

    /**
     * Types finalStoryLines on black, one glyph per paint. When no entries are left, it sets
     * textDone and returns before setting frameDone; run then goes back to the cover.
     */
    private void paintFinalStory(Graphics graphics)
    {
        graphics.setColor(0);
        if(!screenCleared)
        {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            screenCleared = true;
        }
        // typeNextChar returns true once the entry is done, and only then is charDelay++
        // evaluated. So the next entry starts on the 51st paint after typing ends.
        if(typeNextChar(graphics) && charDelay++ >= 50)
        {
            if(textIndex >= finalStoryLines.length)
            {
                textDone = true;
                return;
            }
            // Clears the strip from y 120 down in black, then primes the next entry. Setting
            // screenCleared to false makes the next paint black out the whole screen.
            graphics.fillRect(0, textTopOffset + textTop, screenWidth, screenHeight - textTopOffset - textTop);
            setText(textStartX, textStartY, finalStoryLines[textIndex], charsPerLine);
            textIndex++;
            screenCleared = false;
        }
        frameDone = true;
    }

    /**
     * Draws one intro dialogue line, one glyph per paint. The first paint of a line draws the
     * backdrop, darkens the lower part and names the speaker. Each later paint adds one glyph at
     * (penX, penY + lineRow * 15) on top of what earlier paints left. Ten glyphs fit in a row at
     * 12 px steps from x 3, so glyph 10 starts row 1. When the line is done, lineFinished is set
     * and the next-page arrow bobs with menuAnim.
     */
    private void paintIntroDialogue(Graphics graphics, DirectGraphics direct)
    {
        if(!textStarted)
        {
            textStarted = true;
            drawBackgroundPixels(direct, graphics);
            fillOverlay(direct);
            if(introSpeakers[chapter - 1][lineIndex] == 0)
            {
                drawOutlinedText(graphics, "\u75af\u514b\uff1a", textX, textY, 0, 0xffffff);
            } else
            {
                drawOutlinedText(graphics, characterNames[introSpeakers[chapter - 1][lineIndex] - 1], textX, textY, 0, 0xffffff);
            }
        } else
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if(charIndex < introDialogue[chapter - 1][lineIndex].length())
        {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            drawOutlinedText(graphics, introDialogue[chapter - 1][lineIndex].substring(charIndex, charIndex + 1), penX, penY + lineRow * 15, 0xffffff, 0);
            charIndex++;
            if(charIndex % 10 == 0)
            {
                lineRow++;
                penX = 3;
            } else
            {
                penX += 12;
            }
            // Holds the arrow offset at 0 while typing, so bobbing starts from the top once the
            // line is complete.
            menuAnim = 0;
        } else
        {
            lineFinished = true;
            // Loaded on first use and kept until releaseNextArrow. A failed load just leaves the
            // arrow out.
            if(nextArrow == null)
            {
                try
                {
                    nextArrow = Image.createImage("/res/nextPage.png");
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            if(nextArrow != null)
            {
                graphics.drawImage(nextArrow, 116, 116 + menuAnim, 0);
            }
        }
        frameDone = true;
    }

    /**
     * Draws the kit at y 53 and one pad per lane at x 13, 43 and 73, y 79. During a hit, the pad
     * in lane firePosition is replaced by the lit sprite, placed 14 px further left at x -1, 29 or
     * 59.
     */
    private void drawDrums()
    {
        directGraphics.drawPixels(drumSprites[0], true, 0, drumWidth, 0, 53, drumWidth, drumHeight, 0, 4444);
        if(!drumHit)
        {
            directGraphics.drawPixels(drumSprites[1], true, 0, hitDrumWidth, 13, 79, hitDrumWidth, hitDrumHeight, 0, 4444);
            directGraphics.drawPixels(drumSprites[1], true, 0, hitDrumWidth, 43, 79, hitDrumWidth, hitDrumHeight, 0, 4444);
            directGraphics.drawPixels(drumSprites[1], true, 0, hitDrumWidth, 73, 79, hitDrumWidth, hitDrumHeight, 0, 4444);
        } else
        if(firePosition == 0)
        {
            directGraphics.drawPixels(fireSprite, true, 0, fireWidth, -1, 79, fireWidth, fireHeight, 0, 4444);
            directGraphics.drawPixels(drumSprites[1], true, 0, hitDrumWidth, 43, 79, hitDrumWidth, hitDrumHeight, 0, 4444);
            directGraphics.drawPixels(drumSprites[1], true, 0, hitDrumWidth, 73, 79, hitDrumWidth, hitDrumHeight, 0, 4444);
        } else
        if(firePosition == 1)
        {
            directGraphics.drawPixels(drumSprites[1], true, 0, hitDrumWidth, 13, 79, hitDrumWidth, hitDrumHeight, 0, 4444);
            directGraphics.drawPixels(fireSprite, true, 0, fireWidth, 29, 79, fireWidth, fireHeight, 0, 4444);
            directGraphics.drawPixels(drumSprites[1], true, 0, hitDrumWidth, 73, 79, hitDrumWidth, hitDrumHeight, 0, 4444);
        } else
        {
            directGraphics.drawPixels(drumSprites[1], true, 0, hitDrumWidth, 13, 79, hitDrumWidth, hitDrumHeight, 0, 4444);
            directGraphics.drawPixels(drumSprites[1], true, 0, hitDrumWidth, 43, 79, hitDrumWidth, hitDrumHeight, 0, 4444);
            directGraphics.drawPixels(fireSprite, true, 0, fireWidth, 59, 79, fireWidth, fireHeight, 0, 4444);
        }
    }

    /**
     * Darkens the screen from y 82 down with black at alpha 0xaa, behind the dialogue text.
     */
    private static void fillOverlay(DirectGraphics direct)
    {
        direct.fillPolygon(new int[] {
            0, screenWidth, screenWidth, 0
        }, 0, new int[] {
            82, 82, screenHeight, screenHeight
        }, 0, 4, 0xaa000000);
    }

    /**
     * During a hit, draws the flash for lane firePosition at the top edge, at x 15, 44 or 74, then
     * resets the clip.
     */
    private void drawFlash(Graphics graphics)
    {
        if(drumHit)
        {
            if(firePosition == 0)
            {
                directGraphics.drawPixels(flashSprites[0], true, 0, flashWidth, 15, 0, flashWidth, flashHeight, 0, 4444);
            } else
            if(firePosition == 1)
            {
                directGraphics.drawPixels(flashSprites[1], true, 0, flashWidth, 44, 0, flashWidth, flashHeight, 0, 4444);
            } else
            {
                directGraphics.drawPixels(flashSprites[2], true, 0, flashWidth, 74, 0, flashWidth, flashHeight, 0, 4444);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Same layout as paintCredits, but 5 px higher: panelY starts at -6, the arrows sit at y 104
     * and 112, and the rows run from y 24 in 17 px steps.
     */
    private void paintHelp(Graphics graphics)
    {
        int panelX = (screenWidth - 110) / 2 + 11;
        int panelY = (screenHeight - 110) / 2 - 15;
        drawBackground(graphics);
        helpCount = (byte)helpText.length;
        if(helpScroll > 0)
        {
            drawArrow(graphics, panelX + 55 - 13, panelY + 110, 0);
        }
        if(helpScroll + 5 < helpCount)
        {
            drawArrow(graphics, panelX + 55 - 13, panelY + 110 + 8, 1);
        }
        panelY += 7;
        for(int row = 0; row < 5; row++)
        {
            drawOutlinedText(graphics, helpText[row + helpScroll], panelX, panelY + 23, 0xffffff, 0x9d47ce);
            panelY += 17;
        }

        drawSoftKeys(graphics, 2, 1);
        frameDone = true;
    }

    /**
     * Types the chapter's storyTexts entries over the game backdrop, one glyph per paint. The
     * backdrop is drawn once for the screen and again before each later entry, erasing the
     * previous text. Each entry stays up for 81 paints after it is typed.
     */
    private void paintNarration(Graphics graphics, DirectGraphics direct)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if(!screenCleared)
        {
            drawBackgroundPixels(direct, graphics);
            screenCleared = true;
        }
        if(typeNextChar(graphics) && charDelay++ >= 80)
        {
            if(textIndex >= storyTexts[chapter - 1].length)
            {
                textDone = true;
                return;
            }
            drawBackgroundPixels(direct, graphics);
            setText(textStartX, textStartY, storyTexts[chapter - 1][textIndex], charsPerLine);
            textIndex++;
        }
        frameDone = true;
    }

    /**
     * Shows a wait message and sets frameDone. run's loading branch waits for frameDone, so it
     * runs only after this message has been painted.
     */
    private void paintLoading(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawOutlinedText(graphics, "\u8bf7\u7a0d\u7b49\u2026\u2026", 40, 60, 0x0e19f7, 0xf7f40e);
        frameDone = true;
    }

    /**
     * Shows each logo for logoDurations[logoIndex] + 1 paints, or until a key skips it. After the
     * last logo it drops the images and sets screen to 11 directly, not through setScreen.
     * returnScreen is then still -1, so the loading screen takes its default branch: it loads the
     * ball sprite and saved progress, then opens the cover.
     */
    private void paintLogos(Graphics graphics)
    {
        if(logoIndex >= logoImages.length)
        {
            logoImages = null;
            screen = 11;
        } else
        {
            // The logo is centred; the first is drawn on white, and the second near the top on
            // black with two text lines under it.
            int x = (screenWidth - logoImages[logoIndex].getWidth()) / 2;
            int y = (screenHeight - logoImages[logoIndex].getHeight()) / 2;
            if(logoIndex == 0)
            {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(logoImages[logoIndex], x, y, 0);
            } else
            {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(logoImages[logoIndex], x, 15, 0);
                graphics.setColor(255, 255, 255);
                graphics.drawString("\u7cbe\u54c1\u6e38\u620f \u7cbe\u54c1\u53d1\u884c", 17, 85, 0);
                graphics.drawString("www.playhouse.example", 20, 105, 0);
            }
            if(logoFrame >= logoDurations[logoIndex])
            {
                logoIndex++;
                logoFrame = 0;
            } else
            {
                logoFrame++;
            }
        }
    }

    /**
     * Draws the cover art, loading it on first use. Before the first key, a prompt shows while
     * animState is even; run steps animState every 21 passes. After that, it shows the selected
     * menu row between arrows spread by menuAnim, plus an on or off mark for row 2.
     */
    private void paintCover(Graphics graphics)
    {
        if(coverImage == null)
        {
            try
            {
                coverImage = Image.createImage("/res/cover.png");
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
        if(coverImage != null)
        {
            graphics.drawImage(coverImage, 0, 0, 0);
        }
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        if(!started)
        {
            if(animState % 2 == 0)
            {
                drawOutlinedText(graphics, "\u6309\u4efb\u610f\u952e", 39, 113, 0x0e19f7, 0xf7f40e);
            }
        } else
        {
            drawOutlinedText(graphics, menuItems[menuCursor], 39, 113, 0x0e19f7, 0xf7f40e);
            if(menuCursor == 2)
            {
                if(musicSetting == 0)
                {
                    drawOutlinedText(graphics, "\u5f00", 79, 113, 0x0e19f7, 0xf7f40e);
                } else
                {
                    drawOutlinedText(graphics, "\u5173", 79, 113, 0x0e19f7, 0xf7f40e);
                }
            }
            drawArrows(graphics, 30 - menuAnim, 95 + menuAnim, 113);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        frameDone = true;
    }

    /**
     * Pause menu over the game backdrop, with rows at y 35, 49 and 63. The arrows mark row
     * menuAnim at y 34 + menuAnim * 14, and pauseOrSelect acts on that row: 0 restarts the song, 1
     * opens help, and 2 asks to return to the cover.
     */
    private void paintPauseMenu(Graphics graphics, DirectGraphics direct)
    {
        drawBackgroundPixels(direct, graphics);
        drawPanel(graphics, 8, 26);
        drawOutlinedText(graphics, "\u91cd\u65b0\u5f00\u59cb", 40, 35, 0xffffff, 0x9d47ce);
        drawOutlinedText(graphics, "\u6e38\u620f\u5e2e\u52a9", 40, 49, 0xffffff, 0x9d47ce);
        drawOutlinedText(graphics, "\u8fd4\u56de\u4e3b\u83dc\u5355", 33, 63, 0xffffff, 0x9d47ce);
        drawArrows(graphics, 18, 96, 34 + menuAnim * 14);
    }

    /**
     * Needs beatGaps loaded with at least one entry, since both the clip and the threshold are
     * computed from its length.
     */
    private void drawPowerBar(Graphics graphics)
    {
        // Draws the backdrop behind the bar during a hit.
        if(drumHit)
        {
            graphics.drawImage(powerBarImages[4], 107, 0, 0);
        }
        // the visible part of the bar grows with the share of notes hit
        graphics.setClip(108, 80 - 73 * songHits / beatGaps.length, 22, 73 * songHits / beatGaps.length);
        // With 30 notes and 15 hits, the clip is 73 * 15 / 30 = 36 px tall from y 44. Image 2
        // shows during a hit; otherwise image 0 shows below 30 * passThresholds[chapter - 1] / 10
        // hits and image 1 from there on.
        if(drumHit)
        {
            graphics.drawImage(powerBarImages[2], 107, 2, 0);
        } else
        if(songHits < beatGaps.length * passThresholds[chapter - 1] / 10)
        {
            graphics.drawImage(powerBarImages[0], 107, 2, 0);
        } else
        {
            graphics.drawImage(powerBarImages[1], 107, 2, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The frame is drawn last, with the full clip, over the bar.
        graphics.drawImage(powerBarImages[3], 107, 0, 0);
    }

    /**
     * hitFlashFrames is 1 in the blink gaps and hides the digit; animState indexes countdownDigits
     * 0 to 3.
     */
    private void drawCountdown(Graphics graphics)
    {
        if(hitFlashFrames == 0)
        {
            drawOutlinedText(graphics, countdownDigits[animState], 59, 60, 0x0e19f7, 0xf7f40e);
        }
        frameDone = true;
    }

    /**
     * Result dialogue after a story song: passDialogue when the chapter was passed, failDialogue
     * when it was failed (chapterFailed). It uses the same one-character-per-paint scheme as
     * paintIntroDialogue, with 14 px rows.
     */
    private void paintResultDialogue(Graphics graphics, DirectGraphics direct)
    {
        if(!textStarted)
        {
            textStarted = true;
            drawBackgroundPixels(direct, graphics);
            fillOverlay(direct);
            // The speaker table follows chapterFailed, matching the dialogue table chosen below.
            if(!chapterFailed)
            {
                if(passSpeakers[chapter - 1][lineIndex] == 0)
                {
                    drawOutlinedText(graphics, "\u75af\u514b\uff1a", textX, textY, 0, 0xffffff);
                } else
                {
                    drawOutlinedText(graphics, characterNames[passSpeakers[chapter - 1][lineIndex] - 1], textX, textY, 0, 0xffffff);
                }
            } else
            if(failSpeakers[chapter - 1][lineIndex] == 0)
            {
                drawOutlinedText(graphics, "\u75af\u514b\uff1a", textX, textY, 0, 0xffffff);
            } else
            {
                drawOutlinedText(graphics, characterNames[failSpeakers[chapter - 1][lineIndex] - 1], textX, textY, 0, 0xffffff);
            }
        } else
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if(!chapterFailed)
        {
            if(charIndex < passDialogue[chapter - 1][lineIndex].length())
            {
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // Rows are 14 px apart here rather than the 15 px used by the intro dialogue, so
                // glyph 10 starts 14 px below penY.
                drawOutlinedText(graphics, passDialogue[chapter - 1][lineIndex].substring(charIndex, charIndex + 1), penX, penY + lineRow * 14, 0xffffff, 0);
                charIndex++;
                if(charIndex % 10 == 0)
                {
                    lineRow++;
                    penX = 3;
                } else
                {
                    penX += 12;
                }
                menuAnim = 0;
            } else
            {
                if(nextArrow == null)
                {
                    try
                    {
                        nextArrow = Image.createImage("/res/nextPage.png");
                    }
                    catch(IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                if(nextArrow != null)
                {
                    graphics.drawImage(nextArrow, 116, 116 + menuAnim, 0);
                }
                lineFinished = true;
            }
        } else
        if(charIndex < failDialogue[chapter - 1][lineIndex].length())
        {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            drawOutlinedText(graphics, failDialogue[chapter - 1][lineIndex].substring(charIndex, charIndex + 1), penX, penY + lineRow * 14, 0xffffff, 0);
            charIndex++;
            if(charIndex % 10 == 0)
            {
                lineRow++;
                penX = 3;
            } else
            {
                penX += 12;
            }
            menuAnim = 0;
        } else
        {
            if(nextArrow == null)
            {
                try
                {
                    nextArrow = Image.createImage("/res/nextPage.png");
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            if(nextArrow != null)
            {
                graphics.drawImage(nextArrow, 116, 116 + menuAnim, 0);
            }
            lineFinished = true;
        }
        // Resets the clip after the arrow image so later drawing is not limited.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        frameDone = true;
    }

    /**
     * Types openingLines over a dimmed cover, one glyph per paint. Each entry stays up for 81
     * paints after it is typed, then the next one starts.
     */
    private void paintOpeningText(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if(!screenCleared)
        {
            // coverImage comes from the cover and continue screens, which this opening follows.
            graphics.drawImage(coverImage, 0, 0, 0);
            // Black at alpha 0xaa over the whole screen dims the cover behind the text.
            directGraphics.fillPolygon(new int[] {
                0, screenWidth, screenWidth, 0
            }, 0, new int[] {
                0, 0, screenHeight, screenHeight
            }, 0, 4, 0xaa000000);
            screenCleared = true;
        }
        if(typeNextChar(graphics) && charDelay++ >= 80)
        {
            if(textIndex >= openingLines.length)
            {
                textDone = true;
                // Only now may a key leave the opening screen; run also moves on by itself once
                // textDone is set.
                openingKeysLocked = false;
                return;
            }
            // Redraws the dimmed cover to erase the finished entry before the next one is typed.
            graphics.drawImage(coverImage, 0, 0, 0);
            directGraphics.fillPolygon(new int[] {
                0, screenWidth, screenWidth, 0
            }, 0, new int[] {
                0, 0, screenHeight, screenHeight
            }, 0, 4, 0xaa000000);
            setText(textStartX, textStartY, openingLines[textIndex], charsPerLine);
            textIndex++;
        }
        frameDone = true;
    }

    /**
     * Draws the next glyph of textCurrent and returns false, or returns true once every glyph is
     * drawn. Glyphs step 13 px, and every wrapInterval glyphs the pen returns to textOriginX and
     * drops 14 px. With wrap 8 from x 15, glyphs 0 to 7 land at x 15 to 106, and glyph 8 starts
     * the next row at 15.
     */
    private boolean typeNextChar(Graphics graphics)
    {
        if(charPos >= textLength)
        {
            return true;
        }
        String ch = textCurrent.substring(charPos, charPos + 1);
        // charPos != 0 keeps the first glyph on the first row.
        if(charPos != 0 && charPos % wrapInterval == 0)
        {
            penXCurrent = textOriginX;
            penYCurrent += 14;
        }
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawOutlinedText(graphics, ch, penXCurrent, penYCurrent, 0, 0xffffff);
        penXCurrent += 13;
        charPos++;
        return false;
    }

    /**
     * Draws the menu backdrop, reloading it first if releaseMenuImages dropped it.
     */
    private void drawBackground(Graphics graphics)
    {
        if(background == null)
        {
            try
            {
                background = Image.createImage("/res/UIBackground.png");
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
        graphics.drawImage(background, 0, 0, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Advances every active note once per run pass; misses are handled here, hits in checkHit.
     */
    private void updateNotes()
    {
        Enumeration enumeration = activeNotes.keys();
        while(enumeration.hasMoreElements()) 
        {
            Object key = enumeration.nextElement();
            Marker marker = (Marker)activeNotes.get(key);
            marker.advance();
            // A note reaching y 105 (128 - 23) is dropped unhit, and the consecutive-hit count in
            // combo starts over.
            if(marker.currentY >= screenHeight - 23)
            {
                removeNote(key);
                combo = 0;
            }
        }
    }

    /**
     * Judges the pending key against notes inside the hit zone. Keys KEY_NUM4 and -5 hit lane
     * 0, KEY_NUM5 lane 1, and KEY_NUM6 lane 2. At most one note is taken per press: lastKey is
     * cleared and the method returns on the first match, so two notes in the zone on one lane need
     * two presses. A press with no note in the zone changes nothing and is not counted as a miss.
     */
    private void checkHit()
    {
        // Any other key, such as the left soft key, leaves this method untouched so keyPressed can
        // still act on it.
        if(lastKey == KEY_NUM5 || lastKey == KEY_NUM4 || lastKey == KEY_NUM6 || lastKey == -5)
        {
            for(Enumeration enumeration = activeNotes.keys(); enumeration.hasMoreElements();)
            {
                Object key = enumeration.nextElement();
                Marker marker = (Marker)activeNotes.get(key);
                // Only notes inside isInZone's band count. A note in the wrong lane is skipped,
                // and the loop moves on to the next note.
                if(isInZone(marker))
                {
                    if(lastKey == KEY_NUM4 || lastKey == -5)
                    {
                        if(marker.position == 0)
                        {
                            lastKey = 0;
                            removeNote(key);
                            // combo counts consecutive hits and is zeroed in updateNotes when a
                            // note falls past the bottom. totalHits and songHits are never reduced
                            // here.
                            combo++;
                            totalHits++;
                            songHits++;
                            drumHit = true;
                            hitFlash = true;
                            judgeFlash = true;
                            // firePosition tells drawDrums and drawFlash which lane's pad and flash
                            // to show for this hit.
                            firePosition = 0;
                            return;
                        }
                        continue;
                    }
                    if(lastKey == KEY_NUM5)
                    {
                        if(marker.position == 1)
                        {
                            lastKey = 0;
                            removeNote(key);
                            combo++;
                            totalHits++;
                            songHits++;
                            drumHit = true;
                            hitFlash = true;
                            judgeFlash = true;
                            firePosition = 1;
                            return;
                        }
                        continue;
                    }
                    if(lastKey == KEY_NUM6 && marker.position == 2)
                    {
                        lastKey = 0;
                        removeNote(key);
                        combo++;
                        totalHits++;
                        songHits++;
                        drumHit = true;
                        hitFlash = true;
                        judgeFlash = true;
                        firePosition = 2;
                        return;
                    }
                }
            }

        }
    }

    /**
     * Delay before the tune starts, taken from ticker; it is also logged when a song starts.
     */
    private long getMusicTime()
    {
        return ticker.getRemainingTime();
    }

    /**
     * When the canvas is hidden during a running song, pauses it through the same path as the left
     * soft key, which stops the timers and the sound.
     */
    protected final void hideNotify()
    {
        super.hideNotify();
        if(screen == 4 && !paused)
        {
            pauseOrSelect();
        }
    }

    /**
     * Reads the power-bar images and the 4444 pixel sprites for the song and story screens. Each
     * file has its own try, so a missing file is logged and leaves only its own slot null. The
     * loading screen calls this before narration or a song, and releaseGameImages undoes it.
     */
    private void loadImages()
    {
        powerBarImages = new Image[5];
        drumSprites = new short[2][];
        flashSprites = new short[3][];
        for(int i = 0; i < powerBarImages.length; i++)
        {
            try
            {
                powerBarImages[i] = Image.createImage("/res/powerBar_" + i + ".png");
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

        for(int i = 0; i < drumSprites.length; i++)
        {
            try
            {
                short[][] data = readPixelSprite("/res/drum" + i + ".pxl");
                if(i == 0)
                {
                    // Entry 0 supplies the kit size, and entry 1 the idle pad size.
                    drumWidth = data[0][0];
                    drumHeight = data[0][1];
                } else
                if(i == 1)
                {
                    hitDrumWidth = data[0][0];
                    hitDrumHeight = data[0][1];
                }
                drumSprites[i] = data[1];
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

        try
        {
            short[][] data = readPixelSprite("/res/firePosition0.pxl");
            fireWidth = data[0][0];
            fireHeight = data[0][1];
            fireSprite = data[1];
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        for(int i = 0; i < flashSprites.length; i++)
        {
            try
            {
                short[][] data = readPixelSprite("/res/flash" + i + ".pxl");
                // All three flashes share one size, which the last file read sets.
                flashWidth = data[0][0];
                flashHeight = data[0][1];
                flashSprites[i] = data[1];
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

        try
        {
            short[][] data = readPixelSprite("/res/back.pxl");
            backWidth = data[0][0];
            backHeight = data[0][1];
            backPixels = data[1];
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Builds beatGaps and one Marker per beat for the current chapter. getPattern must return at
     * least three times as many lanes as getDeltaTimes returns gaps, since it is indexed over the
     * whole repeated chart.
     */
    private void loadSongNotes()
    {
        currentChart = new RhythmTable(chapter);
        long deltas[] = currentChart.getDeltaTimes();
        // the chart is played three times in a row
        beatGaps = new long[deltas.length * 3];
        int index = 0;
        for(int beat = 0; beat < beatGaps.length; beat++)
        {
            // Maps each beat to its place in the chart: with 10 gaps, beat 23 reads deltas[23 -
            // 20] = deltas[3].
            int source = beat;
            if(beat >= deltas.length && beat < deltas.length * 2)
            {
                source = beat - deltas.length;
            } else
            if(beat >= deltas.length * 2)
            {
                source = beat - deltas.length * 2;
            }
            beatGaps[beat] = deltas[source];
        }

        int lanes[] = currentChart.getPattern();
        for(int beat = 0; beat < beatGaps.length; beat++)
        {
            log("musicCadence" + beat + "= " + beatGaps[beat]);
        }

        notes = new Marker[beatGaps.length];
        for(int beat = 0; beat < beatGaps.length; beat++)
        {
            // Each beat gets its own Marker, so the three passes of the chart never share a note
            // object.
            notes[beat] = new Marker(this, lanes[beat]);
        }

    }

    /**
     * Reads the ball sprite; a failure is only logged.
     */
    private void loadBall()
    {
        try
        {
            short[][] data = readPixelSprite("/res/ball.pxl");
            ballWidth = data[0][0];
            ballHeight = data[0][1];
            ballPixels = data[1];
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            log("createImage error!!!");
        }
    }

    /**
     * Builds the Sound for the current chapter from its tune array with type 1 and sets its gain
     * to 200.
     */
    private void loadSound()
    {
        sound = null;
        switch(chapter)
        {
        case 1:
            sound = new Sound(soundData1, 1);
            break;

        case 2:
            sound = new Sound(soundData2, 1);
            break;

        case 3:
            sound = new Sound(soundData3, 1);
            break;

        case 4:
            sound = new Sound(soundData4, 1);
            break;

        case 5:
            sound = new Sound(soundData5, 1);
            break;
        }
        sound.setGain(200);
    }

    /**
     * The hit band is y 75 to 97 inclusive; updateNotes drops notes from y 105 on.
     */
    private static boolean isInZone(Marker marker)
    {
        return marker.currentY > 74 && marker.currentY < 98;
    }

    /**
     * lastKey holds the raw key code. Handlers clear it to 0 once used, so a later check in the
     * same pass does not act on it again. Codes used: KEY_NUM4 to KEY_NUM6 are '4' to '6'; -1 to -4
     * are up, down, left and right; -5 is select; -6 and -7 are the left and right soft keys. The
     * game-action values UP, LEFT, RIGHT, DOWN and FIRE are accepted alongside them as codes.
     */
    protected final void keyPressed(int keyCode)
    {
        // Stored before the switch so that helpers such as checkHit can read and clear it.
        lastKey = keyCode;
        try
        {
            switch(screen)
            {
            case 0:
                // The first nonzero key leaves the prompt. resetCounters then zeroes menuAnim,
                // which was the blink timer until now, before it becomes the arrow offset.
                if(!started)
                {
                    if(lastKey != 0)
                    {
                        lastKey = 0;
                        started = true;
                        resetCounters();
                    }
                } else
                {
                    returnScreen = 0;
                    // Down, right and 6 move to the next row, wrapping from 5 to 0; up and left
                    // move back, wrapping from 0 to 5. Clearing lastKey after a move stops the
                    // later checks from acting on the same key.
                    if(lastKey == -2 || lastKey == DOWN || lastKey == -4 || lastKey == RIGHT || lastKey == KEY_NUM6)
                    {
                        lastKey = 0;
                        if(menuCursor < 5)
                        {
                            menuCursor++;
                        } else
                        {
                            menuCursor = 0;
                        }
                    }
                    if(lastKey == -1 || lastKey == UP || lastKey == -3 || lastKey == LEFT)
                    {
                        lastKey = 0;
                        if(menuCursor > 0)
                        {
                            menuCursor--;
                        } else
                        {
                            menuCursor = 5;
                        }
                    }
                    // Select, the left soft key, fire and 5 act on the selected row.
                    if(lastKey == -6 || lastKey == -5 || lastKey == FIRE || lastKey == KEY_NUM5)
                    {
                        lastKey = 0;
                        switch(menuCursor)
                        {
                        case 0:
                            // Story mode opens the continue menu with chapter reset to 1; that
                            // menu then chooses between a new game and resuming.
                            chapter = 1;
                            setScreen(0, 16);
                            storyMode = 1;
                            break;

                        case 1:
                            // Song collection: marks songs 1 to highestChapter as playable and
                            // starts on chapter 1, which matches row 0 because setScreen zeroes
                            // frameTick.
                            storyMode = 0;
                            for(int slot = 0; slot < highestChapter; slot++)
                            {
                                songUnlocked[slot] = true;
                            }

                            chapter = 1;
                            setScreen(0, 7);
                            log("gameState=CHOOSE_LEVEL");
                            break;

                        case 2:
                            // Toggles music; the music task checks soundOn when it fires.
                            if(musicSetting == 0)
                            {
                                musicSetting = 1;
                                soundOn = false;
                            } else
                            {
                                musicSetting = 0;
                                soundOn = true;
                            }
                            break;

                        case 3:
                            setScreen(0, 1);
                            break;

                        case 4:
                            setScreen(0, 2);
                            break;

                        case 5:
                            setScreen(0, 13);
                            break;
                        }
                    }
                    // Key presses also step the arrow ping-pong, on top of run's own stepping.
                    if(menuAnimRising)
                    {
                        if(menuAnim >= 5)
                        {
                            menuAnimRising = false;
                        } else
                        {
                            menuAnim++;
                        }
                    } else
                    if(menuAnim <= 0)
                    {
                        menuAnimRising = true;
                    } else
                    {
                        menuAnim--;
                    }
                }
                break;

            case 1:
                // Up and down scroll within 0 to helpCount - 5. The right soft key returns to the
                // paused song if help was opened from it, otherwise to the cover.
                if(lastKey == UP || lastKey == -1)
                {
                    lastKey = 0;
                    if(helpScroll > 0)
                    {
                        helpScroll--;
                    }
                } else
                if(lastKey == DOWN || lastKey == -2)
                {
                    lastKey = 0;
                    if(helpScroll + 5 < helpCount)
                    {
                        helpScroll++;
                    }
                } else
                if(lastKey == -7)
                {
                    lastKey = 0;
                    helpScroll = 0;
                    if(returnScreen == 4)
                    {
                        screen = 4;
                    } else
                    {
                        screen = 0;
                    }
                    repaint();
                }
                break;

            case 2:
                // Same scrolling as help; the right soft key always returns to the cover.
                if(lastKey == UP || lastKey == -1)
                {
                    lastKey = 0;
                    if(creditsScroll > 0)
                    {
                        creditsScroll--;
                    }
                } else
                if(lastKey == DOWN || lastKey == -2)
                {
                    lastKey = 0;
                    if(creditsScroll + 5 < creditsCount)
                    {
                        creditsScroll++;
                    }
                } else
                if(lastKey == -7)
                {
                    lastKey = 0;
                    creditsScroll = 0;
                    screen = 0;
                }
                break;

            case 4:
                // While paused, the up and down keys move the row 0 to 2, and select or the left
                // soft key act on it through pauseOrSelect.
                if(paused)
                {
                    if(lastKey == -2 || lastKey == DOWN)
                    {
                        lastKey = 0;
                        if(menuAnim < 2)
                        {
                            menuAnim++;
                        } else
                        {
                            menuAnim = 0;
                        }
                        repaint();
                    } else
                    if(lastKey == -1 || lastKey == UP)
                    {
                        lastKey = 0;
                        if(menuAnim > 0)
                        {
                            menuAnim--;
                        } else
                        {
                            menuAnim = 2;
                        }
                        repaint();
                    } else
                    if(lastKey == -6 || lastKey == -5 || lastKey == FIRE || lastKey == KEY_NUM5)
                    {
                        lastKey = 0;
                        pauseOrSelect();
                        repaint();
                    }
                } else
                {
                    // Judges the key first. The left soft key is not a hit key, so it still
                    // reaches the pause check.
                    checkHit();
                    if(lastKey == -6)
                    {
                        lastKey = 0;
                        // resetCounters also zeroes the song's animation counters; pauseOrSelect
                        // then puts the pause menu's row at 0.
                        resetCounters();
                        pauseOrSelect();
                    }
                }
                break;

            case 6:
                // Advances only once the line is fully typed, on the right soft key or select.
                // Each new line resets the pen and textStarted, so the next paint redraws the
                // header.
                if(lineFinished && (lastKey == -7 || lastKey == -5))
                {
                    lastKey = 0;
                    lineFinished = false;
                    if(chapterFailed)
                    {
                        if(lineIndex < failDialogue[chapter - 1].length - 1)
                        {
                            lineIndex++;
                            charIndex = 0;
                            lineRow = 0;
                            penX = 3;
                            textStarted = false;
                        } else
                        {
                            // After the last fail line the story run ends: counts are reset, the
                            // song images freed, and the game returns to the cover.
                            lineIndex = 0;
                            charIndex = 0;
                            lineRow = 0;
                            penX = 3;
                            textStarted = false;
                            songHits = 0;
                            totalHits = 0;
                            releaseNextArrow();
                            releaseGameImages();
                            setScreen(6, 0);
                        }
                    } else
                    if(lineIndex < passDialogue[chapter - 1].length - 1)
                    {
                        lineIndex++;
                        charIndex = 0;
                        lineRow = 0;
                        penX = 3;
                        textStarted = false;
                    } else
                    {
                        // After the last pass line, the game moves to the next chapter and stores
                        // it in resumeChapter, or starts the final story after chapter 5 in story
                        // mode. highestChapter only follows in story mode: passing chapter 2 sets
                        // chapter and resumeChapter to 3 and highestChapter to at least 3.
                        lineIndex = 0;
                        charIndex = 0;
                        lineRow = 0;
                        penX = 3;
                        textStarted = false;
                        if(chapter < 5)
                        {
                            chapter++;
                            resumeChapter = chapter;
                        } else
                        if(storyMode == 1)
                        {
                            endingStarted = true;
                            startFinalStory();
                        }
                        if(highestChapter < chapter && storyMode == 1)
                        {
                            highestChapter = chapter;
                        }
                        // Without the ending, the loading screen sees returnScreen 6 and starts
                        // the next chapter's narration.
                        if(!endingStarted)
                        {
                            setScreen(6, 11);
                            songHits = 0;
                        } else
                        {
                            songHits = 0;
                            setScreen(6, 9);
                        }
                        releaseNextArrow();
                        releaseGameImages();
                    }
                }
                break;

            case 10:
                // Same advance rule as the result dialogue, with key 5 also accepted. After the
                // last line, the loading screen (returnScreen 10) loads the song and starts the
                // countdown.
                if(lineFinished && (lastKey == -7 || lastKey == -5 || lastKey == KEY_NUM5))
                {
                    lastKey = 0;
                    lineFinished = false;
                    if(lineIndex < introDialogue[chapter - 1].length - 1)
                    {
                        lineIndex++;
                        charIndex = 0;
                        lineRow = 0;
                        penX = 3;
                        textStarted = false;
                    } else
                    {
                        lineIndex = 0;
                        charIndex = 0;
                        lineRow = 0;
                        penX = 3;
                        textStarted = false;
                        releaseNextArrow();
                        setScreen(10, 11);
                    }
                }
                break;

            case 12:
                // Narration cannot be skipped; confirm keys are only swallowed.
                if(lastKey == -7 || lastKey == -5 || lastKey == KEY_NUM5)
                {
                    lastKey = 0;
                }
                break;

            case 7:
                // Select plays the chosen chapter through the loading screen (returnScreen 7); the
                // right soft key returns to the cover.
                if(lastKey == -6 || lastKey == -5 || lastKey == FIRE || lastKey == KEY_NUM5)
                {
                    lastKey = 0;
                    setScreen(7, 11);
                }
                if(lastKey == -7)
                {
                    lastKey = 0;
                    setScreen(7, 0);
                }
                // Down moves only while frameTick < highestChapter - 1, and chapter moves with it.
                // With highestChapter 3, the rows are 0 to 2 and the chapters 1 to 3.
                if(lastKey == -2 || lastKey == DOWN)
                {
                    lastKey = 0;
                    if(frameTick < highestChapter - 1)
                    {
                        frameTick++;
                        chapter++;
                    }
                }
                if(lastKey == -1 || lastKey == UP)
                {
                    lastKey = 0;
                    if(frameTick > 0)
                    {
                        frameTick--;
                        chapter--;
                    }
                }
                break;

            case 16:
                // Two rows, wrapping in both directions.
                if(lastKey == -2 || lastKey == DOWN)
                {
                    lastKey = 0;
                    log("tmp2= " + animState);
                    if(animState < 1)
                    {
                        animState++;
                    } else
                    {
                        animState = 0;
                    }
                } else
                if(lastKey == -1 || lastKey == UP)
                {
                    lastKey = 0;
                    if(animState > 0)
                    {
                        animState--;
                    } else
                    {
                        animState = 1;
                    }
                } else
                if(lastKey == -6 || lastKey == -5 || lastKey == FIRE)
                {
                    lastKey = 0;
                    // Row 0 asks for confirmation before a new game; row 1 resumes at
                    // resumeChapter.
                    if(animState == 0)
                    {
                        setScreen(16, 13);
                    } else
                    {
                        // Resuming goes through the loading screen with returnScreen 16, which
                        // loads the game images and starts the narration for chapter.
                        setScreen(16, 11);
                        chapter = resumeChapter;
                    }
                } else
                if(lastKey == -7)
                {
                    // The right soft key goes back to the cover.
                    setScreen(16, 0);
                }
                break;

            case 13:
                // Confirm acts on returnScreen: 0 exits the midlet, 4 abandons the paused song for
                // the cover, and 16 resets chapter and resumeChapter to 1 and starts the opening.
                // highestChapter is not changed here.
                if(lastKey == -6 || lastKey == -5 || lastKey == FIRE || lastKey == KEY_NUM5)
                {
                    lastKey = 0;
                    if(returnScreen == 0)
                    {
                        try
                        {
                            log("exit!!!");
                            midlet.destroyApp(true);
                        }
                        catch(MIDletStateChangeException ex)
                        {
                            ex.printStackTrace();
                        }
                    } else
                    if(returnScreen == 4)
                    {
                        releaseGameImages();
                        setScreen(13, 0);
                        totalHits = 0;
                        songHits = 0;
                        paused = false;
                    } else
                    if(returnScreen == 16)
                    {
                        chapter = 1;
                        resumeChapter = 1;
                        startOpening();
                    }
                }
                // The right soft key cancels back to the screen the confirm was opened from,
                // except that from the result dialogue it goes to the song menu.
                if(lastKey == -7)
                {
                    lastKey = 0;
                    if(returnScreen == 6)
                    {
                        screen = 7;
                    } else
                    {
                        screen = returnScreen;
                        repaint();
                    }
                }
                break;

            case 14:
                // Any key skips to the next logo.
                logoIndex++;
                logoFrame = 0;
                break;

            case 9:
                // The final story cannot be skipped; confirm keys are only swallowed.
                if(lastKey == -6 || lastKey == -5 || lastKey == FIRE || lastKey == KEY_NUM5)
                {
                    lastKey = 0;
                }
                break;

            case 15:
                // Keys are ignored until every line of the opening text has been typed.
                if((lastKey == -6 || lastKey == FIRE || lastKey == -5) && !openingKeysLocked)
                {
                    setScreen(15, 11);
                }
                break;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Clears the code on release so that nothing stale stays in lastKey between presses.
     */
    protected final void keyReleased(int keyCode)
    {
        lastKey = 0;
    }

    /**
     * Drops the arrow image and hints a collection; the next dialogue reloads the image.
     */
    private void releaseNextArrow()
    {
        nextArrow = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Drops the song-screen sprites and the power bar. loadImages must run again before the song,
     * countdown or narration screens draw.
     */
    private void releaseGameImages()
    {
        log("nullGameImg!!! " + chapter);
        backPixels = null;
        drumSprites = null;
        powerBarImages = null;
        fireSprite = null;
        flashSprites = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Drops the menu backdrop and cover art; drawBackground and paintCover reload them when
     * needed.
     */
    private void releaseMenuImages()
    {
        background = null;
        coverImage = null;
        log("null menuImg");
        System.gc();
        Thread.yield();
    }

    /**
     * Dispatches on screen. The song screen draws the backdrop, drums, lane flash and power bar,
     * then every active note on top; while paused it shows the pause menu instead. Exceptions are
     * printed, so one bad frame does not stop later paints.
     */
    protected final void paint(Graphics graphics)
    {
        try
        {
            // Obtained once and reused for later paints.
            if(directGraphics == null)
            {
                directGraphics = DirectUtils.getDirectGraphics(graphics);
            }
            switch(screen)
            {
            case 0:
                paintCover(graphics);
                break;

            case 4:
                if(!paused)
                {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawBackgroundPixels(directGraphics, graphics);
                    drawDrums();
                    drawFlash(graphics);
                    drawPowerBar(graphics);
                    Enumeration enumeration = activeNotes.keys();
                    while(enumeration.hasMoreElements()) 
                    {
                        Object key = enumeration.nextElement();
                        ((Marker)activeNotes.get(key)).draw(directGraphics);
                    }
                } else
                {
                    paintPauseMenu(graphics, directGraphics);
                }
                // Set in both branches so that run's song logic can proceed.
                frameDone = true;
                break;

            case 1:
                paintHelp(graphics);
                break;

            case 2:
                paintCredits(graphics);
                break;

            case 10:
                paintIntroDialogue(graphics, directGraphics);
                break;

            case 6:
                paintResultDialogue(graphics, directGraphics);
                break;

            case 7:
                paintSongMenu(graphics);
                break;

            case 12:
                paintNarration(graphics, directGraphics);
                break;

            case 9:
                paintFinalStory(graphics);
                break;

            case 16:
                paintContinueMenu(graphics);
                break;

            case 13:
                paintQuitConfirm(graphics);
                break;

            case 8:
                // Countdown digits drawn over the game backdrop.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawBackgroundPixels(directGraphics, graphics);
                drawCountdown(graphics);
                break;

            case 11:
                paintLoading(graphics);
                break;

            case 14:
                paintLogos(graphics);
                break;

            case 15:
                paintOpeningText(graphics);
                break;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Has two roles. While the song runs, it pauses: the timers are cancelled, the sound stopped,
     * notesFinished cleared so a later reload restarts the song, and the row reset to 0. While
     * paused, it tears down the song state and acts on row menuAnim: 0 restarts through the
     * loading screen (returnScreen 4), 1 opens help, which returns to the paused song screen, and
     * 2 opens the confirm screen.
     */
    private void pauseOrSelect()
    {
        if(paused)
        {
            sound.stop();
            musicTask = null;
            noteTask = null;
            timerRunning = false;
            activeNotes.clear();
            noteIndex = 0;
            combo = 0;
            songHits = 0;
            currentChart = null;
            // Row 0 frees both image sets. The loading screen then reloads the game images, sound
            // and notes and returns straight to the song.
            if(menuAnim == 0)
            {
                log("&&&&&&");
                releaseMenuImages();
                releaseGameImages();
                setScreen(4, 11);
                paused = false;
            } else
            if(menuAnim == 1)
            {
                setScreen(4, 1);
            } else
            {
                setScreen(4, 13);
            }
        } else
        {
            notesFinished = false;
            noteTimer.cancel();
            noteTimer = null;
            musicTimer.cancel();
            musicTimer = null;
            menuAnim = 0;
            log("pause!!!");
            try
            {
                if(sound != null)
                {
                    sound.stop();
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            paused = true;
        }
    }

    /**
     * Reads a sprite file as a big-endian short width and short height, followed by width * height
     * pixel shorts. It returns {{width, height}, pixels}; a 10 by 4 sprite takes 4 + 40 * 2 = 84
     * bytes.
     */
    private short[][] readPixelSprite(String path) throws Exception
    {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
        short width = stream.readShort();
        short height = stream.readShort();
        short sprite[][] = new short[2][];
        sprite[0] = new short[2];
        sprite[0][0] = width;
        sprite[0][1] = height;
        sprite[1] = new short[width * height];
        for(int i = 0; i < width * height; i++)
        {
            sprite[1][i] = stream.readShort();
        }

        stream.close();
        return sprite;
    }

    /**
     * Progress lives in record 2 of the "GUWANG" store as two ints, highestChapter then
     * resumeChapter; saveRecords writes the same layout in the same order. A new store gets two
     * empty records, so that id 2 exists for setRecord.
     */
    private void loadRecords()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("GUWANG", true);
            // A new store gets two empty records, ids 1 and 2, and the defaults of 1 stay.
            if(recordStore.getNumRecords() < 1)
            {
                recordStore.addRecord(null, 0, 0);
                recordStore.addRecord(null, 0, 0);
            } else
            {
                byte record[];
                // An empty record reads as null, so a store that was never saved keeps the
                // defaults.
                if((record = recordStore.getRecord(2)) != null)
                {
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                    highestChapter = stream.readInt();
                    resumeChapter = stream.readInt();
                }
            }
            recordStore.closeRecordStore();
        }
        catch(InvalidRecordIDException ex)
        {
            ex.printStackTrace();
        }
        catch(RecordStoreNotOpenException ex)
        {
            ex.printStackTrace();
        }
        catch(RecordStoreException ex)
        {
            ex.printStackTrace();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    private void removeNote(Object key)
    {
        activeNotes.remove(key);
    }

    /**
     * Frame loop: each pass advances the current screen's state, repaints and sleeps 20 ms. Many
     * branches wait for frameDone, so a new screen is drawn before run acts on it. An exception
     * that escapes ends the loop.
     */
    public final void run()
    {
        try
        {
            while(running)
            {
                switch(screen)
                {
                case 0:
                    // Before the first key, menuAnim counts passes, and every 21st pass steps
                    // animState from 0 to 10, which drives the blinking cover prompt.
                    if(!started)
                    {
                        if(menuAnim > 20)
                        {
                            if(animState < 10)
                            {
                                animState++;
                            } else
                            {
                                animState = 0;
                            }
                            menuAnim = 0;
                        } else
                        {
                            menuAnim++;
                        }
                    } else
                    if(frameDone)
                    {
                        // After the first key, menuAnim ping-pongs between 0 and 5 to spread the
                        // menu arrows.
                        if(menuAnimRising)
                        {
                            if(menuAnim >= 5)
                            {
                                menuAnimRising = false;
                            } else
                            {
                                menuAnim++;
                            }
                        } else
                        if(menuAnim <= 0)
                        {
                            menuAnimRising = true;
                        } else
                        {
                            menuAnim--;
                        }
                    }
                    break;

                case 4:
                    // Song screen: once per song the timers are made and scheduled; after that,
                    // every pass updates the animations and the notes.
                    if(frameDone && !paused)
                    {
                        // The loading screen clears timersStarted before each song, so this block
                        // runs once per song.
                        if(!timersStarted)
                        {
                            timersStarted = true;
                            musicTimer = new Timer();
                            // Plays the tune with sound.play(3), but only while music is on.
                            musicTask = new TimerTask() {

                                public final void run()
                                {
                                    if(sound != null)
                                    {
                                        try
                                        {
                                            if(soundOn)
                                            {
                                                sound.play(3);
                                                System.out.println("music start!!!");
                                            }
                                        }
                                        catch(Exception ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            };
                            noteTimer = new Timer();
                            noteTask = new TimerTask() {

                                long elapsed = 0L;

                                private long currentBeatGap()
                                {
                                    long beat = 0L;
                                    try
                                    {
                                        // An index outside beatGaps is logged and counted as a
                                        // zero gap.
                                        beat = beatGaps[noteIndex];
                                    }
                                    catch(Exception exception)
                                    {
                                        exception.printStackTrace();
                                        log("eeee= " + exception);
                                    }
                                    return beat;
                                }

                                // Runs on the note timer's thread. Each pass publishes
                                // notes[noteIndex] to activeNotes and then sleeps until the next
                                // beat. beatGaps holds the gaps between beats, not absolute
                                // times, so nextBeatTime adds them up into an absolute wall-clock
                                // target.
                                public final void run()
                                {
                                    while(timerRunning)
                                    {
                                        if(!paused)
                                        {
                                            try
                                            {
                                                elapsed = 0L;
                                                // The note is published before the end check, so the
                                                // last note is shown as well.
                                                activeNotes.put("" + noteIndex, notes[noteIndex]);
                                                if(noteIndex >= notes.length - 1)
                                                {
                                                    log("0000000");
                                                    endTime = System.currentTimeMillis();
                                                    notesFinished = true;
                                                    return;
                                                }
                                                // How late this beat is, measured against the time
                                                // it was due.
                                                elapsed = System.currentTimeMillis() - nextBeatTime;
                                                noteIndex++;
                                                nextBeatTime += currentBeatGap();
                                                // skip beats whose time has already passed
                                                while(currentBeatGap() - elapsed < 0L)
                                                {
                                                    log("@@@@@@ " + noteIndex + "  " + (currentBeatGap() - elapsed));
                                                    elapsed = System.currentTimeMillis() - nextBeatTime;
                                                    if(noteIndex >= notes.length - 1)
                                                    {
                                                        endTime = System.currentTimeMillis();
                                                        notesFinished = true;
                                                        return;
                                                    }
                                                    noteIndex++;
                                                    nextBeatTime += currentBeatGap();
                                                }
                                                // Sleeps for the next gap minus the lateness, so the
                                                // lateness does not add up: a 500 ms gap with 30 ms
                                                // of lateness gives a 470 ms sleep.
                                                Thread.sleep(currentBeatGap() - elapsed);
                                            }
                                            catch(InterruptedException ex)
                                            {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            };
                            timerRunning = true;
                            log("music start time= " + getMusicTime());
                            try
                            {
                                // The music starts after the delay reported by ticker, on its own
                                // timer. The note timer's first run waits beatGaps[noteIndex],
                                // and nextBeatTime is set to that same moment, so the first
                                // lateness is measured from zero.
                                musicTimer.schedule(musicTask, getMusicTime());
                                startMillis = System.currentTimeMillis();
                                nextBeatTime = startMillis + beatGaps[noteIndex];
                                noteTimer.schedule(noteTask, beatGaps[noteIndex]);
                            }
                            catch(Exception exception)
                            {
                                exception.printStackTrace();
                                log("e= " + exception);
                            }
                        }
                        // Per-pass updates: animation counters, note movement and misses, then the
                        // flash and hit timers.
                        updateDrumSwing();
                        updateNotes();
                        updateHitFlash();
                        updateJudgeFlash();
                        updateDrumHit();
                        // Judges the song 9.5 s after the last note was published, which leaves
                        // time for that note to fall.
                        if(notesFinished && System.currentTimeMillis() - endTime > 9500L)
                        {
                            activeNotes.clear();
                            noteTimer.cancel();
                            musicTimer.cancel();
                            if(storyMode == 1)
                            {
                                // Uses the same pass threshold that drawPowerBar shows. Story
                                // songs go through the loading screen with returnScreen 4 to reach
                                // the result dialogue.
                                if(songHits >= beatGaps.length * passThresholds[chapter - 1] / 10)
                                {
                                    sound.stop();
                                    setScreen(4, 11);
                                    timersStarted = false;
                                    timerRunning = false;
                                    musicTimer = null;
                                    musicTask = null;
                                    noteTimer = null;
                                    noteTask = null;
                                    noteIndex = 0;
                                    combo = 0;
                                    currentChart = null;
                                    // chapterFailed picks the result dialogue: false reads
                                    // passDialogue and passSpeakers, true reads failDialogue and
                                    // failSpeakers. notesFinished stays true in both story
                                    // branches. The loading screen reads it to go to the result
                                    // dialogue instead of reloading the song.
                                    chapterFailed = false;
                                } else
                                {
                                    // On a fail, chapterFailed is set; the loading screen still
                                    // sees notesFinished and opens the result dialogue with
                                    // failDialogue.
                                    sound.stop();
                                    setScreen(4, 11);
                                    noteIndex = 0;
                                    timersStarted = false;
                                    chapterFailed = true;
                                }
                            } else
                            {
                                // Song collection: returns to the song menu, where row 0 matches
                                // chapter 1 after setScreen zeroes frameTick.
                                sound.stop();
                                setScreen(4, 7);
                                releaseGameImages();
                                chapter = 1;
                                songHits = 0;
                                timersStarted = false;
                                timerRunning = false;
                                musicTimer = null;
                                musicTask = null;
                                noteTimer = null;
                                noteTask = null;
                                noteIndex = 0;
                                combo = 0;
                                currentChart = null;
                            }
                        }
                    }
                    break;

                case 6:
                    // Ping-pongs menuAnim between 0 and 5 for the next-page arrow; the painter
                    // holds it at 0 while typing.
                    if(frameDone)
                    {
                        if(menuAnimRising)
                        {
                            if(menuAnim >= 5)
                            {
                                menuAnimRising = false;
                            } else
                            {
                                menuAnim++;
                            }
                        } else
                        if(menuAnim <= 0)
                        {
                            menuAnimRising = true;
                        } else
                        {
                            menuAnim--;
                        }
                    }
                    break;

                // Countdown of 55 ticks. The countdownDigits index goes 0, 1, 2, 3, switching at
                // ticks 15, 30 and 50. hitFlashFrames 1 hides the digit during ticks 10-14, 25-29
                // and 40-49, leaving gaps between digits.
                case 8:
                    if(frameDone)
                    {
                        if(menuAnim < 55)
                        {
                            menuAnim++;
                            if(menuAnim >= 10 && menuAnim < 15)
                            {
                                hitFlashFrames = 1;
                            } else
                            if(menuAnim >= 15 && menuAnim < 25)
                            {
                                animState = 1;
                                hitFlashFrames = 0;
                            } else
                            if(menuAnim >= 25 && menuAnim < 30)
                            {
                                hitFlashFrames = 1;
                            } else
                            if(menuAnim >= 30 && menuAnim < 40)
                            {
                                animState = 2;
                                hitFlashFrames = 0;
                            } else
                            if(menuAnim >= 40 && menuAnim < 50)
                            {
                                hitFlashFrames = 1;
                            } else
                            if(menuAnim >= 50 && menuAnim < 55)
                            {
                                animState = 3;
                                hitFlashFrames = 0;
                            }
                        } else
                        {
                            // After tick 55 the song starts, with returnScreen 8.
                            setScreen(8, 4);
                            notesFinished = false;
                        }
                    }
                    break;

                case 9:
                    // When the final story has been typed, returns to the cover.
                    if(frameDone && textDone)
                    {
                        setScreen(9, 0);
                        endingStarted = false;
                    }
                    break;

                case 10:
                    // Same arrow ping-pong as for the result dialogue.
                    if(frameDone)
                    {
                        if(menuAnimRising)
                        {
                            if(menuAnim >= 5)
                            {
                                menuAnimRising = false;
                            } else
                            {
                                menuAnim++;
                            }
                        } else
                        if(menuAnim <= 0)
                        {
                            menuAnimRising = true;
                        } else
                        {
                            menuAnim--;
                        }
                    }
                    break;

                case 11:
                    // Loading runs only after the wait message has been painted, and then does the
                    // work chosen by returnScreen. 16 or 15 start a chapter's narration; 7 and 10
                    // load the sound and notes for the countdown; 6 starts the next narration; 4
                    // either shows the result dialogue or restarts the song. Any other value, such
                    // as -1 after the logos, loads the ball sprite and saved progress and opens
                    // the cover.
                    if(frameDone)
                    {
                        if(returnScreen == 16 || returnScreen == 15)
                        {
                            releaseMenuImages();
                            loadImages();
                            startChapterStory();
                            setScreen(11, 12);
                        } else
                        if(returnScreen == 7)
                        {
                            // Frees the menu images before the game images load.
                            releaseMenuImages();
                            timersStarted = false;
                            loadImages();
                            loadSound();
                            loadSongNotes();
                            setScreen(11, 8);
                        } else
                        if(returnScreen == 10)
                        {
                            // The game images are still loaded from the narration, so only the
                            // sound and notes are needed.
                            timersStarted = false;
                            loadSound();
                            loadSongNotes();
                            setScreen(11, 8);
                        } else
                        if(returnScreen == 6)
                        {
                            loadImages();
                            songHits = 0;
                            startChapterStory();
                            setScreen(11, 12);
                            endTime = System.currentTimeMillis();
                        } else
                        if(returnScreen == 4)
                        {
                            // notesFinished true means the song ended, so the result is shown;
                            // otherwise this is a restart from the pause menu.
                            if(notesFinished)
                            {
                                notesFinished = false;
                                setScreen(11, 6);
                            } else
                            {
                                log("11111");
                                timersStarted = false;
                                loadImages();
                                log("22222");
                                loadSound();
                                log("33333");
                                loadSongNotes();
                                resetCounters();
                                songHits = 0;
                                // Goes straight to the song without the countdown, keeping
                                // returnScreen 4 and the frameDone set by the loading paint.
                                screen = 4;
                                repaint();
                            }
                        } else
                        {
                            loadBall();
                            loadRecords();
                            setScreen(11, 0);
                        }
                    }
                    break;

                case 12:
                    // Narration done: the intro dialogue follows.
                    if(frameDone && textDone)
                    {
                        setScreen(12, 10);
                    }
                    break;

                case 15:
                    // Opening typed: the loading screen (returnScreen 15) starts the chapter
                    // narration.
                    if(frameDone && textDone)
                    {
                        setScreen(15, 11);
                    }
                    break;
                }
                // while a dialogue line waits for a key, only the bottom strip with the arrow is redrawn
                if((screen == 10 || screen == 6) && lineFinished)
                {
                    repaint(0, screenHeight - 20, screenWidth, 20);
                } else
                {
                    repaint();
                }
                try
                {
                    // Caps the loop at about 50 passes a second, fewer when a pass takes time.
                    Thread.sleep(20L);
                }
                catch(InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Writes highestChapter and then resumeChapter as two big-endian ints, 8 bytes, into record 2.
     * Record 2 must already exist, which loadRecords ensures for a new store. Errors are only
     * printed.
     */
    public final void saveRecords()
    {
        System.out.println("saveRMS!!!");
        try
        {
            recordStore = RecordStore.openRecordStore("GUWANG", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(stream);
            dataOut.writeInt(highestChapter);
            dataOut.writeInt(resumeChapter);
            dataOut.close();
            byte bytes[] = stream.toByteArray();
            recordStore.setRecord(2, bytes, 0, bytes.length);
            stream.close();
            recordStore.closeRecordStore();
        }
        catch(RecordStoreFullException ex)
        {
            ex.printStackTrace();
        }
        catch(InvalidRecordIDException ex)
        {
            ex.printStackTrace();
        }
        catch(RecordStoreNotOpenException ex)
        {
            ex.printStackTrace();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        catch(RecordStoreException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Every screen change made through here leaves returnScreen naming the screen that was left,
     * clears frameDone and resets the shared counters. For example, setScreen(7, 11) makes the
     * loading screen load the selected song.
     */
    private void setScreen(int returnTo, int newScreen)
    {
        returnScreen = returnTo;
        screen = newScreen;
        frameDone = false;
        resetCounters();
    }

    protected final void showNotify()
    {
        super.showNotify();
    }

    /**
     * Prints the message to standard output.
     */
    public static void log(String message)
    {
        System.out.println(message);
    }

    /**
     * Types finalStoryLines on screen 9 after chapter 5 is passed.
     */
    private void startFinalStory()
    {
        textDone = false;
        textIndex = 0;
        charDelay = 0;
        textTopOffset = 20;
        screenCleared = false;
        // Primes entry 0; paintFinalStory types it and then the remaining entries.
        setText(textStartX, textStartY, finalStoryLines[textIndex], charsPerLine);
        textIndex++;
    }

    /**
     * Primes the first narration entry of the current chapter; paintNarration types it and the
     * rest, then sets textDone.
     */
    private void startChapterStory()
    {
        textDone = false;
        screenCleared = false;
        textIndex = 0;
        charDelay = 0;
        textTopOffset = 20;
        setText(textStartX, textStartY, storyTexts[chapter - 1][textIndex], charsPerLine);
        textIndex++;
    }

    /**
     * Enters the opening text screen with returnScreen 16 and keys locked, then primes the first
     * line.
     */
    private void startOpening()
    {
        setScreen(16, 15);
        screenCleared = false;
        textDone = false;
        openingKeysLocked = true;
        textIndex = 0;
        charDelay = 0;
        textTopOffset = 20;
        openingLines = (new String[] {
            "\u5e74\u8f7b\u7684\u75af\u514b\u6574\u65e5\u5bf9\u7740\u5367\u5ba4\u5899\u4e0a\u7684\u5076\u50cf\u6d77\u62a5\uff0c\u82e6\u7ec3\u7740\u9f13\u6280\uff0c\u4f46\u5468\u56f4\u7684\u4eba\uff0c\u5305\u62ec\u5bb6\u4eba\u90fd\u5bf9\u88ab\u4ed6\u521d\u671f\u8e69\u811a\u7684\u9f13\u58f0\u611f\u5230\u538c\u70e6\uff0c",
            "\u6240\u4ee5\u75af\u514b\u4e0d\u987e\u5468\u56f4\u4eba\u7684\u53cd\u5bf9\uff0c\u4e0b\u5b9a\u51b3\u5fc3\uff0c\u4e00\u5b9a\u8981\u901a\u8fc7\u81ea\u5df1\u7684\u78e8\u7ec3\uff0c\u5b9e\u73b0\u81ea\u5df1\u7684\u68a6\u60f3\uff0c\u6210\u4e3a\u6447\u6eda\u660e\u661f\uff0c",
            "\u4e00\u4e2a\u4e07\u4eba\u8ffd\u6367\u7684\u9f13\u624b\u4e4b\u738b\u3002\u8981\u60f3\u8fbe\u5230\u8fd9\u4e2a\u76ee\u6807\uff0c\u75af\u514b\u6b63\u5728\u52aa\u529b\u7ec3\u4e60\u6765\u62c9\u8fd1\u81ea\u5df1\u68a6\u60f3\u4e2d\u7684\u821e\u53f0......"
        });
        setText(textStartX, textStartY, openingLines[textIndex], charsPerLine);
        textIndex++;
    }

    /**
     * Resets the typist for a new entry: the pen goes to (startX, startY), typing restarts at the
     * first character with the given wrap width, and charDelay returns to 0 so that each entry
     * gets the full pause after it is typed.
     */
    private void setText(int startX, int startY, String text, byte wrap)
    {
        charDelay = 0;
        penXCurrent = startX;
        penYCurrent = startY;
        textCurrent = text;
        charPos = 0;
        wrapInterval = wrap;
        textOriginX = startX;
        textLength = (short)text.length();
    }

}
