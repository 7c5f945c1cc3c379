/*
 * Runs a game of opening numbered cases against banker offers, plus a quiz-grid side game, all on
 * one full-screen canvas. A thread's run loop repaints and holds each frame for at least 40 ms.
 * Each paint first passes any pending keyAction to the handler for currentScreen, then advances
 * timers through updateScene, then draws through drawScreen when needsRedraw is set. Inside screen
 * 10, gameMode picks the board, prize list, banker, special-prize panel or result, and gameState
 * picks the banker phase. Nearly all state is static and shared, above all animTick, which many
 * phases and animations count with, so starting a phase usually resets it. Assets come from packed
 * files and are read as loadResources, then createFont for each block, then clearResources.
 */
package game;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import jukebox.JukeboxState;

public final class GameCanvas
extends Canvas
implements Runnable, PlayerListener {
    /**
     * The number shown after strings[210] on the main menu, taken from JukeboxState in the
     * constructor. When it is 0 and no play time has been used, starting a game sets busy2 instead
     * of opening name entry. When it is above 0, run calls JukeboxState.onTimerStart while balance
     * is still 0.
     */
    public static int selectedIndex = -1;
    /**
     * Read by drawSoftKeyLabels. paintReveal sets it back to true on every prize-list paint.
     */
    public static boolean softKeysShown = true;
    /**
     * hidden and shown are a pair flipped by showNotify and hideNotify. hidden starts true so that
     * the first showNotify goes ahead.
     */
    public boolean hidden = true;
    public boolean shown = false;
    /**
     * While true, run skips painting and the play clock but keeps looping, so the thread stays
     * alive during a pause.
     */
    public static boolean musicOff = false;
    /**
     * One-shot flag. It is set when the canvas is hidden with the reveal dialog open on the board
     * (drawStage 3, gameMode 2), and the resume row of the pause menu consumes it to reopen that
     * dialog.
     */
    public static boolean resumeInDialog = false;
    /**
     * paint clears this before drawing, so a screen keeps animating only if its drawing code sets
     * it again on every frame. Most animated painters do.
     */
    public static boolean needsRedraw = true;
    /**
     * The run loop's exit condition. Once it is set, run leaves its loop, releases fonts and
     * destroys the application, so every path that sets it ends the program.
     */
    static boolean busy2 = false;
    /**
     * run passes this to JukeboxState.onExit once and clears it. If it is still set after the
     * loop, it is handled there and the application is also paused.
     */
    static boolean exitRequested = false;
    /**
     * Start of the current frame, used by run to hold each frame for 40 ms. Resetting it after a
     * slow load restarts that wait.
     */
    long frameStartTime = 0L;
    /**
     * Timestamp of the last play-clock update, 0 before the first one. A gap of 2000 ms or more
     * since the last update resets it first, so such gaps add nothing to balance.
     */
    public static long elapsedTime = 0L;
    /**
     * Milliseconds of play counted by run while a round is on screen. Reaching timeLimit sets
     * busy2.
     */
    public static long balance = 0L;
    /**
     * Play-time budget in milliseconds. drawGame shows what is left rounded to the nearest second:
     * with balance 30400, (90000 - 30400 + 500) / 1000 gives 60.
     */
    public static long timeLimit = 90000L;
    public static boolean messageVisible = false;
    public static String message = "";
    /**
     * Pending input as an action code from keyToAction, -1 when there is none. paint passes it to
     * the current handler and then resets it, so each key is seen by at most one paint.
     */
    public static int keyAction = -1;
    /**
     * talkFrames and talkDurations are read entry for entry and must keep equal lengths. The same
     * holds for each of the pairs below.
     */
    public static final int[] talkFrames = new int[]{2, 21, 22};
    public static final int[] talkDurations = new int[]{1, 1, 10};
    public static final int[] blinkFrames = new int[]{22, 21, 2};
    public static final int[] blinkDurations = new int[]{2, 2, 2};
    public static final int[] gestureFrames = new int[]{2, 21, 22, 21, 2};
    public static final int[] gestureDurations = new int[]{4, 1, 40, 2, 10};
    /**
     * nodFrames and nodDurations both have 11 entries, the same count as palette.
     */
    public static final int[] nodFrames = new int[]{6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    public static final int[] nodDurations = new int[]{4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] lipFrames = new int[]{14, 29, 13, 29, 13, 29, 14};
    public static final int[] wobbleFrames = new int[]{12, 11, 10, 9, 7, 8};
    public static final int[] wobbleDurations = new int[]{5, 3, 2, 3, 2, 2};
    public static final int[] offerFrames = new int[]{0, 1, 2, 2, 3, 4};
    public static final int[] offerDelays = new int[]{1, 1, 2, 2, 1, 1};
    /**
     * Receives the mode being left on each setMode call. shutdownGame and the quit confirmation
     * set it to -1.
     */
    public static int previousMode = 0;
    /**
     * This copies previousMode's initial value, 0, once at class initialisation; it does not
     * follow later changes to previousMode.
     */
    public static int resumeMode = previousMode;
    /**
     * Index into strings of the current intro message. paintGameLoading starts it at 62 and
     * advanceIntro raises it one per step to 66. The value 67 marks the intro as over for
     * updateIntro and handleIntroInput.
     */
    public static int introStep = 62;
    /**
     * Mouth cycles completed for the current message. setupMessage resets it, and speech counts as
     * finished once it reaches twice visibleLines.
     */
    private static int lipCycles = 0;
    /**
     * Set in drawIntro while the talk animation bit is on. While set, it stops the plain host
     * frame from being drawn under that animation.
     */
    private boolean busy = false;
    /**
     * Frame counter for drawHostIdle, from 0 to 51.
     */
    private int hostIdleTick = 0;
    /**
     * Shared repaint flag: true asks the next painter to draw its full background, and most
     * painters clear it once they have. Some phases also use it as a one-shot marker, as the offer
     * panel and the result slide do.
     */
    static boolean backgroundDrawn = true;
    /**
     * Set when the round title slide finishes. paintCaseBoard consumes it to start track 2 once.
     */
    boolean boardMusicDue = true;
    /**
     * Last cursor position drawn by drawCursor. The starting value of -1 forces the first draw.
     */
    int drawnRow = -1;
    int drawnCol = -1;
    /**
     * Per-thousand factors that computeOffer applies to the average, one per offer, indexed by
     * offerRound. The first offer uses 75, which is 7.5 percent of the average, and the tenth uses
     * 1000, the full average.
     */
    private static final int[] offerFactors = new int[]{75, 150, 250, 400, 500, 550, 600, 700, 750, 1000};
    /**
     * Index into offerFactors. startNewGame sets it to 0 and each computeOffer call raises it by
     * one.
     */
    private int offerRound = 1;
    /**
     * Colour table. drawPage indexes it with pulseLevel - 1 to pulse the selected answer, and the
     * offer panel fills with entry 10.
     */
    public static final int[] palette = new int[]{-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360, -1367806, -3399168};
    /**
     * Level from nextPulse. Once it has been stepped it lies in 1 to 5, and it is used as
     * pulseLevel - 1 into the five-entry colour tables.
     */
    public static int pulseLevel = 0;
    /**
     * Direction of nextPulse: false while climbing to 5, true while falling to 1.
     */
    boolean pulseFalling = false;
    /**
     * Set when the player answers an offer. drawOfferPhone then plays the phone animation instead
     * of the idle ring.
     */
    boolean offerAnswered = false;
    /**
     * True once the banker message of gameState 5 has been painted. handleInput ignores keys in
     * that state until it is.
     */
    boolean bankerCallShown = false;
    /**
     * Answer to the current offer or final question: true for action 19, false for action 18.
     * drawOfferPhone and handleSwapChoice read it.
     */
    public static boolean offerRefused = true;
    public static int blinkPhase = 0;
    /**
     * phoneStep indexes offerFrames during the answer animation, and phoneStepTimer counts the
     * frames spent on the current step.
     */
    int phoneStepTimer = 0;
    int phoneStep = 0;
    /**
     * idleFrame swaps between 11 and 5 (16 - 11 and 16 - 5) every fifth call while an offer is
     * unanswered. idleTimer counts those calls.
     */
    int idleTimer = 0;
    int idleFrame = 11;
    // each bit selects one of the host animations drawn by drawAnimations
    private static int animFlags = 128;
    /**
     * Index into whichever frame table the active host animation uses. Talk, blink, gesture, nod
     * and wobble all share it, so code that switches animFlags sets it to 0.
     */
    private static int hostFrame = 0;
    /**
     * Mouth frame: 0 and 1 alternate while speaking, and 2 marks the speech as done.
     */
    private static int lipFrame = 0;
    /**
     * Calls spent on the current hostFrame. Each advancer moves on once this passes that frame's
     * duration.
     */
    private static int hostFrameTimer = 0;
    /**
     * Small per-mode counter used to delay a track start by a frame or more, as in drawIntro,
     * tickState and drawMainScreen.
     */
    private int flashTimer = 0;
    /**
     * Outcome used by paintResult: whether the final amount meets the prize comparison that
     * paintResult makes.
     */
    boolean targetReached = false;
    /**
     * Blink counter for prompts. The text shows while the counter is below 5, and the counter
     * wraps once it passes 10.
     */
    public static int promptBlink = 0;
    /**
     * Offset of the reveal dialog's case sprite and amount from their base positions.
     * clearReferences sets the x part to 12.
     */
    public static int caseOffsetX = 18;
    public static int caseOffsetY = 4;
    /**
     * Confetti colours. The loops in paintResult and drawMessage read only the first 10 of the 20
     * entries.
     */
    public static final int[] confettiColors = new int[]{-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331, -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514, -3543932};
    /**
     * X of the host sprite on the result screen. It slides in from -65 and stops at 0.
     */
    int hostSlideX = -65;
    boolean slideStarted = false;
    /**
     * Result-screen step, from 0 to 3. clearReferences resets it.
     */
    private int resultStep = 0;
    /**
     * While backBuffer is null, paintResult draws through backGraphics, which is set to the
     * current paint Graphics.
     */
    public Image backBuffer = null;
    Graphics backGraphics = null;
    /**
     * Set when the result screen opens. The first paint at resultStep 1 records the score and
     * clears it, and updateResult ignores keys until then.
     */
    boolean scorePending = false;
    /**
     * Set by hideNotify so that the next paintResult takes the Graphics it is given as
     * backGraphics.
     */
    boolean captureGraphics = false;
    /**
     * Last string produced by formatWithSeparators. formatCurrency builds the millions form from
     * it, so the amount must have been formatted just before.
     */
    public static String currentText = "";
    /**
     * Frames paintIntro waits before loading; negative values count up to 0. The quit confirmation
     * sets it to -10.
     */
    int introWait = 0;
    /** Position and size of the message box. */
    private static int boxX = 0;
    private static int boxY = 0;
    private static int boxW = 0;
    private static int boxH = 0;
    /**
     * Set by the reveal dialog when the opened prize index is below 13 (openedLow) or 13 and above
     * (openedHigh). pickRandomMessage reads both, and showCasesLeft clears both.
     */
    private boolean openedLow = false;
    private boolean openedHigh = false;
    /**
     * Last pick from the three-message and four-message pools, kept so that the next pick differs.
     */
    private int lastMessageIndex = 0;
    private int lastAnnouncementIndex = 0;
    private static String[] aboutLines;
    BitmapFont boardSprites = null;
    private BitmapFont cardPanel = null;
    private static int barFrameColor = -8355712;
    private static int barFillColor = -30929;
    /** Loading progress in percent. */
    private static int loadProgress = 0;
    /**
     * Index lists into strings for the options page (rows 8 and 9), the help choice page and the
     * keep-name question.
     */
    public static final int[] optionTextIds = new int[]{8, 9};
    public static final int[] choiceTextIds = new int[]{12, 13};
    public static final int[] nameChoiceTextIds = new int[]{41, 42};
    /**
     * Centre and half sizes of the main menu box. setScreen resets the box to a point at 120,160,
     * and drawMainMenu grows it.
     */
    private static int panelCenterX = 240;
    private static int panelCenterY = 273;
    private static int panelHalfWidth = 0;
    private static int panelHalfHeight = 0;
    /**
     * Offset of the menu arrows, stepped by 2 between 0 and 4. arrowBobReturning says whether it
     * is shrinking.
     */
    public static int arrowBobOffset = 0;
    public static boolean arrowBobReturning = false;
    /**
     * Main menu row to return to, saved when a row is chosen.
     */
    int savedMenuIndex = 0;
    /**
     * strings indexes of the eight main menu rows. selectMainMenuItem acts on the index, not on
     * the row number: 208 exits, 207 starts name entry, 4 opens options, 5 the help choice, 6 the
     * about page and 7 the text page, while 3 does nothing.
     */
    public static final int[] mainMenuTextIds = new int[]{208, 207, 2, 3, 4, 5, 6, 7};
    /**
     * Toggled by startMenuMusic so that it tries to start the menu track only on every other call.
     */
    boolean firstEntry = true;
    /**
     * Row list that the main menu and its cursor read. drawMainMenu sets it to mainMenuTextIds.
     */
    int[] menuTextIds;
    /**
     * First about line shown. drawMainMenu resets it to 0.
     */
    public static int infoScroll = 0;
    boolean scrollUp = false;
    boolean scrollDown = false;
    /**
     * Wrapped lines of the current help page and the first of them shown. Setting textLines to
     * null forces drawHelpPage to wrap again.
     */
    String[] textLines;
    int lineIndex = 0;
    /**
     * Selected side, 0 or 1, on screen 12.
     */
    int toggleChoice = 0;
    /**
     * The last 20 scores, oldest first, each in the units pushScoreHistory stores.
     */
    public static int[] scoreHistory = new int[20];
    /**
     * Keep-name answer: 0 keeps playerName, 1 enters a new one.
     */
    int nameChoice = 0;
    /**
     * True while name entry shows the keep-name question instead of the keypad entry.
     */
    boolean askKeepName = false;
    /**
     * Set once nine characters are entered. pressDigit then ignores digits until # deletes one.
     */
    boolean nameFull = false;
    /**
     * Character shown under the cursor that is not yet committed to enteredText.
     */
    char pendingChar = ' ';
    /**
     * Committed name characters. The pending character is added only when it is committed.
     */
    public static String enteredText = "";
    // letters reachable from each number key
    public static final char[][] keyLetters = new char[][]{{' '}, {'@'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
    /**
     * Multi-tap state. tapCycleLength is the number of letters on the current key, tapIndex the
     * next one to show, committedChars how many are in enteredText, and pendingKey the key action
     * being cycled, or -1.
     */
    int tapCycleLength = 0;
    int tapIndex = 0;
    int committedChars = 0;
    int pendingKey = -1;
    /**
     * Cached lock icon, loaded on first use by drawLock.
     */
    public static Image lockImage = null;
    /**
     * Final amount of the last game in pence: the own prize times 100, or the accepted offer.
     */
    private int currentScore = 0;
    /**
     * Set when an offer is accepted. The result screen, the score records and the messages all
     * branch on it.
     */
    private boolean dealTaken = false;
    /**
     * Set once a name has been confirmed. The next name entry then asks whether to keep it.
     */
    private boolean nameSaved = false;
    /**
     * Best quiz result of each of the 20 grid cells, row by row in fives. A 0 means no result yet.
     */
    private int[] levelScores = new int[20];
    /**
     * Highest and lowest final amounts, kept separately for games with and without a deal. A 0 in
     * both means none yet.
     */
    private int bestNoDealScore = 0;
    private int worstNoDealScore = 0;
    private int bestDealScore = 0;
    private int worstDealScore = 0;
    /**
     * Name used in greetings. It is "XXX" until a name is confirmed, and again after a reset.
     */
    private String playerName = "XXX";
    public static long totalWinnings = 0L;
    public static int penceCarry = 0;
    /**
     * One list per quiz level. Each entry is a question, and its value, 1 to 3, picks the question
     * pool. The number of entries is the number of questions, so level 1 has two.
     */
    public static final int[][] levelLayouts = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1}, {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
    /**
     * Quiz threshold per grid cell, compared with currentScore / 100 before a cell's result is
     * stored.
     */
    public static final int[] levelTargets = new int[]{50000, 60000, 65000, 70000, 75000, 80000, 100000, 200000, 300000, 350000, 400000, 450000, 500000, 600000, 700000, 800000, 1000000, 1250000, 1500000, 2000000};
    /**
     * Five colours each for empty and scored grid cells, indexed by pulseLevel - 1 under the
     * cursor. fillColors[0] also fills scored cells.
     */
    public static final int[] emptyColors = new int[]{-14547914, -13433773, -12647833, -11795077, -11006837};
    public static final int[] fillColors = new int[]{-15515765, -15184471, -15379523, -15180330, -14849812};
    /**
     * Positions of the four answer rows, which sit 37 pixels apart from y 141.
     */
    public static final int[] iconX = new int[]{5, 5, 5, 5};
    public static final int[] rowY = new int[]{141, 178, 215, 252};
    public static final int[] rowX = new int[]{5, 5, 5, 5};
    /**
     * Quiz phase for paintQuiz and updateQuiz: 1 grid, 2 intro, 3 level info, 4 loading, 5
     * questions, 6 end message, 7 score, 8 jump to the about page.
     */
    private static int quizState = 2;
    /**
     * Set by the first initBoard, which also fills the recent pools with -1.
     */
    boolean gridReady = false;
    /**
     * Intro text of the quiz, loaded at startup and dropped once the intro has been left.
     */
    String[] quizIntroText = new String[1];
    /**
     * Recent question rolls per pool, with counts of the filled slots. pickUniqueRandoms skips
     * these, so the last 40 rolls of a pool are not repeated.
     */
    public static final int[] recentPool1 = new int[40];
    public static final int[] recentPool2 = new int[40];
    public static final int[] recentPool3 = new int[40];
    int recentPool1Count = 0;
    int recentPool2Count = 0;
    int recentPool3Count = 0;
    /**
     * Number of leading grid rows with all five cells scored. Cells up to (completedRows + 1) * 5
     * can be chosen, so one row beyond the completed ones is open.
     */
    public static int completedRows = 0;
    /**
     * Grid cursor row and column. cellIndex is the matching 1-based cell number, used with -1 to
     * index levelScores, levelLayouts and levelTargets.
     */
    public static int gridRow = 0;
    public static int gridColumn = 0;
    public static int cellIndex = 0;
    BitmapFont quizSprites = null;
    BitmapFont quizFont = null;
    /**
     * Set when the quiz questions start. Pause, help and quit then return to the quiz screens
     * instead of the game.
     */
    boolean inQuiz = false;
    /**
     * When set, name confirmation goes to the quiz grid through initBoard instead of the game
     * loading screen, and paintIntro routes to the quiz.
     */
    boolean gameOver = false;
    /**
     * showingBanner holds the question-number banner before each question. bannerOpening is true
     * while that banner grows.
     */
    boolean showingBanner = false;
    int dropIndex = 0;
    /**
     * Delay and index for cycleIndex, which animates the grid cursor.
     */
    private int cursorFrameDelay = 0;
    private int cursorFrame = 0;
    /**
     * The debug overlay and the all-unlocked state, each turned on by typing its key-action
     * sequence on the grid. The two indexes track progress through the sequences.
     */
    boolean debugOverlay = false;
    boolean allUnlocked = false;
    int[] debugCode = new int[]{2, 2, 10, 8, 4, 12};
    int[] unlockCode = new int[]{2, 10, 8, 4, 12, 4};
    int debugCodeIndex = 0;
    int unlockCodeIndex = 0;
    /**
     * Current question, number of questions, and correct answers so far.
     */
    int questionIndex = 0;
    int questionCount = 0;
    int correctCount = 0;
    /**
     * Sprite over the chosen answer: 12 while choosing, 9 after a right answer, 8 after a wrong
     * one.
     */
    int highlightSprite = 12;
    /**
     * Per question: wrapped text, four option strings, question string id, first option id and the
     * 1-based correct option.
     */
    String[][] questionLines;
    String[][] optionTexts;
    int[] questionTextIds;
    int[] optionBases;
    int[] correctOptions;
    /**
     * Chosen answer row, from 1 to 4.
     */
    int selectedOption = 1;
    /**
     * Question string ids built from the pool rolls.
     */
    int[] questionIds;
    /**
     * True while an answer can be chosen, false during the flash after one.
     */
    boolean awaitingAnswer = true;
    boolean answeredRight = false;
    /**
     * Optional full-screen image behind the quiz. When it is null, drawPage paints the banker
     * background instead.
     */
    Image backImage = null;
    /**
     * Banner around the question number. It opens from a half height of 0, growing by 2 per frame
     * while below 13, so it stops at 14.
     */
    boolean bannerOpening = false;
    int bannerCenterY = 160;
    int bannerHalfHeight = 0;
    /**
     * Alternates between 0 and 1 to swap the answer icon between frames 10 and 11.
     */
    int selectorBlink = 0;
    /**
     * Result of the last quiz round, set by drawFlash.
     */
    boolean quizWon = false;
    /**
     * First question line shown. Actions 4 and 10 scroll it when a question has more than five
     * lines.
     */
    int questionScroll = 0;
    public static final int[] correctFlashColors = new int[]{-13409237, -12855263};
    public static final int[] wrongFlashColors = new int[]{-65536, -6153959};
    /**
     * Points at one of the two flash tables; the table is not copied.
     */
    private static int[] flashColors = new int[2];
    /**
     * Wrong answers in the current round; the second one ends it.
     */
    private static int wrongCount = 0;
    /**
     * End messages of the quiz: winText from string 1200, lossText from 1201 plus the level.
     */
    public String winText = null;
    public String lossText = null;
    /**
     * State of the open asset pack between loadResources and clearResources: its path, block
     * count, offsets, block bytes and stream.
     */
    static String packPath;
    static int blockCount;
    static int[] fileOffsets;
    static byte[][] assetBlocks;
    static InputStream assetStream;
    /**
     * Main text table, indexed by fixed numbers throughout. quizStrings holds the quiz text only
     * while a quiz level loads.
     */
    static String[] strings;
    static String[] quizStrings;
    /**
     * Per-track entries for playTrack, indexed by track number 0 to 12. A track gets a new player
     * only while its entry is 0.
     */
    public static final int[] histogram = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private Player audioPlayer = null;
    /**
     * Track now playing, -1 after stopTrack. Many callers skip playTrack when it already matches.
     */
    int currentTrack = -1;
    /**
     * Time base for the timed intro screens and for the multi-tap timeout.
     */
    public static long lastTick = 0L;
    /**
     * Frames during which keys are dropped. run lowers it by one per frame, so setLockCount(3)
     * ignores keys for the next three frames.
     */
    private static int lockCount;
    /**
     * menuTrackEnded is set when the menu track reaches its end. hideNotify turns it into
     * restartMenuTrack, which startMenuMusic requires before starting the track again.
     */
    public static boolean menuTrackEnded = false;
    private static boolean restartMenuTrack = true;
    /**
     * Top-level screen number, drawn by drawScreen and read by the input and update dispatchers.
     */
    public static int currentScreen = 0;
    /**
     * Sub-mode of screen 10. Modes 5 and 6 are the pause menu and the quit question drawn over the
     * game.
     */
    public static int gameMode = 0;
    /**
     * Music switch. playTrack does nothing while it is false.
     */
    public static boolean musicEnabled = false;
    /**
     * Lines of the current message. Many painters wrap lazily when it is null, so setting it to
     * null forces the next text to be wrapped.
     */
    public static String[] wrappedLines;
    public static String promptText = null;
    /**
     * Shared frame counter. Phase timers, animations and loading steps all count with it, so they
     * affect one another when active together, and most phase changes reset it.
     */
    public static int animTick = 0;
    /**
     * Selected row, shared by the main menu (0 to 7), options (8 and 9), pause menu (14 to 19),
     * help choice (0 and 1) and help pages (0 to 4).
     */
    public static int menuIndex = 0;
    public static Random random = new Random();
    /**
     * Window onto wrappedLines: visibleLines rows starting at firstVisibleLine. The page-turning
     * methods move firstVisibleLine by visibleLines.
     */
    public static int visibleLines = 2;
    public static int firstVisibleLine = 0;
    /**
     * Main text font, null until startup loading step 4.
     */
    public static BitmapFont font = null;
    public static String appVersion;
    /**
     * Sprite and font sets built by createFont. Each is null until its pack is loaded, and
     * releaseFonts or clearReferences drop them.
     */
    private BitmapFont screenBackground = null;
    private BitmapFont backdropSprite = null;
    private Image logoImage = null;
    private BitmapFont igmsFont = null;
    private BitmapFont messageFont = null;
    private BitmapFont bodyFont = null;
    private BitmapFont amountFont = null;
    private BitmapFont countFont = null;
    private BitmapFont hostSprites = null;
    private BitmapFont backgroundSprites = null;
    private BitmapFont bankerBackground = null;
    private BitmapFont dialogFrame = null;
    private BitmapFont boxImage = null;
    private BitmapFont boFont = null;
    private BitmapFont bannerSprites = null;
    private static BitmapFont caseSprites = null;
    private static BitmapFont activeFont = null;
    private static BitmapFont backSprites = null;
    public static BitmapFont sfFont = null;
    /**
     * Board drawing stage: 1 while the board is being set up and input is ignored, 2 while
     * choosing, 3 while the reveal dialog is open.
     */
    private int drawStage = 1;
    /**
     * titleSliding is true while the round title slides in, dialogOpen while the reveal dialog
     * runs, and bankerCallDue once a round is complete.
     */
    private static boolean titleSliding = false;
    private static boolean dialogOpen = false;
    private static boolean bankerCallDue = false;
    /**
     * Prize index of the player's own case, -1 until it is chosen. ownCaseNumber is that case's
     * 1-based number.
     */
    private static int ownCase = -1;
    private static int ownCaseNumber = -1;
    private static int roundNumber = 1;
    private static final int[] casesPerRound = new int[]{6, 5, 4, 3, 2, 1, 1, 1, 1, 1};
    /**
     * Starts at the first entry, 6. casesPerRound has 10 entries, the last five all 1.
     */
    private static int casesToOpen = casesPerRound[0];
    private static String roundTitle = null;
    private static String casesLeftText = null;
    private int roundTitleX = 0;
    private int roundTitleWidth = 0;
    private int casesLeftX = 0;
    private int casesLeftWidth = 0;
    public static final boolean[] caseOpened = new boolean[26];
    public static final boolean[] valueRevealed = new boolean[26];
    public static final int[] caseValues = new int[26];
    public static final int[] caseX = new int[26];
    public static final int[] caseY = new int[26];
    public static final int[] rowIndents = new int[]{0, 1, 0, 1, 2};
    public static final int[][] caseGrid = new int[][]{{21, 22, 23, 24, 25, 26}, {16, 17, 18, 19, 20}, {10, 11, 12, 13, 14, 15}, {5, 6, 7, 8, 9}, {1, 2, 3, 4}};
    public static final int[] prizeValues = new int[]{1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 7500, 10000, 20000, 30000, 40000, 50000, 100000, 250000, 500000, 750000, 1000000, 1500000, 2500000, 5000000};
    public static final int[] reserveSlots = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] tileKind = new int[]{0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0};
    public static final int[] lineFlags = new int[]{0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
    /**
     * Computed from caseGrid, so it must stay below it. The rows hold 6+5+6+5+4 = 26 numbers, 1 to
     * 26, which matches the 26-entry arrays above.
     */
    public static final int gridRows = caseGrid.length;
    public static int widestRowLength = 0;
    private static int widestRowWidth = 0;
    private static int curRow = 0;
    private static int colIndex = 0;
    /**
     * prevRow and prevCol copy curRow and colIndex, which must stay declared above them. Both
     * start at 0.
     */
    private static int prevRow = curRow;
    private static int prevCol = colIndex;
    private static int lastClosed = -1;
    public static int slideOffset = 0;
    private static int blinkStep = 0;
    private static int revealRowY = 0;
    private static int revealIndex = 0;
    private static int offerIntroStep = 0;
    private static int lastDigitIndex = 0;
    private static byte prizeListState = 1;
    private static byte gameState = 1;
    public static int ownCaseTextIndex = -1;
    public static int currentOffer = 0;
    public static int bestOffer = 0;
    public static boolean finalOffer = false;
    int lastShownDigit = 0;
    private int revealFrame = 2;

    public GameCanvas() {
        this.setFullScreenMode(true);
        currentScreen = 0;
        selectedIndex = JukeboxState.getState();
        lastTick = System.currentTimeMillis();
        GameCanvas.loadAppVersion();
    }

    private static boolean containsPoint(int px, int py, int x, int y, int width, int height) {
        if (px < x || px > x + width || py < y || py > y + height) {
            return false;
        }
        return true;
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (!GameCanvas.containsPoint(x1, y1, x2, y2, w2, h2) && !GameCanvas.containsPoint(x1 + w1, y1, x2, y2, w2, h2) && !GameCanvas.containsPoint(x1, y1 + h1, x2, y2, w2, h2) && !GameCanvas.containsPoint(x1 + w1, y1 + h1, x2, y2, w2, h2) && !GameCanvas.containsPoint(x2, y2, x1, y1, w1, h1) && !GameCanvas.containsPoint(x2 + w2, y2, x1, y1, w1, h1) && !GameCanvas.containsPoint(x2, y2 + h2, x1, y1, w1, h1) && !GameCanvas.containsPoint(x2 + w2, y2 + h2, x1, y1, w1, h1)) {
            return false;
        }
        return true;
    }

    private static void drawButton(Graphics graphics, String label, int x, int y, int width, int height, int fillColor, int topLeftColor, int bottomRightColor) {
        graphics.setColor(bottomRightColor);
        graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        graphics.drawLine(x, y + height - 2, x + width - 1, y + height - 2);
        graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        graphics.drawLine(x + width - 2, y, x + width - 2, y + height - 2);
        graphics.setColor(topLeftColor);
        graphics.drawLine(x, y, x + width - 1, y);
        graphics.drawLine(x, y + 1, x + width - 2, y + 1);
        graphics.drawLine(x, y, x, y + height - 1);
        graphics.drawLine(x + 1, y, x + 1, y + height - 2);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        font.drawString(graphics, label, x + (width - font.stringWidth(label) >> 1), y + (height - 14 >> 1));
    }

    private static void drawFooter(Graphics graphics, String leftLabel, String centerLabel, String rightLabel) {
        GameCanvas.drawButton(graphics, leftLabel, 2, 296, 96, 22, 344725, 4491519, 255);
        int centerX = 240 - font.stringWidth(centerLabel) >> 1;
        font.drawString(graphics, centerLabel, centerX, 296);
        GameCanvas.drawButton(graphics, rightLabel, 142, 296, 96, 22, 12853504, 16744767, 10097152);
    }

    /**
     * The arguments are indexes into strings. Nothing is drawn while softKeysShown is false. The right
     * label ends 2 pixels from the right edge.
     */
    private static void drawSoftKeyLabels(Graphics graphics, int leftId, int rightId) {
        if (!softKeysShown) {
            return;
        }
        font.drawString(graphics, strings[leftId], 2, 305);
        int rightWidth = font.stringWidth(strings[rightId]);
        font.drawString(graphics, strings[rightId], 240 - rightWidth - 2, 305);
    }

    /**
     * Each line i of the first set is shifted i pixels left, starts i higher and ends i lower. The
     * second set starts offset left of x, and each line has both ends at the same x, shifted i
     * right, and grows i at each end.
     */
    private static void drawSlantedBands(Graphics graphics, int x, int topY, int endX, int bottomY, int offset, boolean drawFirst, boolean drawSecond, int thickness) {
        if (drawFirst) {
            for (int i = 0; i < thickness; ++i) {
                graphics.drawLine(x - i, topY - i, endX - i, bottomY + i);
            }
        }
        if (drawSecond) {
            int leftX = x - offset;
            for (int i = 0; i < thickness; ++i) {
                graphics.drawLine(leftX + i, topY - i, leftX + i, bottomY + i);
            }
        }
    }

    private static void loadAppVersion() {
        appVersion = GloftDNCZ.instance.getAppProperty("MIDlet-Version");
        currentScreen = 0;
        gameMode = 0;
        busy2 = false;
        balance = 0L;
    }

    private void releaseFonts() {
        caseSprites = null;
        font = null;
        messageFont = null;
        bodyFont = null;
        amountFont = null;
        countFont = null;
        screenBackground = null;
        bankerBackground = null;
    }

    /**
     * This proceeds only while hidden is true. It then clears hidden, so a second call without
     * hideNotify in between returns at once. Clearing musicOff restarts painting and timing.
     */
    public final void showNotify() {
        if (!hidden) {
            return;
        }
        try {
            Thread.sleep(500L);
        }
        catch (Exception exception) {}
        nameChoice = 0;
        backgroundDrawn = true;
        hidden = false;
        shown = true;
        musicOff = false;
        backgroundDrawn = true;
        needsRedraw = true;
        keyAction = -1;
        GameCanvas.setLockCount(6);
        if (currentScreen == 8 || currentScreen == 7) {
            playTrack(3);
        }
    }

    /**
     * This acts fully only after showNotify has set shown, and never in gameModes 5 or 6. Setting
     * musicOff freezes painting and the play-time clock until showNotify runs.
     */
    public final void hideNotify() {
        if (drawStage == 3 && gameMode == 2) {
            resumeInDialog = true;
        }
        captureGraphics = true;
        if (shown && gameMode != 5 && gameMode != 6) {
            hidden = true;
            shown = false;
            // When track 3 was playing, restartMenuTrack records whether it had not yet ended at
            // that moment.
            if (currentTrack == 3) {
                if (!menuTrackEnded) {
                    restartMenuTrack = true;
                } else {
                    restartMenuTrack = false;
                }
            }
            stopTrack();
            musicOff = true;
            // A running round outside gameMode 3 and gameState 8 is dropped back to the menu.
            if (currentScreen == 10 && gameMode != 3 && gameState != 8) {
                openPauseMenu();
            } else if (currentScreen == 9 && quizState > 4) {
                menuIndex = 14;
                if (quizState != 8) {
                    currentScreen = 22;
                }
            }
            needsRedraw = true;
            GameCanvas.setLockCount(6);
        } else {
            needsRedraw = true;
            backgroundDrawn = true;
            if (gameMode == 5 && currentScreen != 25 && currentScreen != 24) {
                menuIndex = 15;
            }
        }
    }

    public final void run() {
        while (!busy2) {
            // play time is only counted while a game round is running
            if (!musicOff && currentScreen == 10 && gameMode != 5 && gameMode != 6 && gameMode != 3) {
                if (elapsedTime == 0L) {
                    elapsedTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - elapsedTime >= 2000L) {
                    elapsedTime = System.currentTimeMillis();
                }
                balance += System.currentTimeMillis() - elapsedTime;
                if (balance >= timeLimit) {
                    busy2 = true;
                }
                elapsedTime = System.currentTimeMillis();
                if (selectedIndex > 0 && balance == 0L) {
                    JukeboxState.onTimerStart();
                }
            }
            if (exitRequested) {
                try {
                    exitRequested = false;
                    JukeboxState.onExit();
                }
                catch (Exception exception) {}
            }
            Thread.yield();
            if (musicOff) continue;
            this.frameStartTime = System.currentTimeMillis();
            try {
                if (lockCount > 0) {
                    --lockCount;
                }
                this.repaint();
                this.serviceRepaints();
                // hold each frame for at least 40 ms
                long elapsed;
                do {
                    elapsed = System.currentTimeMillis() - this.frameStartTime;
                    Thread.yield();
                } while (elapsed >= 0L && elapsed < 40L);
                Runtime.getRuntime().freeMemory();
            }
            catch (Exception exception) {
            }
        }
        if (exitRequested) {
            try {
                exitRequested = false;
                JukeboxState.onExit();
                GloftDNCZ.instance.notifyPaused();
            }
            catch (Exception exception) {}
        }
        this.releaseFonts();
        GloftDNCZ.instance.destroyApp(true);
        GloftDNCZ.instance = null;
        GloftDNCZ.canvas = null;
    }

    public final void paint(Graphics graphics) {
        if (keyAction != -1) {
            handleSceneInput();
        }
        if (gameMode != 5) {
            updateScene();
        }
        if (needsRedraw || currentScreen == 15) {
            needsRedraw = false;
            drawScreen(graphics);
        }
        if (currentScreen == 10 && messageVisible) {
            font.drawString(graphics, message, 2, 2);
        }
        keyAction = -1;
    }


	private void drawScreen(Graphics graphics) {
		switch (currentScreen) {
		case 0:
			paintSplash(graphics);
			break;
		case 1:
			paintStartupLoading(graphics);
			break;
		case 21:
			paintIntro(graphics);
			break;
		case 18:
			paintGameLoading(graphics);
			break;
		case 10:
			drawGame(graphics);
			break;
		case 16:
			drawInfoPage(graphics);
			break;
		case 22:
			paintPauseMenu(graphics);
			break;
		case 23:
			paintQuitConfirm(graphics);
			break;
		case 17:
			drawTextPage(graphics);
			break;
		case 8:
			drawMainMenu(graphics);
			break;
		case 24:
			drawChoicePage(graphics);
			break;
		case 25:
			drawHelpPage(graphics);
			break;
		case 26:
			drawControlsPage(graphics);
			break;
		case 27:
			drawOptionsPage(graphics);
			break;
		case 28:
			drawResetPage(graphics);
			break;
		case 19:
			drawNameEntry(graphics);
			break;
		case 4:
			paintSecondLogo(graphics);
			break;
		case 5:
			paintRecap(graphics);
			break;
		case 9:
			paintQuiz(graphics);
			break;
		case 3:
			paintFirstLogo(graphics);
			break;
		case 2:
			paintWrappedText(graphics);
			break;
		case 6:
			paintSoundPrompt(graphics);
			break;
		case 7:
			paintPressKey(graphics);
			break;
		}

		startMenuMusic();
	}


	private void setScreen(int scene) {
		if (scene == 30)
			stopTrack();

		if (scene == 18 || scene == 21 || scene == 28)
			animTick = -2;
		else
			animTick = 0;
		hostFrameTimer = 0;
		int previousScene = currentScreen;
		currentScreen = scene;

		needsRedraw = true;
		backgroundDrawn = true;

		if (scene == 8) {
			loadProgress = 0;

			gameOver = false;
			inQuiz = false;
			quizState = 1;

			// Leaving for the menu releases the help-screen images and quizStrings, but only if they
			// were loaded.
			if (quizFont != null) {
				backImage = null;
				quizSprites = null;
				quizStrings = null;
				quizFont = null;
			}

			menuIndex = savedMenuIndex;
			arrowBobOffset = 4;
			arrowBobReturning = true;

			panelCenterX = 240;
			panelCenterY = 276;

			if (previousScene != 7)
				playTrack(3);
		}

		panelCenterX = 120;
		panelCenterY = 160;
		panelHalfWidth = 0;
		panelHalfHeight = 0;

		setLockCount(3);
	}


	private static void clearScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
	}


	private static Image loadImage(String path) {
		try {
			return Image.createImage(new StringBuffer().append("/DNCZ").append(path).toString());
		} catch (Exception ex) {
		}

		return null;
	}


	private void drawCenteredText(Graphics graphics, String text, int y) {
		int width = igmsFont.stringWidth(text);

		igmsFont.drawString(graphics, text, 240 - width >> 1, y);
	}


	private void drawBackground(Graphics graphics) {
		screenBackground.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
	}


	private static void setLockCount(int value) {
		lockCount = value;
	}


	// In game state 7 on board mode 4, these keys only set the input lock.
	public final void keyPressed(int keyCode) {
		if (gameState == 7 && currentScreen == 10 && gameMode == 4
				&& (keyCode == -5 || keyCode == 6 || keyCode == -4 || keyCode == 3 || keyCode == 5)) {
			setLockCount(3);
			return;
		}
		handleKey(keyCode);
	}


	private void handleKey(int keyCode) {
		if (lockCount > 0)
			return;

		keyAction = keyToAction(keyCode);
	}


	private static int keyToAction(int keyCode) {
		switch (keyCode) {
		case -7:
			return 19;
		case -6:
			return 18;
		case -5:
			return 17;
		case -4:
			return 16;
		case -3:
			return 15;
		case -2:
			return 14;
		case -1:
			return 13;
		case Canvas.KEY_POUND:
			return 12;
		case Canvas.KEY_STAR:
			return 11;
		case Canvas.KEY_NUM0:
			return 1;
		case Canvas.KEY_NUM1:
			return 2;
		case Canvas.KEY_NUM2:
			return 3;
		case Canvas.KEY_NUM3:
			return 4;
		case Canvas.KEY_NUM4:
			return 5;
		case Canvas.KEY_NUM5:
			return 6;
		case Canvas.KEY_NUM6:
			return 7;
		case Canvas.KEY_NUM7:
			return 8;
		case Canvas.KEY_NUM8:
			return 9;
		case Canvas.KEY_NUM9:
			return 10;
		default:
			return -1;
		}
	}


	private void handleSceneInput() {

		if (currentScreen == 10) {
			handleGameInput();
		} else if (currentScreen == 9) {
			updateQuiz();
		} else if (currentScreen == 22) {
			handlePauseMenuKey();
		} else if (currentScreen == 23) {
			handleQuitConfirm();
		} else if (currentScreen == 8) {
			handleMainMenuInput();
		} else if (currentScreen == 19) {
			handleNameEntryInput();
		} else if (currentScreen == 16) {
			handleInfoInput();
		} else if (currentScreen == 27) {
			handleOptionsInput();
		} else if (currentScreen == 29) {
			handleResetConfirmInput();
		} else if (currentScreen == 24) {
			handleChoiceInput();
		} else if (currentScreen == 25) {
			handleHelpInput();
		} else if (currentScreen == 26) {
			handleControlsInput();
		} else if (currentScreen == 12) {
			handleToggleInput();
		} else if (currentScreen == 7) {
			logoImage = null;
			backdropSprite = null;
			setScreen(8);
			menuIndex = 1;
			keyAction = -1;
		} else if (currentScreen == 6) {
			if (keyAction == 18) {
				musicEnabled = true;
				setScreen(7);
			} else if (keyAction == 19) {
				musicEnabled = false;
				setScreen(7);
			}
			barFrameColor = -65536;
			barFillColor = -30929;
		} else if (currentScreen == 17)
			handleTextPageInput();
	}


	private void updateScene() {
		if (currentScreen == 10) {
			updateMode();
		} else if (currentScreen == 19) {
			checkCharTimeout();
		} else if (currentScreen == 3) {
			if (animTick++ > 50) {
				logoImage = loadImage("/rai.png");
				setScreen(4);
				return;
			}
		} else if (currentScreen == 4) {
			if (animTick++ > 50) {
				setScreen(2);
				return;
			}
		} else if (currentScreen == 5) {
			if (System.currentTimeMillis() - lastTick > 5000L) {
				wrappedLines = null;
				musicEnabled = JukeboxState.enabled;
				setScreen(7);
				barFrameColor = -65536;
				barFillColor = -30929;
				lastTick = System.currentTimeMillis();
				return;
			}
		} else if (currentScreen == 2) {
			if (System.currentTimeMillis() - lastTick > 5000L) {
				wrappedLines = null;
				setScreen(5);
				lastTick = System.currentTimeMillis();
				return;
			}
		} else if (currentScreen == 0) {
			if (System.currentTimeMillis() - lastTick > 3000L)
				setScreen(1);
		}
	}


	private void drawGame(Graphics graphics) {
		switch (gameMode) {
		case 0:
			drawIntro(graphics);
			break;
		case 1:
			showGreeting();
			break;
		case 2:
			paintCaseBoard(graphics);
			break;
		case 3:
			paintReveal(graphics);
			break;
		case 9:
			paintResult(graphics);
			break;
		case 4:
			paintBanker(graphics);
			break;
		case 7:
			drawMainScreen(graphics);
			break;
		case 5:
			paintPauseMenu(graphics);
			break;
		case 6:
			paintQuitConfirm(graphics);
			break;
		}

		messageVisible = true;
		message = new StringBuffer().append(strings[209]).append((timeLimit - balance + 500L) / 1000L).toString();

		switch (gameMode) {
		case 0:
			break;
		case 2:
			break;
		case 4:
			break;
		case 7:
			break;
		default:
			messageVisible = false;
			break;
		}
	}


	/**
	 * previousMode receives the mode being left. resumeMode keeps the last mode other than 5.
	 * Every mode change re-arms the input lock and clears the pending key.
	 */
	private void setMode(int mode) {
		if (mode != 5) {
			resumeMode = mode;
		}
		if (mode == 0) {
			flashTimer = 0;
		}
		setLockCount(3);

		hostFrameTimer = 0;
		backgroundDrawn = true;
		needsRedraw = true;
		keyAction = -1;

		previousMode = gameMode;
		gameMode = mode;

		if (musicEnabled && gameMode == 5) {
			stopTrack();
		}
	}


	private void openPauseMenu() {
		menuIndex = 14;
		needsRedraw = true;
		setMode(5);
	}


	private void updateMode() {
		if (gameMode == 4) {
			tickState();
		} else if (gameMode == 3) {
			updateReveal();
		} else if (gameMode == 0) {
			updateIntro();
		} else if (gameMode == 7) {
			updatePanel();
		}
	}


	private void handleGameInput() {
		if (gameMode == 2) {
			handleBoardKey();
		} else if (gameMode == 4) {
			handleInput();
		} else if (gameMode == 3) {
			handleRevealKey();
		} else if (gameMode == 5) {
			handlePauseMenuKey();
		} else if (gameMode == 6) {
			handleQuitConfirm();
		} else if (gameMode == 9) {
			if (!scorePending)
				updateResult();
		} else {
			if (gameMode == 0) {
				handleIntroInput();
				return;
			}
			if (gameMode == 7) {
				handleOverlayInput();
			}
		}
	}


	private void drawIntro(Graphics graphics) {
		drawIntroBackground(graphics);

		if ((introStep == 63 && lipCycles >= 2 * visibleLines)
				|| (introStep > 63 && introStep < 67)) {

			busy = false;

			// The last entry of talkFrames is the frame drawn in this state.
			hostSprites.drawFrame(graphics, talkFrames[talkFrames.length - 1], 108, 160, 0, 0, 0);
		} else if (!busy) {
			hostSprites.drawFrame(graphics, 0, 108, 160, 0, 0, 0);
		}

		drawSoftKeyLabels(graphics, 38, 37);

		if (wrappedLines != null) {
			paintBox(graphics, boxX, boxY, boxW, boxH);
		}

		if ((animFlags & 2) != 0) {
			busy = true;
		}

		drawAnimations(graphics);
		drawHostIdle(graphics);

		if (currentTrack != 1) {
			if (flashTimer++ == 1) {
				playTrack(1);
			}

		}
	}


	private void drawOtherMode(Graphics graphics) {
		if (gameMode == 0) {
			drawIntroBackground(graphics);
		} else {
			paintBankerBackground(graphics);
		}
	}


	private void drawIntroBackground(Graphics graphics) {
		clearScreen(graphics);
		backgroundSprites.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
	}


	private void drawHostIdle(Graphics graphics) {

		// Frame 1 of the animation is shown once every 52 frames, and frame 0 on the two frames just
		// before it.
		if (hostIdleTick++ > 50) {
			hostIdleTick = 0;
			hostSprites.drawAnimFrame(graphics, 15, 1, 108, 160, 0, 0, 0);
		} else if (hostIdleTick >= 50) {
			hostSprites.drawAnimFrame(graphics, 15, 0, 108, 160, 0, 0, 0);
		}

		needsRedraw = true;
	}


	/**
	 * Intro steps go up one per call until 66. At 66 one of the messages 66-69 is chosen at
	 * random, and 67 ends the sequence and moves to mode 1.
	 */
	private void advanceIntro() {
		animTick = 0;
		if (introStep < 66) {
			introStep++;
			wrappedLines = null;
			if (introStep == 66) {
				setupMessage(66 + Math.abs(random.nextInt()) % 4, "", 206, -1);
			} else if (introStep == 65) {
				setupMessage(65, "", 206, -1);
			} else {
				setupMessage(introStep, "", 206, -1);
			}
		} else {
			igmsFont.stringWidth(playerName);
			introStep = 67;
			nameFull = false;

			setMode(1);
			animTick = 0;
		}
		needsRedraw = true;
	}


	private void startNewGame() {
		flashTimer = 0;
		gameState = 1;
		bestOffer = 0;
		dealTaken = false;
		roundNumber = 1;
		casesToOpen = casesPerRound[0];

		curRow = 0;
		colIndex = 0;
		animTick = 0;
		lastShownDigit = 0;
		revealIndex = 0;
		offerIntroStep = 0;
		offerRound = 0;
		ownCase = -1;
		setMode(2);
		pickRandomCase();
		visibleLines = 2;
		firstVisibleLine = 0;
		wrappedLines = null;
		wrappedLines = messageFont.wrapText(strings[74], 214);

		backgroundSprites = null;
		drawStage = 1;
		if (gameMode == 2) {
			playTrack(2);
		}
		keyAction = -1;
		needsRedraw = true;
	}


	/**
	 * While introStep is below 67, the entry messages advance on their own every 28 frames.
	 * After that, the same delay starts a new game.
	 */
	private void updateIntro() {
		if (introStep < 67) {
			if (animTick++ > 27) {
				advanceIntro();
				animTick = 0;
			}
			return;
		}

		if (animTick++ > 27) {
			animTick = 0;
			startNewGame();
		}
	}


	private void handleIntroInput() {
		if (introStep < 67) {
			if (keyAction == 18) {
				openPauseMenu();
			} else if (keyAction == 17 || keyAction == 6) {
				advanceIntro();
			} else if (keyAction == 19) {
				introStep = 67;
				igmsFont.stringWidth(playerName);
				setMode(1);
			}

			return;
		}

		if (keyAction == 19 || keyAction == 17 || keyAction == 6) {
			startNewGame();
		} else if (keyAction == 18) {
			openPauseMenu();
		}
	}


	private void showGreeting() {
		try {
			String template = strings[70 + Math.abs(random.nextInt()) % 4];
			setupMessage(-1, replaceAll(template, "%S", playerName), 206, -1);
			backdropSprite = null;
			logoImage = null;

			hostSprites.visible = false;

			System.gc();

			setMode(0);

			animTick = 0;
		} catch (Exception e) {
			logoImage = null;

			System.gc();

			setMode(0);
		}

		needsRedraw = true;
	}


	private static String replaceAll(String str, String from, String to) {
		int toLength;
		int fromLength;
		int i;
		int fp;
		fromLength = from.length();
		toLength = to.length();
		i = 0;

		String tmp = str;

		while ((fp = tmp.indexOf(from, i)) >= 0) {
			tmp = new StringBuffer().append(tmp.substring(0, fp)).append(to).append(tmp.substring(fp + fromLength)).toString();
			i = fp + toLength;
		}

		return tmp;
	}


	// Sets up the board: widest row, shuffled amounts and tile positions.
	private void initTiles() {
		// Each tile column is 40 px wide, so widestRowWidth is the pixel width of the widest row. An
		// empty grid gives 0.
		widestRowLength = maxRowLength();
		widestRowWidth = widestRowLength * 40;

		shuffleValues();

		layoutTiles();

		revealFrame = 0;
	}


	// Returns the length of the longest board row.
	private static int maxRowLength() {
		int max = 0;

		for (int row = gridRows - 1; row >= 0; row--) {
			if (caseGrid[row].length > max) {
				max = caseGrid[row].length;
			}
		}

		return max;
	}


	// Fills the 26 amount slots with a random permutation of 0-25
	private static void shuffleValues() {
		ownCaseNumber = -1;
		int count = 0;

		caseValues[0] = Math.abs(random.nextInt() % 26);
		caseOpened[0] = false;
		valueRevealed[0] = false;
		count++;
		boolean done = false;
		while (!done) {
			boolean valid = true;
			int candidate = Math.abs(random.nextInt() % 26);

			for (int i = 0; i < count; i++) {
				if (caseValues[i] == candidate) {
					valid = false;
					break;
				}
			}

			if (valid) {
				caseValues[count] = candidate;
				caseOpened[count] = false;
				valueRevealed[count] = false;
				count++;
			}

			// Done when all 26 values generated
			if (count > 25) {
				done = true;
			}
		}
	}


	// Computes each tile's X/Y pixel position from its row and its row offset
	private static void layoutTiles() {
		for (int row = gridRows - 1; row >= 0; row--) {

			int offset;
			if (rowIndents[row] == 0) {
				offset = 0;
			} else if (rowIndents[row] % 2 == 0) {
				offset = (rowIndents[row] >> 1) * 40; // even: half of the row offset * 40
			} else {
				offset = rowIndents[row] * 19; // odd: row offset * 19
			}

			for (int col = caseGrid[row].length - 1; col >= 0; col--) {
				caseX[caseGrid[row][col] - 1] = 1 + offset + col * 40;
				caseY[caseGrid[row][col] - 1] = 17 + row * 40;
			}
		}
	}


	private void loadScreenBackground() {
		loadResources("/sb");
		screenBackground = createFont(0, 0, null);
		clearResources();
	}


	private void paintCaseBoard(Graphics graphics) {
		if (screenBackground == null) {
			loadScreenBackground();
		}
		if (drawStage == 1) {
			if (!titleSliding) {
				drawSoftKeyLabels(graphics, 38, 39);
				drawStage = 2;
			}
			setLockCount(3);
			needsRedraw = true;
			drawTiles(graphics);
		} else {
			if (drawStage == 3) {
				if (backgroundDrawn) {
					drawTiles(graphics);
					backgroundDrawn = false;
				} else {
					paintRevealDialog(graphics);
				}
				resumeInDialog = false;
			} else {
				if (backgroundDrawn) {
					drawTiles(graphics);
					backgroundDrawn = false;
				}
				if (drawStage != 3) {
					drawCursor(graphics);
				} else {
					paintRevealDialog(graphics);
				}
				if (currentTrack != 2 && boardMusicDue) {
					boardMusicDue = false;
					playTrack(2);
				}
				if (debugOverlay) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 100, 30);
					graphics.setColor(16777215);
					if (caseValues[caseGrid[curRow][colIndex] - 1] < 3) {
						// The three smallest amounts get a leading "0,"
						graphics.drawString(new StringBuffer().append("0,")
								.append((prizeValues[caseValues[caseGrid[curRow][colIndex] - 1]])).toString(),
								0, 5, 0);
					} else {
						graphics.drawString(
								String.valueOf(prizeValues[caseValues[caseGrid[curRow][colIndex] - 1]]),
								0, 5, 0);
					}
				}
			}
			needsRedraw = true;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 16);
	}


	private static void drawTileOverlay(Graphics graphics, boolean useLast) {

		int row = useLast ? prevRow : curRow;

		int col = useLast ? prevCol : colIndex;

		graphics.setClip(caseX[(caseGrid[row][col] - 1)] - 2,
				caseY[(caseGrid[row][col] - 1)] - 2, 41, 86);

		int maxX = caseX[(caseGrid[row][col] - 1)] + 18 + 3 + 5;
		int minX = caseX[(caseGrid[row][col] - 1)] - 18 - 3 - 5;

		for (int i = row - 1; i <= row + 2; i++) {
			if (i >= gridRows || i < 0) {
				continue;
			}

			for (int j = caseGrid[i].length - 1; j >= 0; j--) {
				if (minX <= caseX[(caseGrid[i][j] - 1)]
						&& caseX[(caseGrid[i][j] - 1)] <= maxX) {
					if (!caseOpened[(caseGrid[i][j] - 1)]) {
						// On the tile's own row only the tile itself is redrawn. On the other rows
						// every overlapping tile that is not yet taken (caseOpened false) is
						// redrawn.
						if (i != row || (i == row && j == col)) {
							// Odd tile kinds use a frame two further on; the
							// selected tile (when not redrawing the last one) one further
							int bgBand = (tileKind[(caseGrid[i][j] - 1)] % 2 == 0) ? 0 : 2;
							caseSprites.drawFrame(graphics,
									(reserveSlots[(caseGrid[i][j] - 1)] + 10
											* lineFlags[(caseGrid[i][j] - 1)])
									+ (i == row && j == col && !useLast ? 151 : 150)
									+ bgBand,
									caseX[(caseGrid[i][j] - 1)],
									caseY[(caseGrid[i][j] - 1)], 0,
									0, 0);

							caseSprites.drawFrame(graphics,
									124 + (caseGrid[i][j] - 1),
									caseX[(caseGrid[i][j] - 1)]
											+ 13 * lineFlags[(caseGrid[i][j] - 1)],
									caseY[(caseGrid[i][j] - 1)], 0,
									0, 0);
						}
					}
				}
			}
		}
		graphics.setClip(0, 0, 240, 320);
	}


	private void drawTiles(Graphics graphics) {
		if (backgroundDrawn) {
			clearScreen(graphics);
			drawBackground(graphics);

			for (int i = 25; i >= 0; i--) {
				if (!caseOpened[i]) {
					if (i != caseGrid[curRow][colIndex] - 1) {
						caseSprites.drawFrame(graphics,
								(reserveSlots[i] + 10 * lineFlags[i]) + 150,
								caseX[i], caseY[i], 0, 0, 0);
						caseSprites.drawFrame(graphics,
								124 + i,
								caseX[i] + 13 * lineFlags[i],
								caseY[i], 0, 0, 0);
					}
				}
			}

			if (!titleSliding) {
				drawSoftKeyLabels(graphics, 38, 39);
			}

			backgroundDrawn = false;
		} else {
			graphics.setClip(0, 259, 240, 36);
			clearScreen(graphics);
			drawBackground(graphics);
			graphics.setClip(0, 0, 240, 320);
		}

		if (!titleSliding) {
			if (ownCase != -1) {
				font.drawString(graphics, roundTitle, 240 - roundTitleWidth >> 1, 260);
				font.drawString(graphics, casesLeftText, 240 - casesLeftWidth >> 1, 279);
			} else {
				paintListBox(graphics, wrappedLines, 13, 320 - wrappedLines.length * 16 - 9 - 16
						- 3 - 1, 214, wrappedLines.length * 16 + 9);
			}

		}

		if (titleSliding) {
			scrollTitle(graphics);
			drawCursor(graphics);
			return;
		} else if (dialogOpen) {
			paintRevealDialog(graphics);
		} else {
			drawCursor(graphics);
		}
	}


	private void scrollTitle(Graphics graphics) {
		font.drawString(graphics, roundTitle, roundTitleX, 260);
		font.drawString(graphics, casesLeftText, casesLeftX, 279);
		// "240 - roundTitleWidth >> 1" parses as (240 - roundTitleWidth) >> 1, because shift binds looser
		// than minus. For roundTitleWidth 100 the target x is 70. The two lines slide in from opposite
		// sides, 8 px and 6 px per frame.
		if (roundTitleX < 240 - roundTitleWidth >> 1) {
			roundTitleX += 8;
			casesLeftX -= 6;
		} else {
			titleSliding = false;
			boardMusicDue = true;
		}
		if (roundTitleX > 240 - roundTitleWidth >> 1 || !titleSliding) {
			roundTitleX = 240 - roundTitleWidth >> 1;
			casesLeftX = 240 - casesLeftWidth >> 1;
			titleSliding = false;
			boardMusicDue = true;
		}
	}


	private void drawCursor(Graphics graphics) {
		if (drawnRow != curRow || drawnCol != colIndex || needsRedraw) {
			drawTileOverlay(graphics, true);
			drawTileOverlay(graphics, false);
			drawnCol = colIndex;
			drawnRow = curRow;
		}
	}


    private void selectCase() {
        animTick = 0;
        slideOffset = 0;
        caseOpened[caseGrid[curRow][colIndex] - 1] = true;
        valueRevealed[caseValues[caseGrid[curRow][colIndex] - 1]] = true;
        if (ownCase == -1) {
            setMode(4);
            ownCase = caseValues[caseGrid[curRow][colIndex] - 1];
            ownCaseNumber = caseGrid[curRow][colIndex];
            wrappedLines = null;
            ownCaseTextIndex = Math.abs(random.nextInt() % 6);
            setupMessage(-1, replaceAll(new StringBuffer().append(strings[80]).append(" ").append(strings[81]).append("^").append(strings[82 + ownCaseTextIndex])
                    .toString(), "%N", String.valueOf(caseGrid[curRow][colIndex])), 214, 2);
            animTick = 0;
            nextPick();
            return;
        }
        visibleLines = 2;
        lipCycles = 0;
        firstVisibleLine = 0;
        // Picks past the last casesPerRound entry skip the countdown and the special animation.
        if (roundNumber < casesPerRound.length) {
            casesToOpen--;
            int value = caseValues[caseGrid[curRow][colIndex] - 1];
            if (casesToOpen < 1) {
                casesToOpen = casesPerRound[roundNumber];
                roundNumber++;
                bankerCallDue = true;
            } else {
                bankerCallDue = false;
                if (casesToOpen == 1) {
                    casesLeftText = new StringBuffer().append(strings[76]).append(" ").append(casesToOpen).append(strings[77]).toString();
                } else if (casesToOpen < 5) {
                    casesLeftText = new StringBuffer().append(strings[76]).append(" ").append(casesToOpen).append(strings[78]).toString();
                } else {
                    casesLeftText = new StringBuffer().append(strings[76]).append(" ").append(casesToOpen).append(strings[79]).toString();
                }
                casesLeftWidth = font.stringWidth(casesLeftText);
            }
            // the lowest and highest prizes get their own animation
            if (value == 0 || value == 1 || value == 24 || value == 25) {
                if (cardPanel == null) {
                    loadResources("/s");
                    cardPanel = createFont(0, 0, null);
                    clearResources();
                }
                cardPanel.visible = false;
                int messageId = 0;
                setMode(7);
                if (value == 25) {
                    cardPanel.setAnimation(0, 120, 236);
                }
                if (value >= 24) {
                    messageId = 159 + Math.abs(random.nextInt() % 4);
                } else if (value == 0) {
                    messageId = 163 + Math.abs(random.nextInt() % 3);
                } else if (value == 1) {
                    messageId = 166 + Math.abs(random.nextInt() % 3);
                }
                setupMessage(messageId, "", 216, -1);
                return;
            }
            setMode(3);
        }
    }


    private static void resetCounter() {
        animTick = 0;
        needsRedraw = true;
    }


    private void moveColumn(int step) {
        resetCounter();
        if (colIndex + step > caseGrid[curRow].length - 1) {
            colIndex = 0;
        } else if (colIndex + step < 0) {
            colIndex = caseGrid[curRow].length - 1;
        } else {
            colIndex += step;
        }
        if (caseOpened[caseGrid[curRow][colIndex] - 1]) {
            moveColumn(step);
            return;
        }
        if (prevRow == curRow && prevCol == colIndex) {
            moveRow(step);
        }
    }


    private void moveRow(int step) {
        resetCounter();
        int column = caseX[caseGrid[prevRow][prevCol] - 1];
        if (curRow + step > gridRows - 1) {
            curRow = 0;
        } else if (curRow + step < 0) {
            curRow = gridRows - 1;
        } else {
            curRow += step;
        }
        if (!rowHasClosed()) {
            colIndex = caseGrid[curRow].length - 1;
            if (prevCol < colIndex) {
                colIndex = prevCol;
            }
            moveRow(step);
            return;
        }
        // pick the closed case in the new row nearest to the previous column
        int best = widestRowWidth;
        for (int i = caseGrid[curRow].length - 1; i >= 0; i--) {
            if (Math.abs(column - caseX[caseGrid[curRow][i] - 1]) < best && !caseOpened[caseGrid[curRow][i] - 1]) {
                best = Math.abs(column - caseX[caseGrid[curRow][i] - 1]);
                colIndex = i;
            }
        }
    }


    private static boolean rowHasClosed() {
        for (int i = 0; i < caseGrid[curRow].length; i++) {
            if (!caseOpened[caseGrid[curRow][i] - 1]) {
                return true;
            }
        }
        return false;
    }


    private static void pickRandomCase() {
        int pickedRow;
        int pickedCol;
        do {
            pickedRow = Math.abs(random.nextInt() % gridRows);
            pickedCol = Math.abs(random.nextInt() % caseGrid[pickedRow].length);
        } while (caseOpened[caseGrid[pickedRow][pickedCol] - 1]);
        curRow = pickedRow;
        colIndex = pickedCol;
    }


    private static int countClosed() {
        int count = 0;
        for (int i = 25; i >= 0; i--) {
            if (!caseOpened[i]) {
                lastClosed = i;
                count++;
            }
        }
        return count;
    }


    // average of the prizes still in play, scaled by the factor for this offer
    private int computeOffer() {
        int divisor = countClosed() + 1;
        long sum = ownCase > -1 ? prizeValues[Math.abs(ownCase)] * 100 / divisor : prizeValues[Math.abs(ownCase)] / divisor;
        for (int i = 25; i >= 0; i--) {
            int value;
            if (i < 0) {
                value = prizeValues[i];
            } else {
                value = 100 * prizeValues[i];
            }
            sum += value * (valueRevealed[i] ? 0 : 1) / divisor;
        }
        long result = sum * offerFactors[offerRound] / 1000L;
        offerRound++;
        if (result > 100L) {
            result -= result % 100L;
        }
        if (result == 0L) {
            result = 1L;
        }
        if (bestOffer < result) {
            bestOffer = (int) result;
        }
        return (int) result;
    }


    private void handleBoardKey() {
        // Input is ignored while a case is opening, a round intro is active, or drawStage is 1 or
        // below.
        if (!dialogOpen && !titleSliding && drawStage > 1) {
            prevRow = curRow;
            prevCol = colIndex;
            switch (keyAction) {
                case 3:
                case 13:
                    moveRow(-1);
                    return;
                case 5:
                case 15:
                    moveColumn(-1);
                    return;
                case 6:
                case 17:
                    if (ownCase != -1) {
                        dialogOpen = true;
                        revealFrame = 2;
                        animTick = 0;
                        drawStage = 3;
                        prizeListState = 1;
                        revealIndex = caseValues[caseGrid[curRow][colIndex] - 1];
                        playTrack(10);
                    } else {
                        selectCase();
                        animFlags |= 0x20;
                        backgroundDrawn = true;
                        stopTrack();
                    }
                    prevRow = curRow;
                    prevCol = colIndex;
                    needsRedraw = true;
                    return;
                case 7:
                case 16:
                    moveColumn(1);
                    return;
                case 9:
                case 14:
                    moveRow(1);
                    return;
                case 18:
                    openPauseMenu();
                    return;
                case 19:
                    revealIndex = -1;
                    animTick = 0;
                    setMode(3);
                    prizeListState = 1;
                    revealIndex = -1;
                    break;
                default:
                    break;
            }
        }
    }


    private void paintReveal(Graphics graphics) {
        softKeysShown = true;
        if (prizeListState == 1) {
            drawBackground(graphics);
            paintPrizeList(graphics);
        }
        if (prizeListState == 2) {
            drawBackground(graphics);
            paintPrizeList(graphics);
            paintRevealSlide(graphics);
            needsRedraw = true;
        }
    }


    private void paintPrizeList(Graphics graphics) {
        int y = 4;
        drawBackground(graphics);
        for (int i = 0; i < 13; i++) {
            try {
                if (i != revealIndex) {
                    String label;
                    if (i < 0) {
                        label = new StringBuffer().append(prizeValues[i]).append("P").toString();
                    } else {
                        label = new StringBuffer().append(prizeValues[i]).append("\u00a3").toString();
                    }
                    drawPrizeRow(graphics, i, 0, y, 100, label, valueRevealed[i] && i != ownCase);
                } else {
                    revealRowY = y;
                }
                if (i + 13 != revealIndex) {
                    drawPrizeRow(graphics, i + 13, 135, y, 235,
                            new StringBuffer().append(prizeValues[i + 13]).append("\u00a3").toString(),
                            valueRevealed[i + 13] && i + 13 != ownCase);
                } else {
                    revealRowY = y;
                }
                y += 22;
            } catch (Exception ignored) {}
        }
        if (drawStage != 2 && drawStage != 1) {
            // drawStage 3 switches the board into the sliding reveal on the next paint.
            if (drawStage == 3) {
                prizeListState = 2;
                needsRedraw = true;
            }
            return;
        }
        drawSoftKeyLabels(graphics, 40, 35);
    }


    private static void drawThickRect(Graphics graphics, int x, int y, int width, int height, int thickness) {
        graphics.setColor(16777215);
        for (int i = 0; i < thickness; i++) {
            graphics.drawRect(x + i, y + i, width - 2 * i, height - 2 * i);
        }
    }


    private void drawHighlight(Graphics graphics, int x, int y) {
        if (blinkStep <= 5 && blinkStep % 2 == 0) {
            drawThickRect(graphics, x, y, 104, 18, 2);
        }
    }


    private void paintRevealSlide(Graphics graphics) {
        int offset;
        if ((offset = slideOffset) > 95) {
            offset = 95;
        }
        if (revealIndex < 13) {
            String label;
            if (revealIndex < 0) {
                label = new StringBuffer().append(prizeValues[revealIndex]).append("P").toString();
            } else {
                label = new StringBuffer().append(prizeValues[revealIndex]).append("\u00a3").toString();
            }
            drawPrizeRow(graphics, revealIndex, -offset, revealRowY, -offset + 105 - 5, label, blinkStep > 5);
            drawHighlight(graphics, -offset, revealRowY);
            return;
        }
        String label = new StringBuffer().append(prizeValues[revealIndex]).append("\u00a3").toString();
        drawPrizeRow(graphics, revealIndex, 240 + offset - 105, revealRowY, 240 + offset - 5, label, blinkStep > 5);
        drawHighlight(graphics, 135 + offset, revealRowY);
    }


    private void drawPrizeRow(Graphics graphics, int index, int x, int y, int right, String label, boolean opened) {
        bannerSprites.drawAnimFrame(graphics, 0, opened ? 0 : 1, x, y, 0, 0, 0);
        String formatted;
        String converted = formatCurrency(formatted = formatWithSeparators(label));
        String text = new StringBuffer().append(converted.substring(0, converted.length() - 1)).append(" \u00a3").toString();
        int textX = right - amountFont.stringWidth(text);
        // lineSpacing is reset to 0 right after drawing so other text using this font is not
        // affected.
        amountFont.lineSpacing = 14;
        amountFont.drawString(graphics, text, textX, y + 9 - 5 + 1);
        amountFont.lineSpacing = 0;
    }


    private void showCasesLeft() {
        int left = 26 - (countClosed() + 1);
        String text = replaceAll(strings[88], "%N", String.valueOf(left));
        String message;
        if (left == 1) {
            message = new StringBuffer().append(text).append(strings[89]).append("^").append(pickRandomMessage()).toString();
        } else if (left < 5) {
            message = new StringBuffer().append(text).append(strings[90]).append("^").append(pickRandomMessage()).toString();
        } else {
            message = new StringBuffer().append(text).append(strings[91]).append("^").append(pickRandomMessage()).toString();
        }
        setupMessage(-1, message, 214, 2);
        openedLow = false;
        openedHigh = false;
    }


    private void updateReveal() {
        if (prizeListState == 2) {
            if (blinkStep > 10) {
                if (animTick++ > 10) {
                    slideOffset = 0;
                    animTick = 0;
                    revealRowY = 0;
                    blinkStep = 0;
                    if (!bankerCallDue) {
                        setMode(2);
                        nextPick();
                        drawStage = 1;
                        return;
                    }
                    showCasesLeft();
                    animTick = 0;
                    revealIndex = -1;
                    setMode(4);
                    nextPick();
                    gameState = 2;
                    currentOffer = computeOffer();
                    return;
                }
            } else if (animTick++ > 2) {
                blinkStep++;
                animTick = 0;
            }
        }
    }


    private void nextPick() {
        revealFrame = 2;
        pickRandomCase();
    }


    private void handleRevealKey() {
        if (prizeListState == 2) {
            if (keyAction == 6 || keyAction == 17) {
                blinkStep = 11;
                return;
            }
        } else if (prizeListState == 1 && keyAction == 19) {
            animTick = 0;
            revealRowY = 0;
            if (gameState == 8 || gameState == 10) {
                setMode(4);
                return;
            }
            if (drawStage == 2 || drawStage == 1) {
                setMode(2);
                drawStage = 1;
            }
        }
    }


    private static void drawDigits(Graphics graphics, String text, int x, int y) {
        char[] chars = text.toUpperCase().toCharArray();
        for (int i = 0; i < text.length(); i++) {
            int index = caseSprites.charIndex(chars[i]);
            if (chars[i] != ' ' && chars[i] != '^') {
                int width = caseSprites.frameWidth(38 + index);
                caseSprites.drawAnimFrame(graphics, 0, index, x, y, 0, 0, 0);
                x += width + 1;
            }
        }
    }


    private static int digitsWidth(String text) {
        char[] chars = text.toUpperCase().toCharArray();
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (chars[i] != ' ') {
                width += caseSprites.frameWidth(38 + caseSprites.charIndex(chars[i])) + 1;
            } else {
                width += 5;
            }
        }
        return width;
    }


    private void paintBanker(Graphics graphics) {
        if (bankerBackground == null) {
            loadResources("/ab");
            bankerBackground = createFont(0, 0, null);
            clearResources();
        }
        paintBankerBackground(graphics);
        activeFont.drawFrame(graphics, 1, 207, 258, 0, 0, 0);
        activeFont.drawFrame(graphics, 43 + ownCaseNumber - 1, 207, 258, 0, 0, 0);
        if (gameState != 1 && gameState != 2) {
            if (gameState == 3) {
                drawAnimations(graphics);
                if (animFlags == 64) {
                    bankerSpeaks();
                }
                needsRedraw = true;
            } else if (gameState == 5) {
                bankerCallShown = true;
                if (wrappedLines != null) {
                    paintBox(graphics, boxX, boxY, boxW, boxH);
                }
                hostSprites.drawFrame(graphics, nodFrames[nodFrames.length - 1], 108, 160, 0, 0, 0);
                hostFrame = nodFrames.length - 1;
                drawSoftKeyLabels(graphics, 38, 37);
                drawAnimations(graphics);
            } else if (gameState == 4) {
                drawAnimations(graphics);
                if (animFlags == 1) {
                    if (finalOffer) {
                        startFinalOpening();
                    } else {
                        setupMessage(123, new StringBuffer().append("^").append(strings[124]).toString(), 214, -1);
                        gameState = 7;
                    }
                    hostFrame = 0;
                    animFlags = 1;
                }
                needsRedraw = true;
            } else if (gameState == 7) {
                offerAnswered = false;
                hostSprites.drawFrame(graphics, 0, 108, 160, 0, 0, 0);
                hostSprites.drawFrame(graphics, 20, 108, 160, 0, 0, 0);
                drawSoftKeyLabels(graphics, 38, 40);
                drawAnimations(graphics);
                if (offerIntroStep < 1) {
                    if (wrappedLines != null) {
                        paintBox(graphics, boxX, boxY, boxW, boxH);
                    }
                } else {
                    paintFrame(graphics, 13, 23, 214, 57);
                    String digits;
                    int totalWidth = digitsWidth(digits = formatCurrency(formatWithSeparators(formatAmount(currentOffer))));
                    lastDigitIndex = digits.length() - 1;
                    int x = 240 - totalWidth >> 1;
                    // the offer appears one digit at a time
                    for (int i = 0; i <= lastShownDigit; i++) {
                        int charWidth = digitsWidth(String.valueOf(digits.charAt(i)));
                        drawDigits(graphics, String.valueOf(digits.charAt(i)), x, 42);
                        x += charWidth;
                    }
                }
            } else if (gameState == 9) {
                if (wrappedLines != null) {
                    paintBox(graphics, boxX, boxY, boxW, boxH);
                }
                drawSoftKeyLabels(graphics, 38, 37);
                hostSprites.drawFrame(graphics, 0, 108, 160, 0, 0, 0);
                hostSprites.drawFrame(graphics, 20, 108, 160, 0, 0, 0);
                drawAnimations(graphics);
                if (lipCycles >= 2 * visibleLines && animTick++ > 30) {
                    finishAnnouncement();
                }
                needsRedraw = true;
            } else if (gameState == 8) {
                hostSprites.drawFrame(graphics, 0, 108, 160, 0, 0, 0);
                hostSprites.drawFrame(graphics, 20, 108, 160, 0, 0, 0);
                // The input lock is set once; clearing the flag stops it repeating on every paint.
                if (backgroundDrawn) {
                    setLockCount(3);
                    backgroundDrawn = false;
                }
                graphics.setColor(palette[10]);
                graphics.fillRect(10, 25, 220, 54);
                boFont.drawFrame(graphics, 0, 10, 25, 0, 0, 0);
                String text = formatWithSeparators(formatAmount(currentOffer));
                bodyFont.drawString(graphics, text, 115 - (bodyFont.stringWidth(text) >> 1), 52);
                drawFooter(graphics, strings[28], "", strings[29]);
                pulseLevel = nextPulse(pulseLevel);
                drawOfferPhone(graphics);
                // Starts track 2 only if it is not already playing, since this runs on every paint.
                if (currentTrack != 2 && !offerAnswered && gameState != 10 && currentTrack != 7) {
                    playTrack(2);
                }
            } else if (gameState == 10) {
                if (wrappedLines != null) {
                    paintBox(graphics, boxX, boxY, boxW, boxH);
                }
                hostSprites.drawFrame(graphics, 0, 108, 160, 0, 0, 0);
                hostSprites.drawFrame(graphics, 20, 108, 160, 0, 0, 0);
                pulseLevel = nextPulse(pulseLevel);
                drawAnimations(graphics);
                drawSoftKeyLabels(graphics, 41, 42);
            }
        } else {
            bankerCallShown = false;
            if (wrappedLines != null) {
                paintBox(graphics, boxX, boxY, boxW, boxH);
            }
            if (gameState == 2 || animFlags == 1) {
                hostSprites.drawFrame(graphics, 0, 108, 160, 0, 0, 0);
            }
            hostSprites.drawFrame(graphics, 20, 108, 160, 0, 0, 0);
            drawAnimations(graphics);
            activeFont.drawFrame(graphics, 1, 207, 258, 0, 0, 0);
            activeFont.drawFrame(graphics, 43 + ownCaseNumber - 1, 207, 258, 0, 0, 0);
            drawSoftKeyLabels(graphics, 38, 37);
        }
        drawHostIdle(graphics);
    }


    private void paintBankerBackground(Graphics graphics) {
        drawBackground(graphics);
        if (gameState >= 3 && gameState != 9) {
            bankerBackground.palette = 1;
        } else {
            bankerBackground.palette = 0;
        }
        bankerBackground.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
    }


    private void afterReveal() {
        blinkStep = 0;
        offerAnswered = false;
        if (countClosed() + 1 == 2) {
            cardPanel = null;
            backgroundDrawn = true;
            finalOffer = true;
            startBankerCall();
            hostFrame = 0;
            animFlags = 8;
            needsRedraw = true;
            return;
        }
        startRound();
    }


    private void startBankerCall() {
        gameState = 3;
        playTrack(6);
    }


    private void startFinalOpening() {
        animFlags = 1;
        animTick = 0;
        lipFrame = 0;
        lipCycles = 0;
        hostFrameTimer = 0;
        gameState = 10;
        backgroundDrawn = true;
        setupMessage(143, "", 214, -1);
    }


    // steps the value up to 5, then back down to 1, and so on
    private int nextPulse(int value) {
        if (!pulseFalling) {
            if (value++ > 3) {
                value = 5;
                pulseFalling = true;
            }
        } else {
            int previous = value;
            value = previous - 1;
            if (previous < 2) {
                value = 1;
                pulseFalling = false;
            }
        }
        return value;
    }


    private void nextPageOrRound() {
        animTick = 0;
        if (firstVisibleLine + visibleLines < wrappedLines.length) {
            firstVisibleLine += visibleLines;
            lipCycles = 0;
        } else {
            flashTimer = 0;
            startRound();
        }
        needsRedraw = true;
    }


    private void nextPageOrOffer() {
        animTick = 0;
        if (firstVisibleLine + visibleLines < wrappedLines.length) {
            lipCycles = 0;
            firstVisibleLine += visibleLines;
            if (wrappedLines.length == 5) {
                visibleLines = 3;
                boxH = visibleLines * 16 + 9;
                boxY = 85 - boxH - 1 - 3;
            }
        } else {
            backgroundDrawn = true;
            startBankerCall();
            animFlags = 8;
        }
        needsRedraw = true;
    }


    private void bankerSpeaks() {
        animTick = 1;
        if (roundNumber == 2) {
            setupMessage(114 + Math.abs(random.nextInt()) % 2, "", 214, 1);
        } else {
            setupMessage(116 + Math.abs(random.nextInt()) % 7, "", 214, 1);
        }
        gameState = 5;
        stopTrack();
        hostFrame = 0;
        needsRedraw = true;
    }


    private void startRound() {
        flashTimer = 0;
        animFlags = 1;
        hostFrame = 0;
        hostFrameTimer = 0;
        titleSliding = true;
        drawStage = 1;
        setMode(2);
        if (casesToOpen == 1) {
            casesLeftText = new StringBuffer().append(strings[76]).append(" ").append(casesToOpen).append(strings[77]).toString();
        } else if (casesToOpen < 5) {
            casesLeftText = new StringBuffer().append(strings[76]).append(" ").append(casesToOpen).append(strings[78]).toString();
        } else {
            casesLeftText = new StringBuffer().append(strings[76]).append(" ").append(casesToOpen).append(strings[79]).toString();
        }
        casesLeftWidth = font.stringWidth(casesLeftText);
        casesLeftX = 250;
        roundTitle = strings[75];
        roundTitle = replaceAll(roundTitle, "%N", String.valueOf(roundNumber));
        roundTitle = replaceAll(roundTitle, "%S", new StringBuffer().append(strings[roundNumber > 1 ? 185 : 184]).toString());
        roundTitleWidth = font.stringWidth(roundTitle);
        roundTitleX = -10 - (casesLeftWidth - roundTitleWidth) - roundTitleWidth / 2;
        wrappedLines = null;
        blinkPhase = 0;
        offerRefused = true;
        gameState = 2;
        hostSprites.visible = false;
        needsRedraw = true;
    }


    private void openFinalCase() {
        if (ownCase > -1) {
            currentScore = prizeValues[ownCase] * 100;
        } else {
            currentScore = prizeValues[ownCase];
        }
        finalOffer = false;
        bankerCallDue = false;
        revealFrame = 2;
        dialogOpen = true;
        lipFrame = 0;
        lipCycles = 0;
        animTick = 0;
        setMode(9);
        scorePending = true;
        gameState = 1;
        animTick = 0;
    }


	private void tickState() {
		if (gameState == 1) {
			if (animTick++ > 25) {
				nextPageOrRound();
			}
			if (flashTimer++ >= 1 && currentTrack != 0) {
				playTrack(0);
				flashTimer = 2;
				return;
			}
		} else if (gameState == 2) {
			if (animTick++ > 25) {
				nextPageOrOffer();
				return;
			}
		} else {
			if (gameState == 5) {
				advanceBankerMessage();
				return;
			}
			if (gameState == 7) {
				if (offerIntroStep < 1) {
					if (animTick++ > 20) {
						animTick = 1;
						offerIntroStep++;
						wrappedLines = null;
						wrappedLines = messageFont.wrapText(strings[124 + offerIntroStep], 214);
						lipCycles = 0;
						visibleLines = wrappedLines.length;
						needsRedraw = true;
						return;
					}
				} else {
					if (offerIntroStep == 1) {
						animTick = 1;
						lipCycles = 0;
						offerIntroStep++;
						needsRedraw = true;
						return;
					}
					if (offerIntroStep == 2) {
						// After animTick is set to 1, the old value is a multiple of 10 again on
						// the tenth call, so lastShownDigit rises once every 10 ticks.
						if (animTick++ % 10 == 0) {
							lastShownDigit++;
							animTick = 1;
							// Counting stops one past lastDigitIndex; the decrement leaves
							// lastShownDigit equal to lastDigitIndex for the final step.
							if (lastShownDigit > lastDigitIndex) {
								offerIntroStep++;
								lastShownDigit--;
							}
							needsRedraw = true;
							return;
						}
					} else if (animTick++ % 10 == 0) {
						lastShownDigit = 0;
						offerIntroStep = 0;
						lastDigitIndex = 0;
						gameState = 8;
						backgroundDrawn = true;
						needsRedraw = true;
						return;
					}
				}
			} else {
				if (gameState == 8) {
					toggleBlink();
					return;
				}
				if (gameState == 10) {
					toggleFlicker();
				}
			}
		}
	}


	private void handleInput() {
		if (gameState == 1) {
			if (keyAction == 18) {
				openPauseMenu();
				return;
			}
			if (keyAction == 17 || keyAction == 6) {
				nextPageOrRound();
				return;
			}
			if (keyAction == 19) {
				startRound();
				return;
			}
		} else if (gameState == 2) {
			if (keyAction == 18) {
				openPauseMenu();
				return;
			}
			if (keyAction == 17 || keyAction == 6) {
				nextPageOrOffer();
				return;
			}
			if (keyAction == 19) {
				backgroundDrawn = true;
				stopTrack();
				animFlags = 8;
				needsRedraw = true;
				return;
			}
		} else if (gameState == 3) {
			if (keyAction == 6) {
				bankerSpeaks();
				animFlags = 64;
				backgroundDrawn = true;
				hostSprites.visible = false;
				return;
			}
		} else if (gameState == 4) {
			if (keyAction == 6) {
				if (finalOffer) {
					startFinalOpening();
				} else {
					setupMessage(123, "^" + strings[124], 214, -1);
					gameState = 7;
				}
				hostFrame = 0;
				animFlags = 1;
				backgroundDrawn = true;
				return;
			}
		} else if (gameState == 5) {
			if (bankerCallShown) {
				if (keyAction == 18) {
					openPauseMenu();
					return;
				}
				if (keyAction == 19) {
					// Pushing firstVisibleLine past the end sends advanceBankerMessage to its last-page
					// branch, and animTick 21 passes its > 20 check at once, so the question
					// goes straight to phase 4.
					firstVisibleLine = wrappedLines.length + 1;
					animTick = 21;
					advanceBankerMessage();
					return;
				}
				if (keyAction == 6 || keyAction == 17) {
					// animTick 21 makes advanceBankerMessage turn the page on this call instead of
					// waiting.
					animTick = 21;
					advanceBankerMessage();
					return;
				}
			}
		} else if (gameState == 7) {
			if (keyAction == 18) {
				openPauseMenu();
				return;
			}
		} else if (gameState == 8) {
			if (!offerAnswered) {
				handleDealChoice();
				return;
			}
		} else {
			if (gameState == 10) {
				handleSwapChoice();
				return;
			}
			if (gameState == 9) {
				if (keyAction == 18) {
					openPauseMenu();
					return;
				}
				if (keyAction == 19 || keyAction == 6 || keyAction == 17) {
					finishAnnouncement();
				}
			}
		}
	}


	private void finishAnnouncement() {
		animTick = 0;
		if (dealTaken) {
			cardPanel = null;
			animTick = 0;
			lipCycles = 0;
			lipFrame = 0;
			setMode(9);
			scorePending = true;
			return;
		}
		afterReveal();
	}


	private static void advanceBankerMessage() {
		if (firstVisibleLine + visibleLines < wrappedLines.length) {
			if (animTick++ > 20) {
				firstVisibleLine += visibleLines;
				animTick = 0;
				animFlags = 64;
				lipCycles = 0;
				visibleLines = 1;
				needsRedraw = true;
				return;
			}
		} else if (animTick++ > 20) {
			animTick = 0;
			needsRedraw = true;
			gameState = 4;
			hostFrame = 0;
			animFlags = 16;
		}
	}


	private static void toggleBlink() {
		// blinkPhase flips every fifth call. toggleFlicker does the same with hostFrameTimer,
		// leaving animTick alone.
		if (animTick++ > 3) {
			animTick = 0;
			if (blinkPhase == 0) {
				blinkPhase = 1;
			} else {
				blinkPhase = 0;
			}
			needsRedraw = true;
		}
	}


	private void handleDealChoice() {
		if (keyAction == 19) {
			phoneStepTimer = 0;
			phoneStep = 0;
			offerRefused = true;
			offerAnswered = true;
			needsRedraw = true;
			animTick = 0;
			// With lipCycles already at twice the line count, advanceLipFrame treats the speech as
			// done while visibleLines does not exceed wrappedLines.length. wrappedLines must be
			// set here.
			lipCycles = 2 * wrappedLines.length;
			if (currentTrack != 7) {
				playTrack(7);
				return;
			}
		} else if (keyAction == 18) {
			phoneStepTimer = 0;
			phoneStep = 0;
			offerRefused = false;
			animTick = 0;
			offerAnswered = true;
			needsRedraw = true;
			if (currentTrack != 8) {
				playTrack(8);
			}
		}
	}


	private static void toggleFlicker() {
		if (hostFrameTimer++ > 3) {
			hostFrameTimer = 0;
			if (blinkPhase == 0) {
				blinkPhase = 1;
			} else {
				blinkPhase = 0;
			}
			needsRedraw = true;
		}
	}


	private void handleSwapChoice() {
		if (keyAction == 19) {
			offerRefused = true;
			openFinalCase();
			return;
		}
		if (keyAction == 18) {
			offerRefused = false;
			// ownCaseNumber is lastClosed counted from 1, as drawMainScreen expects.
			ownCase = caseValues[lastClosed];
			ownCaseNumber = lastClosed + 1;
			openFinalCase();
		}
	}


	private void drawOfferPhone(Graphics graphics) {
		if (!offerAnswered) {
			idleTimer = ++idleTimer % 5;
			if (idleTimer == 0) {
				idleFrame = 16 - idleFrame;
			}
			boFont.drawFrame(graphics, idleFrame, 240, 320, 0, 0, 0);
			return;
		}
		drawSoftKeyLabels(graphics, 40, 40);
		idleTimer = 0;
		idleFrame = 11;
		// Until every offerFrames entry has been shown, only rows 225 to 319 are repainted.
		// offerDelays is indexed by blinkStep, not by frame.
		if (phoneStep < offerFrames.length) {
			graphics.setClip(0, 225, 240, 95);
			paintBankerBackground(graphics);
			hostSprites.drawFrame(graphics, 3, 108, 160, 0, 0, 0);
			// Refused offers use phone frames from 6, accepted ones from 1, each offset by
			// offerFrames.
			boFont.drawFrame(graphics, (offerRefused ? 6 : 1) + offerFrames[phoneStep], 240, 320, 0, 0, 0);
			if (phoneStepTimer++ > offerDelays[blinkStep]) {
				phoneStep++;
				phoneStepTimer = 0;
			}
		} else if (offerRefused) {
			gameState = 9;
			animTick = 0;
			backgroundDrawn = true;
			setupMessage(-1, pickAnnouncement(), 214, -1);
		} else {
			cardPanel = null;
			currentScore = currentOffer;
			dealTaken = true;
			revealFrame = 2;
			animTick = 0;
			gameState = 1;
			boFont = null;
			dialogOpen = true;
			gameState = 9;
			animTick = 0;
			backgroundDrawn = true;
			setupMessage(-1, pickAnnouncement(), 214, -1);
		}
		blinkPhase = 0;
		needsRedraw = true;
	}


	private void drawAnimations(Graphics graphics) {
		if ((animFlags & 0x80) != 0) {
			animFlags = 1;
			needsRedraw = true;
		}
		if ((animFlags & 2) != 0) {
			hostSprites.drawFrame(graphics, talkFrames[hostFrame], 108, 160, 0, 0, 0);
			advanceTalkFrame();
		}
		if ((animFlags & 4) != 0) {
			hostSprites.drawFrame(graphics, blinkFrames[hostFrame], 108, 160, 0, 0, 0);
			advanceBlinkFrame();
		}
		if ((animFlags & 0x20) != 0) {
			hostSprites.drawFrame(graphics, gestureFrames[hostFrame], 108, 160, 0, 0, 0);
			advanceGestureFrame();
		}
		if ((animFlags & 1) != 0) {
			System.out.println("HOST_LIP_FRAME11: 19, " + lipFrame);
			hostSprites.drawAnimFrame(graphics, 19, lipFrame, 108, 160, 0, 0, 0);
			advanceLipFrame();
		}
		if ((animFlags & 0x40) != 0) {
			hostSprites.drawFrame(graphics, lipFrames[lipFrame], 108, 160, 0, 0, 0);
			advanceLipFrame();
		}
		if ((animFlags & 8) != 0) {
			hostSprites.drawFrame(graphics, nodFrames[hostFrame], 108, 160, 0, 0, 0);
			advanceNodFrame();
		}
		if ((animFlags & 0x10) != 0) {
			hostSprites.drawFrame(graphics, wobbleFrames[hostFrame], 108, 160, 0, 0, 0);
			advanceWobbleFrame();
		}
	}


	private static void advanceLipFrame() {
		// Each lip cycle is lipFrame 0 then 1, each held seven calls, and every visible line gets
		// two cycles. With 2 lines the mouth moves for 4 cycles, about 56 calls. animTick is
		// shared, so this also advances whatever phase timer is counting.
		if (lipCycles < 2 * visibleLines) {
			if (animTick++ > 5) {
				lipFrame++;
				animTick = 0;
			}
			if (lipFrame > 1) {
				lipCycles++;
				lipFrame = 0;
				if (introStep == 63 && lipCycles >= 2 * visibleLines) {
					animFlags |= 2;
				}
				if (lipCycles >= 2 * visibleLines) {
					// lipFrame left at 2 marks the speech as finished; the 0x40 animation then
					// draws lipFrames[2].
					lipFrame = 2;
				}
			}
		}
		needsRedraw = true;
	}


	private static void advanceTalkFrame() {
		if (hostFrameTimer++ > talkDurations[hostFrame]) {
			hostFrame++;
			if (hostFrame > talkFrames.length - 1) {
				animFlags = 1;
				hostFrame = 0;
			}
			hostFrameTimer = 0;
		}
		needsRedraw = true;
	}


	private static void advanceBlinkFrame() {
		if (hostFrameTimer++ > blinkDurations[hostFrame]) {
			hostFrame++;
			// The blink never ends by itself; it loops until animFlags is changed.
			if (hostFrame > blinkDurations.length - 1) {
				hostFrame = 0;
			}
			hostFrameTimer = 0;
		}
		needsRedraw = true;
	}


	private static void advanceGestureFrame() {
		if (hostFrameTimer++ > gestureDurations[hostFrame]) {
			hostFrame++;
			if (hostFrame > gestureDurations.length - 1) {
				animFlags = 1;
				hostFrame = 0;
			}
			hostFrameTimer = 0;
		}
		needsRedraw = true;
	}


	private static void advanceNodFrame() {
		if (hostFrameTimer++ > nodDurations[hostFrame]) {
			hostFrame++;
			if (hostFrame > nodDurations.length - 1) {
				hostFrame--;
				animFlags = 64;
				lipFrame = 0;
				animTick = 0;
			}
			hostFrameTimer = 0;
		}
		needsRedraw = true;
	}


	private static void advanceWobbleFrame() {
		if (hostFrameTimer++ > wobbleDurations[hostFrame]) {
			hostFrame++;
			if (hostFrame > wobbleDurations.length - 1) {
				hostFrame--;
				animFlags = 1;
				lipFrame = 0;
				animTick = 0;
			}
			hostFrameTimer = 0;
		}
		needsRedraw = true;
	}


	private void drawMainScreen(Graphics graphics) {
		clearScreen(graphics);
		bankerBackground.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
		hostSprites.drawFrame(graphics, 0, 108, 160, 0, 0, 0);
		hostSprites.drawFrame(graphics, 20, 108, 160, 0, 0, 0);
		activeFont.drawFrame(graphics, 1, 207, 258, 0, 0, 0);
		// ownCaseNumber counts from 1: case 1 draws frame 43.
		activeFont.drawFrame(graphics, 43 + ownCaseNumber - 1, 207, 258, 0, 0, 0);
		drawSoftKeyLabels(graphics, 38, 37);
		if (!cardPanel.visible) {
			if (wrappedLines != null) {
				paintBox(graphics, boxX, boxY, boxW, boxH);
			}
			drawAnimations(graphics);
		} else {
			// flashTimer++ == 5 holds on one call only, so track 12 starts once unless flashTimer
			// is reset.
			if (currentTrack != 12 && flashTimer++ == 5) {
				playTrack(12);
			}
			cardPanel.paint(graphics, 0, 0);
			backgroundDrawn = true;
		}
		needsRedraw = true;
	}


	private void updatePanel() {
		if (!cardPanel.visible && animTick++ > 10) {
			resetPanel();
			lipCycles = 0;
			cardPanel.visible = false;
		}
	}


	private void handleOverlayInput() {
		if (keyAction == 18) {
			openPauseMenu();
			return;
		}
		if (keyAction == 19 || keyAction == 6 || keyAction == 17) {
			resetPanel();
			cardPanel.visible = false;
		}
	}


	private void resetPanel() {
		if (!bankerCallDue) {
			setMode(2);
			nextPick();
			drawStage = 1;
			return;
		}
		showCasesLeft();
		animTick = 0;
		revealIndex = -1;
		setMode(4);
		nextPick();
		currentOffer = computeOffer();
		gameState = 2;
		visibleLines = 2;
		lipCycles = 0;
		firstVisibleLine = 0;
	}


	private void paintResult(Graphics graphics) {
		needsRedraw = true;
		if (this.captureGraphics) {
			this.backGraphics = graphics;
			this.captureGraphics = false;
		}
		// resultStep goes from 0 to 3, one step every 21 calls. Step 2 sets animTick to 21, so
		// step 3 follows on the next call.
		if (animTick++ > 20 && resultStep < 3) {
			animTick = 0;
			resultStep++;
		}
		if (backBuffer == null) {
			this.backGraphics = graphics;
		}
		try {
			int reached;
			// For a non-negative ownCase the comparison is in pounds: prize 250000 pence gives
			// reached 2500, checked against prizeValues directly. A negative index is made
			// positive and prize is used unscaled.
			if (ownCase > -1) {
				reached = currentOffer / 100;
			} else {
				reached = currentOffer;
			}
			// Once the offer is closed, the target counts as reached at or above the prize value;
			// before that, at or below it. A miss clears backgroundDrawn, so no slide-in runs.
			if (dealTaken) {
				if (reached >= prizeValues[Math.abs(ownCase)]) {
					targetReached = true;
				} else {
					targetReached = false;
					backgroundDrawn = false;
				}
			} else if (prizeValues[Math.abs(ownCase)] >= reached) {
				targetReached = true;
			} else {
				targetReached = false;
				backgroundDrawn = false;
			}
			clearScreen(this.backGraphics);
			drawBackground(this.backGraphics);
			String title = strings[dealTaken ? 148 : 145];
			font.drawString(this.backGraphics, title, (240 - font.stringWidth(title)) >> 1, 6);
			String subtitle = strings[dealTaken ? 149 : 146];
			font.drawString(this.backGraphics, subtitle, (240 - font.stringWidth(subtitle)) >> 1, 25);
			String formatted = formatWithSeparators(formatAmount(currentOffer));
			countFont.drawString(this.backGraphics, formatted, (240 - countFont.stringWidth(formatted)) >> 1, 44);
			if (resultStep == 1) {
				String line1 = strings[151];
				font.drawString(this.backGraphics, line1, (240 - font.stringWidth(line1)) >> 1, 160);
				String line2 = strings[152];
				font.drawString(this.backGraphics, line2, (240 - font.stringWidth(line2)) >> 1, 179);
				if (scorePending) {
					scorePending = false;
					recordScore();
					pushScoreHistory();
				}
			} else if (resultStep == 2) {
				this.backGraphics.setClip(0, 85, 240, 150);
				clearScreen(this.backGraphics);
				drawBackground(this.backGraphics);
				this.backGraphics.setClip(0, 0, 240, 320);
				if (dealTaken) {
					String offerText = formatAmount(bestOffer);
					font.drawString(this.backGraphics, formatWithSeparators(offerText), (240 - font.stringWidth(offerText)) >> 1, 285);
					String offerLabel = strings[153];
					font.drawString(this.backGraphics, offerLabel, (240 - font.stringWidth(offerLabel)) >> 1, 267);
				}
				paintRevealDialog(this.backGraphics);
				animTick = 21;
			} else if (resultStep == 3 && dialogOpen) {
				paintRevealDialog(this.backGraphics);
			}
			if (resultStep >= 2 && dealTaken) {
				String offerText = bestOffer < 100 ? bestOffer + "P"
						: (bestOffer / 100) + "\u00a3";
				font.drawString(this.backGraphics, formatWithSeparators(offerText), (240 - font.stringWidth(offerText)) >> 1, 285);
				String offerLabel = strings[153];
				font.drawString(this.backGraphics, offerLabel, (240 - font.stringWidth(offerLabel)) >> 1, 267);
			}
			if (!dialogOpen) {
				if (targetReached && !dialogOpen) {
					// confetti
					for (int burst = 0; burst < 10; burst++) {
						for (int colorIndex = 0; colorIndex < 10; colorIndex++) {
							this.backGraphics.setColor(confettiColors[colorIndex]);
							this.backGraphics.fillArc(Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 320 - 3, 3,
									3, 0, 360);
						}
					}
					paintRevealDialog(this.backGraphics);
				}
				if (!dialogOpen) {
					if (targetReached) {
						if (promptBlink < 5) {
							backSprites.drawFrame(this.backGraphics, 0, 120, 251, 0, 0, 0);
						} else {
							backSprites.drawFrame(this.backGraphics, 1, 120, 251, 0, 0, 0);
						}
					} else {
						if (currentTrack != 11) {
							playTrack(11);
						}
						backSprites.drawFrame(this.backGraphics, 2, 120, 251, 0, 0, 0);
					}
				}
				if (!dialogOpen && !slideStarted) {
					if (promptBlink++ < 5) {
						String prompt = strings[48];
						font.drawString(this.backGraphics, prompt, (240 - font.stringWidth(prompt)) >> 1, 303);
					} else if (promptBlink > 10) {
						promptBlink = 0;
					}
					if (!targetReached) {
						paintRevealDialog(this.backGraphics);
					}
				}
				if (!dialogOpen && slideStarted) {
					if (targetReached && backgroundDrawn) {
						// hostSlideX moves 10 px per step from -65 to -5, then 5 is clamped to 0 after
						// seven steps. Arriving clears backgroundDrawn, which lets the lips and message box
						// draw.
						if (animTick++ > 1) {
							hostSlideX += 10;
						}
						if (hostSlideX >= 0) {
							hostSlideX = 0;
							backgroundDrawn = false;
						}
					}
					if (targetReached) {
						hostSprites.drawFrame(this.backGraphics, 26, hostSlideX, 150, 0, 0, 0);
						if (!backgroundDrawn) {
							this.backGraphics.setClip(38, 165, 42, 43);
							hostSprites.drawAnimFrame(this.backGraphics, 28, lipFrame, 0, 150, 0, 0, 0);
							advanceLipFrame();
							this.backGraphics.setClip(0, 0, 240, 320);
						}
					} else {
						backgroundDrawn = false;
					}
					if (!backgroundDrawn) {
						// The message is wrapped once and kept until wrappedLines is set to null,
						// as updateResult does when the reveal starts.
						if (wrappedLines == null) {
							if (!dealTaken) {
								wrappedLines = messageFont.wrapText(strings[169], 214);
							} else {
								formatCurrency(formatWithSeparators(formatAmount(currentOffer)));
								wrappedLines = messageFont.wrapText(strings[170], 214);
							}
							firstVisibleLine = 0;
							visibleLines = wrappedLines.length;
						}
						int boxHeight = visibleLines * 16 + 6;
						paintListBox(this.backGraphics, wrappedLines, 13, 150 - boxHeight - 4 - 3, 214, boxHeight + 3);
						if (promptBlink++ < 5) {
							String prompt = strings[48];
							font.drawString(this.backGraphics, prompt, (240 - font.stringWidth(prompt)) >> 1, 303);
						} else if (promptBlink > 10) {
							promptBlink = 0;
						}
					}
				}
			}
		} catch (Exception e) {}
		if (!dialogOpen && targetReached && currentTrack != 1) {
			playTrack(1);
		}
	}


	// amounts below 100 are shown in pence, larger ones in pounds
	private static String formatAmount(int value) {
		String penceSuffix = "P";
		String poundSuffix = "\u00a3";
		if (value < 100) {
			return value + penceSuffix;
		}
		return (value / 100) + poundSuffix;
	}


	public static String formatCurrency(String text) {
		if (text == "1M\u00a3") {
			if (currentText.charAt(2) == '0') {
				return currentText.substring(0, 1) + " M\u00a3";
			}
			return currentText.substring(0, 3) + " M\u00a3";
		}
		int length;
		if ((length = text.length()) > 1) {
			if (text.charAt(length - 1) == 'P' && text.charAt(length - 2) >= '0' && text.charAt(length - 2) <= '9') {
				if (length <= 2) {
					text = "0,0" + text.substring(0, length - 1) + "\u00a3";
				} else {
					text = "0," + text.substring(0, length - 1) + "\u00a3";
				}
			} else if (text.charAt(0) == '\u00a3') {
				text = text.substring(1) + "\u00a3";
			}
		}
		return text;
	}


	// inserts thousands separators, keeping a leading or trailing pound sign
	private static String formatWithSeparators(String text) {
		int leadingPound = 0;
		int trailingPound = 0;
		if (text.charAt(0) == '\u00a3') {
			text = text.substring(1);
			leadingPound = 1;
		}
		if (text.charAt(text.length() - 1) == '\u00a3') {
			text = text.substring(0, text.length() - 1);
			trailingPound = 1;
		}
		StringBuffer buffer = new StringBuffer(text);
		if (text.length() >= 4) {
			buffer.insert(text.length() - 3, '.');
			if (text.length() >= 7) {
				buffer.insert(text.length() - 6, '.');
			}
		}
		String result = new String(buffer);
		if (leadingPound != 0) {
			result = '\u00a3' + result;
		}
		if (trailingPound != 0) {
			result = result + '\u00a3';
		}
		currentText = result;
		return result;
	}


	private void updateResult() {
		// The first call after a reached target starts the reveal and clears wrappedLines, so
		// paintResult wraps the new text.
		if (!dialogOpen && backgroundDrawn && !slideStarted && targetReached) {
			wrappedLines = null;
			visibleLines = 2;
			slideStarted = true;
			return;
		}
		// Precedence makes this (revealFrame >= 12 && !dialogOpen && !backgroundDrawn)
		// || keyAction > 0, so any key press ends the game whatever the timer says.
		if (revealFrame >= 12 && !dialogOpen && !backgroundDrawn || keyAction > 0) {
			stopTrack();
			shutdownGame();
		}
	}


	private void shutdownGame() {
		previousMode = -1;
		menuIndex = savedMenuIndex;
		// References are dropped before System.gc so the sprites and back buffer can be reclaimed
		// before busy2 is set. keyAction is cleared so the key that ended the game is not read
		// again.
		clearReferences();
		System.gc();
		busy2 = true;
		keyAction = -1;
		needsRedraw = true;
	}


	private void clearReferences() {
		logoImage = null;
		backgroundSprites = null;
		backBuffer = null;
		boFont = null;
		cardPanel = null;
		resultStep = 0;
		slideStarted = false;
		hostSlideX = -65;
		animTick = 0;
		bankerCallDue = false;
		lastShownDigit = 0;
		finalOffer = false;
		dialogOpen = false;
		backgroundSprites = null;
		caseSprites = null;
		backSprites = null;
		activeFont = null;
		boFont = null;
		countFont = null;
		boxImage = null;
		bodyFont = null;
		dialogFrame = null;
		bannerSprites = null;
		amountFont = null;
		hostSprites = null;
		caseOffsetX = 12;
	}


    /**
     * Paints the box reveal dialog and advances its animation.
     * @param g
     *            The graphics context.
     */
    private void paintRevealDialog(Graphics g) {
        g.setColor(-1188417);
        g.drawRect(38, 83, 163, 153);
        g.setColor(-7178423);
        g.drawRect(39, 84, 161, 151);
        g.setColor(0x000000);
        g.fillRect(40, 85, 160 , 150);
        activeFont.drawFrame(g, revealFrame, 101 + caseOffsetX, 145 + caseOffsetY, 0, 0, 0);
        // Frames 2 to 8 overlay a sprite chosen by box number n as 69 + n - 1, so box 1 uses frame
        // 69. In mode 9 ownCaseNumber takes the place of the grid entry.
        if (revealFrame < 9 && revealFrame > 1) {
            if (gameMode == 9) {
                activeFont.drawFrame(g, 69 + ownCaseNumber - 1, 101 + caseOffsetX, 145 + caseOffsetY, 0, 0, 0);
            } else {
                activeFont.drawFrame(g, 69 + caseGrid[curRow][colIndex] - 1, 101 + caseOffsetX,
                        145 + caseOffsetY, 0, 0, 0);
            }
        }
        if (revealFrame == 10) {
            formatCurrent();
            g.setClip(0, 0, 240, 320);
        } else if (revealFrame > 10) {
            String amountText = formatCurrent();
            // Any result longer than nine characters is shown in millions: formatCurrency turns
            // "1M£" into "1 M£", "1.5 M£" or "5 M£" from the amount just formatted.
            if (amountText.length() > 9) {
                amountText = formatCurrency("1M" + '£');
            }
            int x = 104 - (amountFont.stringWidth(amountText) >> 1) + caseOffsetX;
            int y = 158 + caseOffsetY;
            amountFont.lineSpacing = 14;
            amountFont.lineSpacing = 0;
            amountFont.drawString(g, amountText, x - 3, y - 3 + 1);
        }
        if (revealFrame < 12) {
        	if(animTick++ >= 2){
                animTick = 0;
                revealFrame++;
            }
        } else if (gameMode == 9) {
        	if(animTick++ > 1){
                dialogOpen = false;
            }
        } else {
            if (animTick++ > 14) {
                if (gameMode == 2) {
                	revealFrame = 2;
                	dialogOpen = false;
                    selectCase();
                }
            } else if (animTick++ > 1) {
            	if (gameMode != 9) {
                    // caseGrid holds 1-based case numbers, hence the minus one into caseValues. A
                    // value below 13 plays track 4 and sets openedLow, otherwise track 5 and
                    // openedHigh. The currentTrack check skips playTrack when that track is already
                    // current.
                    if (caseValues[caseGrid[prevRow][prevCol] - 1] < 13) {
                        if (currentTrack != 4) {
                        	playTrack(4);
                            openedLow = true;
                        }
                    } else {
                        if (currentTrack != 5) {
                        	playTrack(5);
                            openedHigh = true;
                        }
                    }
                }
            }
        }
    }


    /**
     * Formats the prize value of the box at the given grid position, with its unit suffix.
     * @param row
     *            The grid row
     * @param col
     *            The grid column
     * @return The string
     */
    private String formatCaseValue(int row, int col) {
        String prefix = "", suffix = "";
        // caseGrid entries are 1-based case numbers; caseValues maps a case to an index into
        // prizeValues.
        prefix = "" + prizeValues[caseValues[caseGrid[row][col] - 1]];
        if (caseValues[caseGrid[row][col] - 1] < 0) {
            suffix = prefix + "P";
        } else {
            suffix = prefix + "£";
        }
        return formatWithSeparators(suffix);
    }


    private String formatCurrent() {
        String prefix = "";
        String suffix = "";
        if (gameMode != 9) {
            suffix = formatCaseValue(curRow, colIndex);
        } else {
            if (ownCase > -1) {
                // For ownCase of 0 or more the table value is scaled by 100 and shown in pounds
                // unless the product is below 100. A value of 5 gives 500, shown as "5£"; a value
                // of 0 gives "0P". Negative ownCase reads the entry at its absolute value and
                // always shows pence.
                int pence = prizeValues[Math.abs(ownCase)] * 100;
                if (pence < 100) {
                    prefix = "" + pence;
                    suffix = prefix + "P";
                } else {
                    prefix = "" + (pence / 100);
                    suffix = prefix + '£';
                }
            } else {
                prefix = "" + prizeValues[Math.abs(ownCase)];
                suffix = prefix + "P";
            }
            suffix = formatWithSeparators(suffix);
        }
        return suffix;
    }


    private void loadIgmsFont() {
    	String charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$.";
		loadResources("/igms");
		igmsFont = createFont(0, 0, charset);
		clearResources();
        frameStartTime = System.currentTimeMillis();
    }


	private void paintPauseMenu(Graphics g) {
		 g.setClip(0, 0, 240, 320);
		 if(igmsFont==null) {
			 loadIgmsFont();
		 }
		 clearScreen(g);
	     drawBackground(g);
		 for (int item = 18 - 4, row = 0; item <= 19; item++, row++) {
		     String text = strings[item];
		     if (item == 16) {
		    	 if (musicEnabled) {
		    	     text = text + " " + strings[10];
		    	 } else {
		             text = text + " " + strings[11];
		         }
		    }
	        int textWidth = font.stringWidth(text);
	        int x = 120 - (textWidth >> 1);
	        int y = 160 - (2 - row) * 27 - 10;
	        if (item == 14) {
	            font.palette = 1;
	            font.drawString(g, text, x, y);
	            font.palette = 0;
	        } else {
	            font.drawString(g, text, x, y);
	        }
	        if (menuIndex == item) {
	            font.drawAnimFrame(g, 1, 0, x - 8 - arrowBobOffset - 3, y, 0, 0, 0);
	            font.drawAnimFrame(g, 1, 0, x + textWidth + 8 + arrowBobOffset + 3, y, 1, 0, 0);
	            	advanceArrowBob(5);
	        }
	    }

	    drawSoftKeyLabels(g,34,40);
	    needsRedraw = true;
	}


	private void handlePauseMenuKey() {
		switch (keyAction) {
		case 3:
		case 13:
			menuIndex--;
			if (menuIndex < 14) {
			    menuIndex = 19;
	        }
			needsRedraw = true;
			return;
		case 6:
		case 17:
		case 18:
			activatePauseMenuItem();
        	needsRedraw = true;
        	break;
		case 9:
		case 14:
			menuIndex++;
	        if (menuIndex > 19) {
	        	menuIndex = 14;
	        }
	        needsRedraw = true;
	        return;
		default:
			break;
	      }
    }


    private void activatePauseMenuItem() {
        switch (menuIndex) {
            case 14:
            	exitRequested = true;
            	break;
            case 15:
              backgroundDrawn = true;
              if (inQuiz) {
                currentScreen = 9;
                playTrack(9);
              } else {
            	  setMode(resumeMode);
              }
              // revealFrame at 2 or below means no reveal is under way, so drawStage can be chosen
              // here. resumeInDialog is a one-shot flag cleared once used.
              if (revealFrame <= 2) {
            	   if (resumeInDialog) {
                    drawStage = 3;
                    resumeInDialog = false;
                   } else {
                	drawStage = 1;
            	   }
               }
               frameStartTime = System.currentTimeMillis();
	            break;
            case 16:
            	musicEnabled = !musicEnabled;
            	JukeboxState.setEnabled(musicEnabled);
            	if (!musicEnabled) {
            		stopTrack();
            	}
            if (inQuiz) {
            	playTrack(9);
            }
            break;
	        case 17:
	        	backgroundDrawn = true;
	        	menuIndex = 0;
	        	currentScreen = 24;
		            if (inQuiz) {
		            	playTrack(9);
		            }
	        break;
            case 18:
            if (inQuiz) {
                currentScreen = 23;
                playTrack(9);
                break;
              }
            gameMode = 6;
	        break;
	        case 19:
              currentScreen = 17;
              if (inQuiz) {
            	  playTrack(9);
              }
              break;
            default:
            	break;
          }
           if (gameMode > 1) {
        	   playTrack(9);
          }
    }


    private void paintQuitConfirm(Graphics g) {
    	clearScreen(g);
        String t = strings[21];
        font.drawString(g,t , 120 - (font.stringWidth(t) >> 1), 153);
        drawSoftKeyLabels(g,41,42);
     }


    private void handleQuitConfirm() {
        if (keyAction == 18) {
            previousMode = -1;
            gameMode = 0;
            menuIndex = savedMenuIndex;
            introWait = -10;
            setScreen(21);
            inQuiz = false;
            gameOver = false;
            quizState = 1;
            clearReferences();
        } else {
            if (keyAction != 19) {
                return;
            }
            if (inQuiz) {
                currentScreen = 22;
            } else {
                gameMode = 5;
            }
        }
        needsRedraw = true;
    }


    /**
     * Wraps a message into lines and computes the box that shows it.
     */
    private void setupMessage(int prefixId, String text, int width, int height) {
        wrappedLines = null;
        // An index of -1 wraps text alone; any other index prefixes the table string. Three pixels
        // per side are left for the frame.
        if (prefixId != -1) {
            wrappedLines = messageFont.wrapText(strings[prefixId] + text, width - 6);
        } else {
            wrappedLines = messageFont.wrapText(text, width - 6);
        }
        // A height of -1 shows every wrapped line; any other value fixes the visible line count,
        // and the lines can then be scrolled through firstVisibleLine.
        if (height == -1) {
            visibleLines = wrappedLines.length;
        } else {
        	visibleLines = height;
        }
        firstVisibleLine = 0;
        int boxHeight = visibleLines * 16 + 9;
        boxX = 120 - (width >> 1);
        boxY = (85 - boxHeight) - 1 - 3;
        boxW = width;
        boxH = boxHeight;
        lipCycles = 0;
    }


    private void paintBox(Graphics g, int x, int y, int w, int h) {
        paintFrame(g, x, y, w, h);
        paintLines(g, wrappedLines, y);
    }


    private void paintListBox(Graphics g, String[] lines, int x, int y, int width, int height) {
        paintFrame(g, x, y, width, height);
        paintLines(g, lines, y);
    }


    private void paintFrame(Graphics g, int x, int y, int width, int height) {
    	        g.setClip(x, y, width, height);
    	        int edgeTileWidth = dialogFrame.frameWidth(0);
    	        int sideTileHeight = dialogFrame.frameHeight(1);
    	        int sideY = y + dialogFrame.frameHeight(0);
    	        int topX = x;
    	        int sideTileWidth = dialogFrame.frameWidth(1);
    	        g.setClip(0, 0, 240, 320);
    	        g.setClip(x + 6, y, width - 12, height);
    	       int topEnd = topX + width;
    	       while (topX < topEnd) {
    	             dialogFrame.drawAnimFrame(g, 0, 0, topX, y, 0, 0, 0);
    	             topX += edgeTileWidth;
    	       }
    	        g.setClip(0, 0, 240, 320);
    	        int sideEnd = sideY + height;
    	        g.setClip(x, y, width, height - 6);
    	        while (sideY < sideEnd) {
    	              // draw the left side image
    	              dialogFrame.drawAnimFrame(g, 0, 1, x, sideY, 0, 0, 0);
    	              // fill the rectangle
    	              g.setColor(0xFFFFFF);
    	              g.fillRect(x + sideTileWidth, sideY, width - sideTileWidth, sideTileHeight);
    	              // draw the right side image
    	              dialogFrame.drawAnimFrame(g, 0, 1, x + width, sideY, 1, 0, 0);
    	              // advance to the next row
    	              sideY += sideTileHeight;
    	        }
    	        g.setClip(0, 0, 240, 320);
    	        g.setClip(x, y, width, height);
    	        dialogFrame.drawAnimFrame(g, 0, 2, x, y, 0, 0, 0);
    	        dialogFrame.drawAnimFrame(g, 0, 2, x + width, y, 1, 0, 0);
    	        dialogFrame.drawAnimFrame(g, 0, 2, x, y + height, 2, 0, 0);
    	        dialogFrame.drawAnimFrame(g, 0, 2, x + width, y + height, 3, 0, 0);
    	        g.setClip(0, 0, 240, 320);
    	        g.setClip(x + 6, y, width - 12, height);
    	       int bottomEnd = x + width;
    	       int bottomX = x;
    	       while (bottomX < bottomEnd){
    	             dialogFrame.drawAnimFrame(g, 0, 0, bottomX, y + height, 2, 0, 0);
    	           bottomX += edgeTileWidth;
    	       }
    	       g.setClip(0, 0, 240, 320);
    	        if (gameMode == 0 || gameMode == 4 || gameMode == 7) {
    	              boxImage.drawAnimFrame(g, 0, 0, 120 - 26, y + height - 2, 0, 0, 0);
    	        } else if (gameMode == 9) {
    	              boxImage.drawAnimFrame(g, 0, 0, 84, y + height - 2, 1, 0, 0);
    	        }
    }


    private void paintLines(Graphics g, String[] lines, int startY) {
        int offsetY = startY + 6;
        // Only rows from firstVisibleLine up to visibleLines that actually exist are drawn, 16 pixels
        // apart to match setupMessage. Each row is centred on x 120, not on the box.
        for (int i = firstVisibleLine; i < firstVisibleLine + visibleLines; i++) {
            if (i < lines.length) {
                messageFont.drawString(g, lines[i], 120 - (messageFont
                        .stringWidth(lines[i]) >> 1), offsetY);
                offsetY += 16;
            }
        }
    }


    private String pickRandomMessage() {
        if (openedLow && !openedHigh) {
            // The remainder can be negative, so abs is taken after the modulo, giving 0 or 1.
            // openedLow and openedHigh select the win or loss pool; when both or neither are set, the
            // card checks decide.
            return strings[93 + Math.abs(random.nextInt() % 2)];

        } else if (openedHigh && !openedLow) {
            return strings[99 + Math.abs(random.nextInt() % 2)];
        } else {

            if (!valueRevealed[25] && ownCase != 25 || ownCase == 25
                    && valueRevealed[25]) {
                return strings[101 + Math.abs(random.nextInt() % 4)];
            } else if (valueRevealed[25] && ownCase != 25
                    || valueRevealed[24] || valueRevealed[23]
                    || valueRevealed[22] || valueRevealed[21]) {
                if (!valueRevealed[25] && ownCase != 25 || !valueRevealed[24]
                        || !valueRevealed[23] || !valueRevealed[22]
                        || !valueRevealed[21]) {
                    int choice = 0;
                    // pick a message other than the previous one
                    while ((choice = Math.abs(random.nextInt())%3) == lastMessageIndex);
                    lastMessageIndex = choice;
                    return strings[111 + lastMessageIndex];
                }

                return strings[108 + Math.abs(random.nextInt() % 3)];
            } else {
                return strings[105 + Math.abs(random.nextInt() % 3)];
            }
        }
    }


    private String pickAnnouncement() {

        if (!dealTaken) {
            int hits = countClosed() + 1;

            if (hits == 2)
                return strings[130 + Math.abs(random.nextInt() % 3)];
            else if (!valueRevealed[25]) {
                return strings[136 + Math.abs(random.nextInt() % 3)];
            } else {
                if (hits == 5) {

                    if (exactlyOneUnrevealed()) {
                        return strings[133 + Math.abs(random.nextInt() % 3)];
                    }
                }
                int choice = 0;
                while ((choice = Math.abs(random.nextInt())%4) == lastAnnouncementIndex);
                lastAnnouncementIndex = choice;

                return strings[139 + lastAnnouncementIndex];
            }

        } else {

            if (!valueRevealed[25] && ownCase != 25 || ownCase == 25
                    && valueRevealed[25])
                return strings[128 + Math.abs(random.nextInt() % 2)];
            else {
                return strings[125 + Math.abs(random.nextInt() % 3)];
            }
        }
    }


    private static boolean exactlyOneUnrevealed() {
        int unrevealed = 0;
        for (int caseIndex = 21; caseIndex < 24; caseIndex++) {
            if (!valueRevealed[caseIndex]) {
                unrevealed++;
            }
        }
        if (unrevealed == 1) {
            return true;
        } else{
        return false;
        }
    }


    private void paintStartupLoading(Graphics graphics) {
        if (backgroundDrawn) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 320);
            paintProgressBar(graphics);
            backdropSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
        }
        try {
            switch (animTick++) {
            case 1: {
            	loadProgress = 10;
            	Vector lines = new Vector();
                strings = loadStrings("/aboutmaster_7.str");
                for (int i = 1; i < 12; i++) {
                    lines.addElement(strings[i]);
                }
            	strings = loadStrings("/aboutport_7.str");
                for (int i = 1; i < 34; i++) {
                    lines.addElement(strings[i]);
                }
	            aboutLines = new String[lines.size()];
	            lines.copyInto(aboutLines);
            	quizIntroText = loadStrings("/introminigame_7.str");
                strings = loadStrings("/strings_7.str");
	            break;
            }
            case 2: {
            	loadProgress = 20;
		     	logoImage = loadImage("/endemol.png");
                break;
            }
            case 3: {
            	loadProgress = 35;
            	initData();
            	break;
            }
            case 4: {
            	loadProgress = 50;
                loadResources("/f");
                messageFont = createFont(1, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$");
                font = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$");
                clearResources();
                break;
            }
            case 5: {
            	loadProgress = 65;
            	String charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$.";
            	loadResources("/igms");
            	igmsFont = createFont(0, 0, charset);
            	clearResources();
            	break;
            }
            case 6: {
            	loadProgress = 75;
                loadResources("/ab");
                bankerBackground = createFont(0, 0, null);
                clearResources();
            	break;
            }
            case 7: {
            	loadProgress = 75;
            	break;
            }
            case 8: {
            	loadProgress = 100;
                loadResources("/ep");
                boardSprites = createFont(0, 0, null);// board sprites
                clearResources();
                break;
            }
            case 9: {
                loadProgress = 100;
                loadResources("/sf");
                sfFont = createFont(0, 0, "£0123456789,P.M");
                createFont(1, 0, "£0123456789,P.M");
                clearResources();
                break;
            }
            case 10: {

                loadProgress = 100;
                loadResources("/gl");
                backdropSprite = createFont(1, 0, null);
                clearResources();
                setScreen(3);
                break;
            }
            default:
                break;
            }
        } catch (Exception _ex) {
        }
        paintProgressBar(graphics);
        needsRedraw = true;
    }


    private void paintGameLoading(Graphics graphics) {
        clearScreen(graphics);
        paintProgressBar(graphics);
        if (animTick >= 0) {
			font.drawStringInBox(graphics, formatWithSeparators("£"
					+ prizeValues[(animTick * 2) + 9]), 0, 279, 240, 0, 14, 3);
        } else {
			font.drawStringInBox(graphics, formatWithSeparators("£" + prizeValues[3]),
					0, 279, 240, 0, 14, 3);
        }
        paintProgressBar(graphics);
        try {
            switch (animTick++) {
            case 1: {
                restartMenuTrack = true;
                boardSprites = null;
                loadResources("/w");
                hostSprites = createFont(2, 0, null);
                backgroundSprites = createFont(1, 0, null);

                clearResources();
                break;
            }
            case 2: {
            	loadProgress = 30;
                loadResources("/b");

		    	caseSprites = createFont(0, 0, "£0123456789,P.M");

                clearResources();
                break;
            }
            case 3: {
            	loadProgress = 40;
		     	activeFont = caseSprites;
                break;
            }
            case 4: {
            	loadProgress = 50;
                loadResources("/pt");
                bannerSprites = createFont(1, 0, null);
                amountFont = createFont(2, 0, "£0123456789,P.M");
                clearResources();
                amountFont.fixedWidth = true;
                loadResources("/bo");
               	boFont = createFont(0, 0, null);
                bodyFont = createFont(1, 0, "£0123456789,P.M");
                clearResources();
                break;
            }
            case 5: {
            	loadProgress = 70;
                loadResources("/d");
                dialogFrame = createFont(0, 0, null);
                boxImage = createFont(1, 0, null);
                clearResources();
                break;
            }
            case 6: {
            	loadProgress = 90;
                break;
            }
            case 7: {
            	loadProgress = 100;
            	loadResources("/igmus");
                createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$.");
            	clearResources();
                loadResources("/c");
               	backSprites = createFont(0, 0, null);
                clearResources();
                loadResources("/cf");
                countFont = createFont(0, 0, "£0123456789,P.M");
                clearResources();
                loadResources("/bo");
               	boFont = createFont(0, 0, null);
                bodyFont = createFont(1, 0, "£0123456789,P.M");
                clearResources();
                initTiles();
            	break;
            }
            case 8: {
                lipFrame = 0;
                loadResources("/s");
                cardPanel = createFont(0, 0, null);
                clearResources();
                loadProgress = 100;
                gameMode = -1;
                introStep = 62;
                hostFrame = 0;
                setMode(0);
                animFlags = 128;
                setScreen(10);
                setupMessage(62,
                        "",
                        206, -1);
                animTick = 0;
                break;
            }
            default:
                break;
            }
        } catch (Exception _ex) {
        }
        drawSoftKeyLabels(graphics, 40, 40);
        needsRedraw = true;
    }


	private static void paintProgressBar(Graphics g) {
	    g.setClip(0, 0, 240, 320);
		g.setColor(barFrameColor);
	   	g.drawRoundRect(89, 294, 60 + 1, 2 + 1, 2, 2);
		g.setColor(barFillColor);
		g.fillRect(90, 295, loadProgress * 60 / 100, 2);
	}


    private static BitmapFont createFont(int index, int offset, String charset) {
    	try {
    		// Any load failure returns null, so callers must check for it. paintPauseMenu does this for
    		// igmsFont and reloads it.
    		BitmapFont loaded = new BitmapFont(charset);
    		loaded.load(getResource(index), offset);
    		return loaded;
    	} catch (Exception _ex) {
    		return null;
    	}
    }


    // Loading step 3. The tables that the later steps and the game read are set up where they
    // are declared or when a game starts, so nothing is left to prepare here.
    private static void initData() {
    }


    private void paintCentered(Graphics graphics) {
        clearScreen(graphics);
        bankerBackground.palette = 1;
        bankerBackground.drawFrame(graphics, 2,120, 160, 0, 0, 0);
    }


    private void paintMenuBox(Graphics graphics) {
        graphics.setClip(panelCenterX - panelHalfWidth - 1, panelCenterY - panelHalfHeight, (1 + (2 * panelHalfWidth)) + 1,
                (2 * panelHalfHeight) + 1);
        graphics.setClip(panelCenterX - panelHalfWidth - 1, panelCenterY - panelHalfHeight, (1 + (2 * panelHalfWidth)) + 1,
                (2 * panelHalfHeight) + 1 + 1);
        paintCentered(graphics);
        // The border lines
        graphics.setColor(-11640626);
        graphics.drawLine(panelCenterX - panelHalfWidth - 1, panelCenterY - panelHalfHeight, 240, panelCenterY - panelHalfHeight);

        graphics.drawLine(panelCenterX - panelHalfWidth - 1, panelCenterY + panelHalfHeight, 240, panelCenterY + panelHalfHeight);


        graphics.setClip(0, 0, 240, 320);
        fillTranslucent(graphics, 0, panelCenterY - panelHalfHeight, 240, panelHalfHeight << 1, 128);
    }


    // Fills a rectangle row by row with one colour of the given alpha
    private static void fillTranslucent(Graphics graphics, int x, int y, int width, int height, int alpha) {
        int[] row = new int[width];
        int color = alpha << 24 & ~0xffffff;
        for (int i = 0; i < width; i++) {
            row[i] = color;
        }
        for (int lineY = y; lineY <= y + height; lineY++) {
            graphics.drawRGB(row, 0, width, x, lineY, width, 1, true);
        }
    }


    // The panel of the option, help, controls and name pages: the main menu's band and border
    // lines, at rest between the title and the soft keys.
    private void drawPagePanel(Graphics graphics) {
        fillTranslucent(graphics, 0, 24, 240, 276, 128);
        graphics.setColor(-11640626);
        graphics.drawLine(0, 24, 240, 24);
        graphics.drawLine(0, 300, 240, 300);
    }


    // The main menu paints only its box; this repaints the background above and below it.
    private void drawAroundMenuBox(Graphics graphics) {
        graphics.setClip(0, 0, 240, panelCenterY - panelHalfHeight);
        drawBackground(graphics);
        graphics.setClip(0, panelCenterY + panelHalfHeight + 1, 240, 320);
        drawBackground(graphics);
        graphics.setClip(0, 0, 240, 320);
    }


    private void drawMainMenu(Graphics graphics) {
        infoScroll = 0;
        menuTextIds = mainMenuTextIds;
        loadMenuAssets();
        int i = 0;
        paintMenuBox(graphics);
        drawAroundMenuBox(graphics);
        // Items are drawn only after the slide-in has brought panelHalfHeight to 104.
        for (; i < menuTextIds.length && panelHalfHeight == 104; i++) {
            String label = strings[menuTextIds[i]];
            if (i == 8) {
                if (musicEnabled) {
                    label = new StringBuffer().append(label).append(" ").append(strings[10]).toString();
                } else {
                    label = new StringBuffer().append(label).append(" ").append(strings[11]).toString();
                }
            }
            int width = font.stringWidth(label);
            int x = 240 - width >> 1;
            int y;
            if (menuTextIds.length % 2 == 1) {
                y = 160 - ((menuTextIds.length >> 1) - i) * 22 - 8;
            } else {
                y = 160 - ((menuTextIds.length >> 1) - i) * 22 + 3;
            }
            if (menuIndex == i) {
                drawMenuCursor(graphics, 0, x, y, width, 1);
            }
            // Entry 208 is the one that sets exitRequested. font.palette is shared, so it must go
            // back to 0 for the other entries.
            if (menuTextIds[i] == 208) {
                font.palette = 1;
                font.drawString(graphics, label, x, y);
                font.palette = 0;
            } else {
                font.drawString(graphics, label, x, y);
            }
        }
        if (panelHalfHeight == 104) {
            String label = strings[210];
            messageFont.drawString(graphics, new StringBuffer().append(label).append(" ").append(selectedIndex).toString(),
                    240 - messageFont.stringWidth(new StringBuffer().append(label).append(" ").append(selectedIndex).toString()) >> 1, 288);
            drawSoftKeyLabels(graphics, 34, 40);
        }
        // slide-in animation: intro first, then the menu items
        if (panelHalfWidth == 120) {
            panelHalfHeight += 6;
            if (panelHalfHeight >= 104) {
                panelHalfHeight = 104;
            }
        } else {
            drawSoftKeyLabels(graphics, 40, 40);
            panelHalfWidth += 10;
            if (panelHalfWidth >= 120) {
                panelHalfWidth = 120;
            }
        }
        needsRedraw = true;
    }


    private void drawMenuCursor(Graphics graphics, int symbolSet, int x, int y, int width, int animate) {
        width += 2;
        // Because of short-circuit evaluation, animTick only advances when animate is 1, and
        // the bob then steps on every 6th call.
        if (animate == 1 && animTick++ > 4) {
            animTick = 0;
            if (arrowBobReturning) {
                arrowBobOffset -= 2;
                if (arrowBobOffset <= 0) {
                    arrowBobReturning = false;
                }
            } else {
                arrowBobOffset += 2;
                if (arrowBobOffset >= 4) {
                    arrowBobReturning = true;
                }
            }
        }
        // Entries 2 and 3 use drawLock, while all other entries use font symbols with mirrored
        // orientation.
        if (menuTextIds[menuIndex] != 2 && menuTextIds[menuIndex] != 3) {
            font.drawAnimFrame(graphics, 1, symbolSet, x - 8 - arrowBobOffset - 2, y, 0, 0, 0);
            font.drawAnimFrame(graphics, 1, symbolSet, x + width + 8 + arrowBobOffset, y, 1, 0, 0);
            return;
        }
        drawLock(graphics, x - 8 - arrowBobOffset - 8, y, 0);
        drawLock(graphics, x + width + 8 + arrowBobOffset - 6, y, 0);
    }


    private void handleMainMenuInput() {
        if (panelHalfHeight != 104) {
            return;
        }
        switch (keyAction) {
            case 3:
            case 13:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuTextIds.length - 1;
                }
                needsRedraw = true;
                return;
            case 6:
            case 17:
            case 18:
                selectMainMenuItem();
                needsRedraw = true;
                break;
            case 9:
            case 14:
                menuIndex++;
                if (menuIndex > menuTextIds.length - 1) {
                    menuIndex = 0;
                }
                needsRedraw = true;
                return;
            default:
                break;
        }
    }


    private void initNameEntry() {
        askKeepName = nameSaved;
        nameChoice = 0;
        setScreen(19);
        loadProgress = 5;
        animTick = -1;
        tapCycleLength = 0;
        tapIndex = 0;
        committedChars = 0;
        enteredText = "";
        pendingKey = -1;
        nameFull = false;
    }


    private void selectMainMenuItem() {
        menuTrackEnded = false;
        restartMenuTrack = true;
        firstEntry = true;
        savedMenuIndex = menuIndex;
        switch (menuTextIds[menuIndex]) {
            case 3:
                return;
            case 4:
                setScreen(27);
                menuIndex = 8;
                playTrack(9);
                return;
            case 5:
                menuIndex = 0;
                setScreen(24);
                playTrack(9);
                return;
            case 6:
                setScreen(16);
                playTrack(9);
                return;
            case 7:
                setScreen(17);
                playTrack(9);
                break;
            case 207:
                // With no count and no time left, this only raises busy2 instead of
                // opening name entry.
                if (selectedIndex == 0 && balance == 0L) {
                    busy2 = true;
                    return;
                }
                initNameEntry();
                gameOver = false;
                playTrack(9);
                return;
            case 208:
                stopTrack();
                exitRequested = true;
                return;
            default:
                break;
        }
    }


    // Counts the rows of five scores that are all set; everything counts when all is unlocked
    private void updateUnlockedRows() {
        completedRows = 0;
        for (int row = 0; row < 4; row++) {
            int complete = 1;
            for (int column = 0; column < 5; column++) {
                if (levelScores[column + row * 5] == 0) {
                    complete = 0;
                    break;
                }
            }
            if (complete == 0) {
                break;
            }
            completedRows++;
        }
        if (allUnlocked) {
            completedRows = 3;
            for (int i = 0; i < 19; i++) {
                if (levelScores[i] == 0) {
                    levelScores[i] = 250000;
                }
            }
        }
    }


    private void drawInfoPage(Graphics graphics) {
        drawBackground(graphics);
        drawCenteredText(graphics, strings[6], 5);
        int y = 67;
        for (int line = infoScroll; line < infoScroll + 11; line++) {
            String text;
            if (line == 1) {
                text = new StringBuffer().append(aboutLines[line]).append(" ").append(appVersion).toString();
            } else {
                text = aboutLines[line];
            }
            if (!text.equals("^")) {
                font.drawStringInBox(graphics, text, 0, y, 240, 320, 14, 17);
            }
            y += 17;
            if (line + 1 >= aboutLines.length) {
                break;
            }
        }
        scrollUp = false;
        scrollDown = false;
        graphics.setColor(-1);
        drawSlantedBands(graphics, 125, 288, 125, 288, 10, scrollDown, scrollUp, 4);
        drawSoftKeyLabels(graphics, 40, 35);
    }


    private void handleInfoInput() {
        switch (keyAction) {
            case 19:
                setScreen(8);
                needsRedraw = true;
                break;
            default:
                break;
        }
        keyAction = -1;
    }


    private void drawOptionsPage(Graphics graphics) {
        backgroundDrawn = false;
        drawBackground(graphics);
        drawPagePanel(graphics);
        drawCenteredText(graphics, strings[4], 5);
        drawSoftKeyLabels(graphics, 34, 35);
        int y = listRowY(0, 2);
        for (int item = 8; item < 10; item++) {
            String text;
            int width;
            if (item != 8) {
                text = strings[optionTextIds[item - 8]];
                width = font.stringWidth(strings[optionTextIds[item - 8]]);
            } else {
                width = font.stringWidth(new StringBuffer().append(strings[optionTextIds[item - 8]]).append(" ").append(strings[11]).toString());
                text = new StringBuffer().append(strings[optionTextIds[item - 8]]).append(" ").append(musicEnabled ? strings[10] : strings[11]).toString();
            }
            font.drawString(graphics, text, 120 - (width >> 1), y);
            if (menuIndex == item && item == 8) {
                drawSideArrows(graphics, 0, (240 - width >> 1) - 16, y, (240 + width >> 1) + 16);
            } else if (menuIndex == item && item != 8) {
                drawLock(graphics, (240 - width >> 1) - 16 - arrowBobOffset - 2, y, 0);
                drawLock(graphics, (240 + width >> 1) + 16 + arrowBobOffset + 2, y, 8);
            }
            y = listRowY(item + 1 - 8, 2);
        }
        advanceArrowBob(5);
        needsRedraw = true;
    }


    private void handleOptionsInput() {
        if (keyAction != 6 && keyAction != 18 && keyAction != 17) {
            if (keyAction == 19) {
                setScreen(8);
                menuIndex = savedMenuIndex;
                return;
            }
            if (keyAction == 3 || keyAction == 9 || keyAction == 14 || keyAction == 13) {
                if (menuIndex == 8) {
                    menuIndex = 9;
                    return;
                }
                if (menuIndex == 9) {
                    menuIndex = 8;
                }
            }
        } else if (menuIndex == 8) {
            musicEnabled = !musicEnabled;
            JukeboxState.setEnabled(musicEnabled);
            if (musicEnabled) {
                playTrack(9);
                return;
            }
            stopTrack();
            return;
        }
    }


    // Shows the progress text for a few frames, clears the saved data, then returns
    private void drawResetPage(Graphics graphics) {
        drawBackground(graphics);
        drawSoftKeyLabels(graphics, 40, 40);
        font.drawStringInBox(graphics, strings[49], 0, 279, 240, 0, 14, 3);
        // Counted from the value animTick has on entry: calls 1 and 2 only show the text,
        // calls 3 and 4 both clear the data, and call 5 returns to the options page with item 9
        // selected.
        animTick++;
        if (animTick <= 2) {
            needsRedraw = true;
            return;
        }
        if (animTick > 4) {
            setScreen(27);
            menuIndex = 9;
        } else if (animTick > 2) {
            playerName = "XXX";
            enteredText = "";
            nameSaved = false;
            bestNoDealScore = 0;
            worstNoDealScore = 0;
            bestDealScore = 0;
            worstDealScore = 0;
            totalWinnings = 0L;
            penceCarry = 0;
            for (int i = 0; i < 20; i++) {
                scoreHistory[i] = 0;
            }
            for (int i = 0; i < 20; i++) {
                levelScores[i] = 0;
            }
            allUnlocked = false;
            unlockCodeIndex = 0;
        }
        needsRedraw = true;
    }


    private void handleResetConfirmInput() {
        if (keyAction == 18) {
            setScreen(28);
            needsRedraw = true;
            return;
        }
        if (keyAction == 19) {
            setScreen(27);
            menuIndex = 9;
            needsRedraw = true;
        }
    }


    private void drawChoicePage(Graphics graphics) {
        backgroundDrawn = false;
        drawBackground(graphics);
        drawPagePanel(graphics);
        drawCenteredText(graphics, strings[5], 5);
        drawSoftKeyLabels(graphics, 34, 35);
        int y = listRowY(0, 2);
        for (int item = 0; item < 2; item++) {
            int width = font.stringWidth(strings[choiceTextIds[item]]);
            font.drawString(graphics, strings[choiceTextIds[item]], 120 - (width >> 1), y);
            if (menuIndex == item) {
                drawSideArrows(graphics, 0, (240 - width >> 1) - 16, y, (240 + width >> 1) + 16);
            }
            y = listRowY(item + 1, 2);
        }
        advanceArrowBob(5);
        needsRedraw = true;
    }


    // Y position of a row in a list of rows centred on the screen
    private static int listRowY(int row, int count) {
        if (count % 2 == 1) {
            return 160 - ((count >> 1) - row) * 22 - 8;
        }
        return 160 - ((count >> 1) - row) * 22 + 3;
    }


    private static void drawSideArrows(Graphics graphics, int symbolSet, int leftX, int y, int rightX) {
        font.drawAnimFrame(graphics, 1, symbolSet, leftX - arrowBobOffset, y, symbolSet == 1 ? 1 : 0, 0, 0);
        font.drawAnimFrame(graphics, 1, symbolSet, rightX + arrowBobOffset, y, symbolSet == 1 ? 0 : 1, 0, 0);
    }


    private static void advanceArrowBob(int delay) {
        if (animTick++ > delay) {
            animTick = 0;
            if (arrowBobReturning) {
                arrowBobOffset -= 2;
                if (arrowBobOffset <= 0) {
                    arrowBobReturning = false;
                    return;
                }
            } else {
                arrowBobOffset += 2;
                if (arrowBobOffset >= 4) {
                    arrowBobReturning = true;
                }
            }
        }
    }


    private void handleChoiceInput() {
        if (keyAction != 3 && keyAction != 9 && keyAction != 13 && keyAction != 14) {
            if (keyAction == 6 || keyAction == 17 || keyAction == 18) {
                if (menuIndex == 0) {
                    currentScreen = 25;
                    textLines = null;
                    return;
                }
                currentScreen = 26;
                return;
            }
            if (keyAction == 19) {
                // gameMode 5 takes priority over inQuiz here, while handleTextPageInput checks
                // inQuiz first.
                if (gameMode == 5) {
                    setScreen(10);
                    menuIndex = 17;
                    gameMode = 5;
                    return;
                }
                if (inQuiz) {
                    menuIndex = 17;
                    setScreen(22);
                    return;
                }
                setScreen(8);
                menuIndex = savedMenuIndex;
            }
        } else {
            if (menuIndex == 0) {
                menuIndex = 1;
                return;
            }
            if (menuIndex == 1) {
                menuIndex = 0;
                return;
            }
        }
    }


    private void drawHelpPage(Graphics graphics) {
        drawBackground(graphics);
        drawPagePanel(graphics);
        String title = strings[12];
        drawCenteredText(graphics, title, 3);
        String page = new StringBuffer().append("[").append(menuIndex + 1).append("/").append(5).append("]").toString();
        font.drawString(graphics, page, 120 - (font.stringWidth(page) >> 1), 29);
        drawSideArrows(graphics, 1, (240 - igmsFont.stringWidth(title) >> 1) - 5, 5, (240 + igmsFont.stringWidth(title) >> 1) + 2);
        advanceArrowBob(5);
        // The wrapped text of strings[171 + menuIndex] is cached. Every page change and every exit
        // sets textLines to null so the right page is wrapped again.
        if (textLines == null) {
            textLines = font.wrapText(strings[171 + menuIndex], 240);
        }
        int[] area = {0, 31, 240, 264};
        drawTextLines(graphics, textLines, area, 14, 3, 12, font, true);
        drawSoftKeyLabels(graphics, 36, 35);
        needsRedraw = true;
    }


    private void handleHelpInput() {
        if (keyAction != 18 && keyAction != 7 && keyAction != 16 && keyAction != 17 && keyAction != 6) {
            if (keyAction != 5 && keyAction != 15) {
                if (keyAction == 19) {
                    setScreen(24);
                    textLines = null;
                    menuIndex = 0;
                    lineIndex = 0;
                    return;
                }
                if (keyAction != 9 && keyAction != 14) {
                    if ((keyAction == 3 || keyAction == 13) && lineIndex > 0) {
                        lineIndex--;
                    }
                } else if (lineIndex + 12 < textLines.length) {
                    lineIndex++;
                    return;
                }
                return;
            }
            changeHelpPage(-1);
            return;
        }
        changeHelpPage(1);
    }


    private void changeHelpPage(int step) {
        textLines = null;
        menuIndex += step;
        if (menuIndex > 4) {
            menuIndex = 0;
        } else if (menuIndex < 0) {
            menuIndex = 4;
        }
        lineIndex = 0;
    }


    // Draws up to maxLines lines from lineIndex, vertically centred in area {x, y, width, height}
    private void drawTextLines(Graphics graphics, String[] lines, int[] area, int lineHeight, int lineGap, int maxLines,
            BitmapFont textFont, boolean centered) {
        int x = area[0];
        int top = area[1];
        int length = lines.length;
        int visible = length > maxLines ? maxLines : length;
        int y;
        if (visible % 2 == 1) {
            y = top + ((area[3] >> 1) - ((visible - 1) * (lineHeight + lineGap) >> 1) - (lineHeight >> 1));
        } else {
            y = top + ((area[3] >> 1) - (visible * (lineHeight + lineGap) >> 1) + (lineGap >> 1));
        }
        // Reading lines up to lineIndex + visible relies on lineIndex never exceeding
        // lines.length - maxLines, which the down-scroll check in handleHelpInput keeps.
        for (int line = this.lineIndex; line < this.lineIndex + visible; line++) {
            if (centered) {
                textFont.drawStringInBox(graphics, lines[line].trim(), x, y, area[2], area[3], lineHeight, 17);
            } else {
                textFont.drawStringInBox(graphics, lines[line].trim(), x, y, area[2], area[3], lineHeight, 20);
            }
            if (line + 1 > lines.length) {
                break;
            }
            y += lineHeight + lineGap;
        }
        if (this.lineIndex + maxLines < lines.length) {
            font.drawAnimFrame(graphics, 1, 4, 116, 305, 0, 0, 0);
        }
        if (this.lineIndex > 0) {
            font.drawAnimFrame(graphics, 1, 4, 116, 304, 2, 0, 0);
        }
    }


    private void drawControlsPage(Graphics graphics) {
        drawBackground(graphics);
        drawPagePanel(graphics);
        graphics.setColor(204, 204, 204);
        drawCenteredText(graphics, strings[13], 5);
        String headerText = strings[58];
        int headerWidth = font.stringWidth(headerText);
        int headerX = 240 - headerWidth >> 1;
        font.drawString(graphics, headerText, headerX, 35);
        graphics.drawLine(headerX, 52, headerX + headerWidth, 52);
        int y = drawKeyBox(graphics, "2", 109, 63, strings[53]);
        y += 22;
        drawKeyBox(graphics, "4", 51, y, strings[54]);
        int rowBottom = drawKeyBox(graphics, "6", 167, y, strings[55]);
        rowBottom += 22;
        int sectionY = drawKeyBox(graphics, "8", 109, rowBottom, strings[56]);
        sectionY += 38;
        String sectionText = strings[59];
        int sectionWidth = font.stringWidth(sectionText);
        int sectionX = 240 - sectionWidth >> 1;
        font.drawString(graphics, sectionText, sectionX, sectionY);
        sectionY += 16;
        graphics.drawLine(sectionX, sectionY + 1, sectionX + sectionWidth, sectionY + 1);
        sectionY += 15;
        int firstWidth = font.stringWidth(strings[60]);
        int secondWidth = font.stringWidth(strings[61]);
        int textX = (218 - (firstWidth > secondWidth ? firstWidth : secondWidth) >> 1) - 3;
        drawKeyBox(graphics, "5", textX - 10, sectionY, null);
        textX += 25;
        int textY = sectionY + 11 - 16 - 1;
        font.drawString(graphics, strings[60], textX, textY);
        textY += 19;
        font.drawString(graphics, strings[61], textX, textY);
        drawSoftKeyLabels(graphics, 40, 35);
    }


    // Draws a framed key with an optional label below it; returns the y used for the label row
    private static int drawKeyBox(Graphics graphics, String key, int x, int y, String label) {
        graphics.setColor(136, 136, 136);
        graphics.drawRect(x - 1, y - 1, 24, 24);
        graphics.setColor(204, 204, 204);
        graphics.drawRect(x, y, 22, 22);
        font.drawString(graphics, key, x + 11 - (font.stringWidth(key) >> 1), y + 11 - 8);
        if (label != null) {
            y += 28;
            font.drawString(graphics, label, x + 11 - (font.stringWidth(label) >> 1), y + 3);
        }
        return y;
    }


    private void handleControlsInput() {
        if (keyAction == 19) {
            setScreen(24);
            menuIndex = 1;
        }
    }


    private void handleToggleInput() {
        // In mode 0, back returns to screen 8. In the other mode, select clears animTick and
        // gameMode before moving to screen 21.
        if (gameMode == 0) {
            if (keyAction == 19) {
                setScreen(8);
                toggleChoice = 0;
                return;
            }
            if (keyAction == 5 || keyAction == 15 || keyAction == 7 || keyAction == 16) {
                if (toggleChoice == 0) {
                    toggleChoice = 1;
                } else {
                    toggleChoice = 0;
                }
                needsRedraw = true;
                return;
            }
        } else {
            if (keyAction == 5 || keyAction == 15 || keyAction == 7 || keyAction == 16) {
                if (toggleChoice == 0) {
                    toggleChoice = 1;
                } else {
                    toggleChoice = 0;
                }
                needsRedraw = true;
                return;
            }
            if (keyAction == 6 || keyAction == 17) {
                animTick = 0;
                gameMode = 0;
                setScreen(21);
                toggleChoice = 0;
                needsRedraw = true;
            }
        }
    }


    // Shifts the history left by one and appends the last score
    private void pushScoreHistory() {
        int[] shifted = new int[scoreHistory.length];
        System.arraycopy(scoreHistory, 1, shifted, 0, shifted.length - 1);
        if (currentScore >= 100) {
            shifted[shifted.length - 1] = currentScore / 100;
        } else {
            shifted[shifted.length - 1] = currentScore;
        }
        System.arraycopy(shifted, 0, scoreHistory, 0, scoreHistory.length);
    }


    private void drawTextPage(Graphics graphics) {
        drawBackground(graphics);
        drawLines(graphics, font.wrapText(strings[20], 240), 14, 3, font, false);
        drawSoftKeyLabels(graphics, 41, 42);
    }


    private void handleTextPageInput() {
        if (keyAction == 18) {
            busy2 = true;
            needsRedraw = true;
            return;
        }
        // inQuiz wins over gameMode 5, and only then does back fall through to screen 8.
        if (keyAction == 19) {
            if (inQuiz) {
                setScreen(22);
                return;
            }
            if (gameMode == 5) {
                setScreen(10);
                gameMode = 5;
                needsRedraw = true;
                return;
            }
            setScreen(8);
            needsRedraw = true;
        }
    }


    private void drawNameEntry(Graphics graphics) {
        drawBackground(graphics);
        drawPagePanel(graphics);
        graphics.setColor(255, 255, 255);
        String heading = strings[askKeepName ? 46 : 43];
        font.drawString(graphics, heading, 120 - (font.stringWidth(heading) >> 1), 125);
        String subheading = strings[askKeepName ? 47 : 44];
        int width = font.stringWidth(subheading);
        font.drawString(graphics, subheading, 120 - (width >> 1), 149);
        if (!askKeepName) {
            int nameWidth = font.stringWidth(enteredText);
            int nameX = 120 - (nameWidth >> 1);
            if (enteredText.length() > 0) {
                font.drawString(graphics, enteredText, nameX, 169);
            }
            if (!nameFull) {
                font.drawString(graphics, String.valueOf(pendingChar), nameX + nameWidth, 169);
                graphics.drawLine(nameX + nameWidth, 187, nameX + nameWidth + font.stringWidth(String.valueOf(pendingChar)),
                        187);
            }
            String hint = new StringBuffer().append("3 - 9 ").append(strings[45]).toString();
            int hintWidth = font.stringWidth(hint);
            graphics.drawLine(120 - (hintWidth >> 1), 239, 120 + (hintWidth >> 1), 239);
            // the hint is split into two lines at its last comma
            int commaIndex = hint.lastIndexOf(',');
            String firstLine = hint.substring(0, commaIndex + 1);
            font.drawString(graphics, firstLine, 120 - (font.stringWidth(firstLine) >> 1), 247);
            String secondLine = hint.substring(commaIndex + 2, hint.length());
            font.drawString(graphics, secondLine, 120 - (font.stringWidth(secondLine) >> 1), 266);
            drawSoftKeyLabels(graphics, committedChars > 2 ? 34 : 40, 35);
        } else {
            font.drawString(graphics, new StringBuffer().append("''").append(playerName).append("''").toString(),
                    120 - (font.stringWidth(new StringBuffer().append("''").append(playerName).append("''").toString()) >> 1), 169);
            int y = 213;
            for (int item = 0; item < 2; item++) {
                int itemWidth = font.stringWidth(strings[nameChoiceTextIds[item]]);
                font.drawString(graphics, strings[nameChoiceTextIds[item]], 120 - (itemWidth >> 1), y);
                if (nameChoice == item) {
                    drawSideArrows(graphics, 0, (240 - itemWidth >> 1) - 16, y, (240 + itemWidth >> 1) + 16);
                }
                y += 22;
            }
            advanceArrowBob(5);
            drawSoftKeyLabels(graphics, 34, 35);
        }
        needsRedraw = true;
    }


    private void checkCharTimeout() {
        // A pending multi-tap character is committed after one second without another press.
        // lastTick is set to -1 afterwards, and pendingKey set to -1 keeps the character from
        // being committed twice.
        if (pendingKey > -1 && System.currentTimeMillis() - lastTick > 1000L
                && enteredText.length() != 9) {
            tapIndex = 0;
            tapCycleLength = 0;
            enteredText = enteredText + pendingChar;
            pendingChar = ' ';
            committedChars++;
            pendingKey = -1;
            if (committedChars > 8) {
                nameFull = true;
            }
            lastTick = -1L;
            needsRedraw = true;
        }
    }


    private void handleNameEntryInput() {
        needsRedraw = true;
        if (!askKeepName) {
            if (keyAction == 12) {
                if (enteredText.length() > 0) {
                    nameFull = false;
                    if (pendingKey == -1) {
                        enteredText = enteredText.substring(0, enteredText.length() - 1);
                        committedChars--;
                    }
                    pendingKey = -1;
                    pendingChar = ' ';
                    tapIndex = 0;
                    tapCycleLength = 0;
                    return;
                }
            } else {
                if (keyAction != 18) {
                    if (keyAction == 19) {
                        setLockCount(3);
                        enteredText = playerName;
                        tapIndex = 0;
                        tapCycleLength = 0;
                        pendingChar = ' ';
                        committedChars = 0;
                        pendingKey = -1;
                        nameFull = false;
                        if (nameSaved) {
                            askKeepName = true;
                            backgroundDrawn = true;
                            return;
                        }
                        setScreen(8);
                        return;
                    }
                    pressDigit(keyAction);
                    return;
                }
                if (enteredText.length() > 2) {
                    if (pendingKey != -1) {
                        tapIndex = 0;
                        tapCycleLength = 0;
                        enteredText = enteredText + pendingChar;
                    }
                    pendingChar = ' ';
                    playerName = enteredText;
                    nameSaved = true;
                    if (gameOver) {
                        initBoard();
                        return;
                    }
                    clearImages();
                    setScreen(18);
                    return;
                }
            }
        } else {
            if (keyAction == 18 || keyAction == 17 || keyAction == 6) {
                if (nameChoice == 0) {
                    nameSaved = true;
                    enteredText = playerName;
                    if (gameOver) {
                        initBoard();
                        return;
                    }
                    clearImages();
                    setScreen(18);
                    return;
                }
                setLockCount(3);
                enteredText = "";
                askKeepName = false;
                nameFull = false;
                backgroundDrawn = true;
                return;
            }
            if (keyAction == 19) {
                setScreen(8);
                return;
            }
            // The navigation keys toggle nameChoice between 0 and 1. Confirming with 0 keeps
            // playerName; confirming with 1 clears the text for new entry.
            if (keyAction == 13 || keyAction == 14 || keyAction == 3 || keyAction == 9) {
                if (nameChoice == 0) {
                    nameChoice = 1;
                    return;
                }
                nameChoice = 0;
            }
        }
    }


    private void pressDigit(int digit) {
        if (nameFull) {
            return;
        }
        if (pendingKey != digit && pendingKey > -1 && digit >= 1 && digit <= 10) {
            tapCycleLength = 0;
            enteredText = enteredText + pendingChar;
            committedChars++;
            tapIndex = 0;
            lastTick = -1L;
        }
        if (enteredText.length() >= 9) {
            pendingKey = -1;
            nameFull = true;
            return;
        }
        if (digit >= 1 && digit <= 10) {
            pendingKey = digit;
            lastTick = System.currentTimeMillis();
            if (tapCycleLength == 0) {
                // The cycle length is taken only when a new cycle starts. Keys 1..10 map to
                // keyLetters rows 0..9.
                tapCycleLength = keyLetters[digit - 1].length;
                animTick = 0;
            }
            try {
                pendingChar = keyLetters[digit - 1][tapIndex];
            } catch (Exception e) {
                pendingChar = keyLetters[digit - 1][0];
            }
            tapIndex++;
            if (tapIndex >= tapCycleLength) {
                tapIndex = 0;
            }
        }
    }


    private void clearImages() {
        logoImage = null;
        sfFont = null;
    }


    private void initBoard() {
        if (gridReady) {
            quizState = 1;
        } else {
            quizState = 2;
            for (int slot = 0; slot < 40; slot++) {
                recentPool1[slot] = -1;
                recentPool2[slot] = -1;
                recentPool3[slot] = -1;
            }
            gridReady = true;
            wrappedLines = null;
        }
        setScreen(9);
    }


    private void paintIntro(Graphics graphics) {
        clearScreen(graphics);
        font.drawStringInBox(graphics, strings[49], 0, 279, 240, 0, 14, 3);
        drawSoftKeyLabels(graphics, 40, 40);
        // The counter is checked before incrementing, so this branch is taken only while
        // introWait is negative.
        if (introWait++ < 0) {
            needsRedraw = true;
            return;
        }
        animTick++;
        if (animTick < 2) {
            needsRedraw = true;
            return;
        }
        if (animTick == 2) {
            loadMenuAssets();
        } else if (animTick == 4) {
            loadResources("/ep");
            boardSprites = createFont(0, 0, null);
            clearResources();
            if (gameOver) {
                int filled = 0;
                for (int idx = 0; idx < 20; idx++) {
                    if (levelScores[idx] != 0) {
                        filled++;
                    }
                }
                if (filled == 20 && dropIndex != 20) {
                    dropIndex = filled;
                    quizState = 8;
                } else {
                    quizState = 1;
                }
                setScreen(9);
                updateUnlockedRows();
            } else {
                setScreen(8);
            }
        }
        menuTrackEnded = false;
        restartMenuTrack = true;
        firstEntry = true;
        needsRedraw = true;
    }


    private void loadMenuAssets() {
        if (sfFont == null) {
            loadResources("/sf");
            sfFont = createFont(0, 0, "\u00A30123456789,P.M");
            createFont(1, 0, "\u00A30123456789,P.M");
            clearResources();
            loadResources("/igms");
            igmsFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00C1\u00C4\u00C8\u00C9\u00CD\u00D3\u00D6\u00DA\u00DD\u00C7\u00D0\u00CA\u00D1\u00AE\u00DC\u00A6\u00DB$.");
            clearResources();
        }
        if (screenBackground == null) {
            loadScreenBackground();
        }
    }


    private void loadBankerBackground() {
        if (bankerBackground == null) {
            loadMenuAssets();
            loadResources("/ab");
            bankerBackground = createFont(0, 0, null);
            clearResources();
        }
    }


    private static void drawLock(Graphics graphics, int x, int y, int anchor) {
        try {
            if (lockImage == null) {
                lockImage = Image.createImage("/lock.png");
            }
            if ((anchor & 1) != 0) {
                x -= lockImage.getWidth() >> 1;
            }
            if ((anchor & 8) != 0) {
                x -= lockImage.getWidth();
            }
            if ((anchor & 2) != 0) {
                y -= lockImage.getHeight() >> 1;
            }
            if ((anchor & 32) != 0) {
                y -= lockImage.getHeight();
            }
            if (lockImage != null) {
                graphics.drawImage(lockImage, x, y, 0);
            }
        } catch (Exception e) {
            lockImage = null;
        }
    }


    private void advanceCursor(int row, int col) {
        int next;
        if (col + row * 5 + 1 > row * 5 + 4) {
            next = 0;
        } else {
            next = col + 1;
        }
        if (levelScores[next + row * 5] == 0) {
            cellIndex = row * 5 + next + 1;
            gridColumn = next;
            gridRow = row;
            return;
        }
        if (gridRow == row && gridColumn == next) {
            if (row == 3) {
                cellIndex = 20;
                gridColumn = 4;
                gridRow = 3;
                return;
            }
            cellIndex = (row + 1) * 5 + 1;
            gridColumn = 0;
            gridRow = row + 1;
        } else {
            advanceCursor(row, next);
        }
    }


    private void recordScore() {
        if (gameOver) {
            // A cell's stored result changes only when the score in hundreds reaches that cell's
            // levelTargets threshold and is not below its previous result.
            if (currentScore / 100 >= levelTargets[cellIndex - 1]
                    && currentScore / 100 >= levelScores[cellIndex - 1]) {
                levelScores[cellIndex - 1] = currentScore / 100;
            }
            if (levelScores[cellIndex - 1] != 0 && dropIndex != 20) {
                advanceCursor(gridRow, gridColumn);
            }
        }
        // Whole hundreds go straight into totalWinnings. Scores under 100 pile up in penceCarry
        // and roll over, so 60 then 70 gives one unit with 30 left. The remainder of a score of
        // 100 or more is not carried, so 250 adds only 2.
        if (currentScore >= 100) {
            totalWinnings += currentScore / 100;
        } else {
            penceCarry += currentScore;
            if (penceCarry >= 100) {
                penceCarry -= 100;
                totalWinnings++;
            }
        }
        if (dealTaken) {
            // A stored 0 means no score has been recorded yet, so the first score seeds both the
            // high and the low. dealTaken selects which of the two pairs is updated.
            if (bestDealScore == 0 && worstDealScore == 0) {
                bestDealScore = currentScore;
                worstDealScore = currentScore;
                return;
            }
            if (currentScore > bestDealScore) {
                bestDealScore = currentScore;
                return;
            }
            if (currentScore < worstDealScore) {
                worstDealScore = currentScore;
            }
        } else {
            if (bestNoDealScore == 0 && bestNoDealScore == 0) {
                bestNoDealScore = currentScore;
                worstNoDealScore = currentScore;
                return;
            }
            if (currentScore > bestNoDealScore) {
                bestNoDealScore = currentScore;
                return;
            }
            if (currentScore < worstNoDealScore) {
                worstNoDealScore = currentScore;
            }
        }
    }


    private void paintSplash(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        if (backdropSprite == null) {
            loadResources("/gl");
            backdropSprite = createFont(0, 0, null);
            clearResources();
        }
        backdropSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
    }


    private void paintFirstLogo(Graphics graphics) {
        clearScreen(graphics);
        if (logoImage != null) {
            graphics.drawImage(logoImage, 120, 160, 3);
        }
    }


    private void paintSecondLogo(Graphics graphics) {
        clearScreen(graphics);
        if (logoImage != null) {
            graphics.drawImage(logoImage, 120, 160, 3);
        }
    }


    private void paintWrappedText(Graphics graphics) {
        clearScreen(graphics);
        if (wrappedLines == null) {
            wrappedLines = font.wrapText(strings[51], 240);
            lastTick = System.currentTimeMillis();
        }
        drawLines(graphics, wrappedLines, 14, 3, font, false);
    }


    private void drawLines(Graphics graphics, String[] lines, int lineHeight, int gap,
            BitmapFont fontToUse, boolean leftAligned) {
        int y;
        if (lines.length % 2 == 1) {
            y = 160 - ((lines.length - 1) * (lineHeight + gap) >> 1) - (lineHeight >> 1);
        } else {
            y = 160 - (lines.length * (lineHeight + gap) >> 1);
        }
        for (int idx = 0; idx < lines.length; idx++) {
            if (lines[idx].length() > 0
                    && lines[idx].charAt(lines[idx].length() - 1) == ' ') {
                lines[idx] = lines[idx].substring(0, lines[idx].length() - 1);
            }
            // On scene 9, state 6, after a game over, the first line is replaced by a sprite:
            // frame 0 when promptBlink is below 5, frame 1 otherwise.
            if (currentScreen == 9 && quizState == 6 && quizWon && idx == 0) {
                if (promptBlink < 5) {
                    backSprites.drawFrame(graphics, 0, 120, y - 2, 0, 0, 0);
                } else {
                    backSprites.drawFrame(graphics, 1, 120, y - 2, 0, 0, 0);
                }
            } else {
                fontToUse.drawStringInBox(graphics, lines[idx], leftAligned ? 4 : 0, y, 240, 320, lineHeight,
                        leftAligned ? 20 : 17);
            }
            y += 14 + gap;
        }
    }


    private void paintRecap(Graphics graphics) {
        clearScreen(graphics);
        if (wrappedLines == null) {
            wrappedLines = font.wrapText(strings[50], 240);
            lastTick = System.currentTimeMillis();
        }
        drawLines(graphics, wrappedLines, 14, 3, font, false);
    }


    private void paintSoundPrompt(Graphics graphics) {
        clearScreen(graphics);
        font.drawStringInBox(graphics, strings[22], 0, 0, 240, 320, 14, 3);
        drawSoftKeyLabels(graphics, 41, 42);
    }


    private void paintPressKey(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(2, 132, 235, 8);
        if (backgroundDrawn) {
            if (animTick++ < 5) {
                backdropSprite.drawFrame(graphics, animTick, 120, 160, 0, 0, 0);
            } else {
                backgroundDrawn = false;
                animTick = 0;
            }
        } else {
            backdropSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
            if (animTick++ < 5) {
                if (promptText == null) {
                    promptText = strings[48];
                }
                font.drawString(graphics, promptText, 120 - (font.stringWidth(promptText) >> 1), 250);
            } else if (animTick > 10) {
                animTick = 0;
            }
        }
        drawSoftKeyLabels(graphics, 40, 40);
        startMenuMusic();
        needsRedraw = true;
    }


    private void startMenuMusic() {
        // firstEntry flips on every call, so while the scene is 7 or 8 and the menu has opened,
        // track 3 is started every other frame until currentTrack is 3.
        if ((currentScreen == 8 || currentScreen == 7) && currentTrack != 3 && restartMenuTrack) {
            if (firstEntry) {
                menuTrackEnded = false;
                firstEntry = false;
                playTrack(3);
            } else {
                firstEntry = true;
            }
        }
    }


    private void paintQuiz(Graphics graphics) {
        // States 4 and 8 have no key handler in updateQuiz. State 4 advances itself while
        // painting, and state 8 only opens the info page.
        switch (quizState) {
            case 1:
                drawGrid(graphics);
                break;
            case 2:
                paintQuizIntro(graphics);
                break;
            case 3:
                paintLevelInfo(graphics);
                break;
            case 4:
                paintQuizLoading(graphics);
                break;
            case 5:
                drawPage(graphics);
                break;
            case 6:
                drawMessage(graphics);
                break;
            case 7:
                drawScore(graphics);
                break;
            case 8:
                openInfoPage();
                break;
        }
    }


    private void updateQuiz() {
        switch (quizState) {
            case 1:
                handleGridKey();
                break;
            case 2:
                updateQuizIntro();
                break;
            case 3:
                updateLevelInfo();
                break;
            case 5:
                handleQuestionKey();
                break;
            case 6:
                handleMessageKey();
                break;
            case 7:
                handleScoreKey();
                break;
        }
    }


    private void paintQuizIntro(Graphics graphics) {
        clearScreen(graphics);
        drawBackground(graphics);
        if (wrappedLines == null) {
            wrappedLines = font.wrapText(quizIntroText[0], 240);
        }
        drawLines(graphics, wrappedLines, 14, 3, font, false);
        drawSoftKeyLabels(graphics, 36, 35);
    }


    private void updateQuizIntro() {
        if (keyAction == 18 || keyAction == 17 || keyAction == 6) {
            quizState = 1;
            needsRedraw = true;
            quizIntroText = null;
            lineIndex = 0;
        } else if (keyAction == 19) {
            setScreen(8);
            needsRedraw = true;
            quizIntroText = null;
            lineIndex = 0;
        } else if (keyAction == 9 || keyAction == 14) {
            if (lineIndex + 16 < wrappedLines.length) {
                lineIndex++;
            }
            needsRedraw = true;
        } else if (keyAction == 3 || keyAction == 13) {
            if (lineIndex > 0) {
                lineIndex--;
            }
            needsRedraw = true;
        }
    }


    private void paintLevelInfo(Graphics graphics) {
        if (wrappedLines == null) {
            int length = levelLayouts[cellIndex - 1].length;
            wrappedLines = font.wrapText(
                    new StringBuffer()
                            .append(strings[181]).append(" ")
                            .append(length - 1).append(" ")
                            .append(strings[182]).append(" ")
                            .append(length).append(" ")
                            .append(strings[183])
                            .toString(),
                    240);
        }
        clearScreen(graphics);
        drawBackground(graphics);
        drawLines(graphics, wrappedLines, 14, 3, font, false);
        drawSoftKeyLabels(graphics, 36, 35);
    }


    private static void updateLevelInfo() {
        if (keyAction == 18 || keyAction == 17 || keyAction == 6) {
            wrappedLines = null;
            quizState = 4;
            needsRedraw = true;
        } else if (keyAction == 19) {
            quizState = 1;
            needsRedraw = true;
        }
    }


    // Loads the quiz assets one step per frame while showing a progress bar
    private void paintQuizLoading(Graphics graphics) {
        clearScreen(graphics);
        font.drawStringInBox(graphics, strings[194], 0, 279, 240, 0, 14, 3);
        needsRedraw = true;
        // Each frame does at most one load step. Ticks 0 and 1 only draw the bar. quizStrings must be
        // loaded at tick 2, read at ticks 3 and 4, and only released at tick 5, so these cases
        // must keep this order.
        switch (animTick++) {
            case 2:
                wrappedLines = null;
                loadProgress = 40;
                clearImages();
                quizStrings = loadStrings("/minigame_7.str");
                break;
            case 3:
                loadProgress = 50;
                loadResources("/mf");
                quizFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00A30123456789\u00A9@_*#-[]()\u00C1\u00C4\u00C8\u00C9\u00CD\u00D3\u00D6\u00DA\u00DD\u00C7\u00D0\u00CA\u00D1\u00AE\u00DC\u00A6\u00DB$\"");
                clearResources();
                winText = quizStrings[1200];
                lossText = quizStrings[1201 + (cellIndex - 1)];
                break;
            case 4:
                loadProgress = 60;
                awaitingAnswer = true;
                answeredRight = false;
                int level = cellIndex - 1;
                int length = levelLayouts[level].length;
                questionIds = new int[length];
                questionCount = length;
                questionIndex = 0;
                correctCount = 0;
                wrongCount = 0;
                selectedOption = 1;
                questionLines = new String[questionCount][];
                optionTexts = new String[questionCount][4];
                int[] rolledB = pickUniqueRandoms(length, 80, recentPool1, recentPool1Count);
                int[] rolledC = pickUniqueRandoms(length, 64, recentPool2, recentPool2Count);
                int[] rolledD = pickUniqueRandoms(length, 56, recentPool3, recentPool3Count);
                int bIdx = 0;
                int cIdx = 0;
                int dIdx = 0;
                for (int cell = 0; cell < length; cell++) {
                    if (levelLayouts[level][cell] == 1) {
                        questionIds[cell] = rolledB[bIdx] / 10 * 150 + rolledB[bIdx] % 10;
                        // recentPool1, recentPool2 and recentPool3 are rolling 40-entry histories that are
                        // passed to pickUniqueRandoms. Once a history is full, its oldest entry is
                        // shifted out and the new roll is stored at index 39.
                        if (recentPool1Count < 40) {
                            recentPool1[recentPool1Count] = rolledB[bIdx];
                            recentPool1Count++;
                        } else {
                            for (int shift = 0; shift < 39; shift++) {
                                recentPool1[shift] = recentPool1[shift + 1];
                            }
                            recentPool1[39] = rolledB[bIdx];
                        }
                        bIdx++;
                    } else if (levelLayouts[level][cell] == 2) {
                        questionIds[cell] = rolledC[cIdx] / 8 * 150 + rolledC[cIdx] % 8 + 10;
                        if (recentPool2Count < 40) {
                            recentPool2[recentPool2Count] = rolledC[cIdx];
                            recentPool2Count++;
                        } else {
                            for (int shift = 0; shift < 39; shift++) {
                                recentPool2[shift] = recentPool2[shift + 1];
                            }
                            recentPool2[39] = rolledC[cIdx];
                        }
                        cIdx++;
                    } else if (levelLayouts[level][cell] == 3) {
                        questionIds[cell] = rolledD[dIdx] / 7 * 150 + rolledD[dIdx] % 7 + 10 + 8;
                        if (recentPool3Count < 40) {
                            recentPool3[recentPool3Count] = rolledD[dIdx];
                            recentPool3Count++;
                        } else {
                            for (int shift = 0; shift < 39; shift++) {
                                recentPool3[shift] = recentPool3[shift + 1];
                            }
                            recentPool3[39] = rolledD[dIdx];
                        }
                        dIdx++;
                    }
                }
                questionTextIds = new int[length];
                optionBases = new int[length];
                correctOptions = new int[length];
                for (int cell = 0; cell < length; cell++) {
                    questionTextIds[cell] = questionIds[cell];
                    int rem = questionIds[cell] % 150;
                    // Each 150-string block holds 25 question strings and then five strings per
                    // question, so the answer group starts at block base + 25 + slot * 5. For
                    // questionIds 303 that is 300 + 25 + 15 = 340: options at 340..343 and the
                    // parsed weight at 344. 25 + 25 * 5 = 150 fills the block exactly.
                    optionBases[cell] = 25 + questionIds[cell] - rem + rem * 5;
                    correctOptions[cell] = Integer.parseInt(quizStrings[optionBases[cell] + 4].trim());
                    questionLines[cell] = quizFont.wrapText(quizStrings[questionTextIds[cell]], 210);
                    optionTexts[cell][0] = quizStrings[optionBases[cell]];
                    optionTexts[cell][1] = quizStrings[optionBases[cell] + 1];
                    optionTexts[cell][2] = quizStrings[optionBases[cell] + 2];
                    optionTexts[cell][3] = quizStrings[optionBases[cell] + 3];
                }
                break;
            case 5:
                loadProgress = 70;
                quizStrings = null;
                loadResources("/qu");
                quizSprites = createFont(0, 0, null);
                clearResources();
                break;
            case 6:
                loadProgress = 80;
                loadResources("/igmus");
                createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00C1\u00C4\u00C8\u00C9\u00CD\u00D3\u00D6\u00DA\u00DD\u00C7\u00D0\u00CA\u00D1\u00AE\u00DC\u00A6\u00DB$.");
                clearResources();
                wrappedLines = null;
                break;
            case 7:
                loadProgress = 100;
                loadResources("/ab");
                bankerBackground = createFont(0, 0, null);
                clearResources();
                break;
            case 8:
                loadProgress = 100;
                // Loading is complete, so hand over to state 5, the question page, which takes the
                // keys.
                quizState = 5;
                inQuiz = true;
                showingBanner = true;
                bannerOpening = true;
                bannerHalfHeight = 0;
                break;
        }
        paintProgressBar(graphics);
        drawSoftKeyLabels(graphics, 40, 40);
    }


	private void drawGrid(Graphics graphics) {
		if (boardSprites == null) {
			loadResources("/ep");
			boardSprites = createFont(0, 0, null);
			clearResources();
		}
		int ox = 0, oy = 0;
		clearScreen(graphics);
		drawBackground(graphics);
		String ls;
		font.drawString(graphics, ls = strings[176], (240 / 2) - font.stringWidth(ls) / 2, 37);
		if (levelScores[cellNumber(gridRow, gridColumn) - 1] != 0) {
			ls = new StringBuffer().append(strings[177]).append(" ").append(formatWithSeparators(new StringBuffer().append(levelScores[cellNumber(gridRow, gridColumn) - 1]).append("\u00a3").toString())).toString();
			font.drawString(graphics, ls, 240 - font.stringWidth(ls) >> 1, 269);
		}
		backgroundDrawn = false;
		for (int i = 0; i < 4; i++) {
			if (completedRows >= i) {
				for (int j = 0; j < 5; j++) {
					if (levelScores[j + i * 5] != 0) {
						graphics.setColor(fillColors[0]);
						graphics.fillRect(41 + ox + 2, 88 + oy + 2, 26, 26);
						boardSprites.drawFrame(graphics, 2, 41 + ox, 88 + oy, 0, 0, 0);
					} else {
						graphics.setColor(-13429941);
						graphics.fillRect(41 + ox, 88 + oy, 30, 30);
					}
					boardSprites.drawFrame(graphics, 1, 41 + ox, 88 + oy, 0, 0, 0);
					boardSprites.drawFrame(graphics, 10 + cellNumber(i, j) - 1, 41 + ox, 88 + oy, 0, 0, 0);
					ox += 32;
				}
			} else {
				graphics.setColor(-13364404);
				graphics.fillRect(43, 88 + oy, 154, 30);
				boardSprites.drawFrame(graphics, 0, 240 / 2, 88 + oy, 0, 0, 0);
			}
			ox = 0;
			oy += 38;
		}
		if (cellNumber(gridRow, gridColumn) - 1 <= (completedRows + 1) * 5) {
			drawSoftKeyLabels(graphics, 34, 35);
		} else {
			drawSoftKeyLabels(graphics, 40, 35);
		}
		int sx = gridColumn * 32, sy = gridRow * 38;
		cursorFrame = cycleIndex(6, 9, cursorFrame);
		pulseLevel = nextPulse(pulseLevel);
		if (levelScores[cellNumber(gridRow, gridColumn) - 1] != 0) {
			graphics.setColor(fillColors[pulseLevel - 1]);
			graphics.fillRect(41 + sx + 2, 88 + sy + 2, 26, 26);
			boardSprites.drawFrame(graphics, 2, 41 + sx, 88 + sy, 0, 0, 0);
		} else {
			graphics.setColor(emptyColors[pulseLevel - 1]);
			graphics.fillRect(41 + sx + 2, 88 + sy + 2, 26, 26);
		}
		// cursorFrame stays within 0..3, so the cursor cycles through frames 6 to 9.
		boardSprites.drawFrame(graphics, 6 + cursorFrame, 41 + sx, 88 + sy, 0, 0, 0);
		boardSprites.drawFrame(graphics, 10 + cellNumber(gridRow, gridColumn) - 1, 41 + sx, 88 + sy, 0, 0, 0);
		needsRedraw = true;
	}


	/**
	 * Advances index only on every third call, and wraps it to 0 once first + index would pass
	 * last. With (6, 9) index runs 0..3.
	 */
	private int cycleIndex(int first, int last, int index) {
		if (cursorFrameDelay++ > 1) {
			cursorFrameDelay = 0;
			if (first + (++index) > last) {
				index = 0;
			}
		}
		return index;
	}


	/**
	 * Maps row (wrapped into 0..3) and col to a 1-based cell number, row * 5 + col + 1; row 2,
	 * column 3 gives 14. For columns 0..4 the result is 1..20.
	 */
	private static int cellNumber(int row, int col) {
		if (row > 3) {
			row = 0;
		} else if (row < 0) {
			row = 3;
		}
		return 20 - (4 - row) * 5 + col + 1;
	}


	private void handleGridKey() {
		switch (keyAction) {
			case 1:
			case 2:
			case 4:
			case 8:
			case 10:
			case 11:
			case 12:
				if (!debugOverlay) {
					if (debugCode[debugCodeIndex] == keyAction) {
						debugCodeIndex++;
						if (debugCodeIndex >= debugCode.length) {
							debugOverlay = true;
						}
					} else {
						debugCodeIndex = 0;
					}
				}
				// A matching key returns early so unlockCodeIndex survives; every other path that
				// reaches the end resets it.
				if (!allUnlocked) {
					if (unlockCode[unlockCodeIndex] == keyAction) {
						unlockCodeIndex++;
						if (unlockCodeIndex >= unlockCode.length) {
							allUnlocked = true;
							// Completing unlockCode unlocks all four rows.
							completedRows = 3;
						}
						return;
					}
					break;
				}
				return;
			case 3:
			case 13:
				cellIndex = cellNumber(gridRow - 1, gridColumn);
				if (cellIndex > (completedRows + 1) * 5) {
					return;
				}
				if (--gridRow < 0) {
					gridRow = 3;
				}
				debugCodeIndex = 0;
				break;
			case 5:
			case 15:
				if (--gridColumn < 0) {
					gridColumn = 4;
				}
				debugCodeIndex = 0;
				break;
			case 9:
			case 14:
				cellIndex = cellNumber(gridRow + 1, gridColumn);
				if (cellIndex > (completedRows + 1) * 5) {
					return;
				}
				if (++gridRow > 3) {
					gridRow = 0;
				}
				debugCodeIndex = 0;
				break;
			case 7:
			case 16:
				if (++gridColumn > 4) {
					gridColumn = 0;
				}
				debugCodeIndex = 0;
				break;
			case 6:
			case 17:
			case 18:
				cellIndex = cellNumber(gridRow, gridColumn);
				if (cellIndex <= (completedRows + 1) * 5) {
					animTick = 0;
					loadProgress = 0;
					wrappedLines = null;
					quizState = 3;
					debugCodeIndex = 0;
					break;
				}
				return;
			case 19:
				gridRow = 0;
				gridColumn = 0;
				currentScreen = 21;
				setScreen(8);
				debugCodeIndex = 0;
				break;
			default:
				return;
		}
		unlockCodeIndex = 0;
	}


	/**
	 * Returns needed distinct values in [0, bound) that are not among the first excludedCount
	 * entries of excluded. It keeps drawing until it has them, so bound minus the excluded values
	 * must be at least needed or it never returns.
	 */
	private static int[] pickUniqueRandoms(int needed, int bound, int excluded[], int excludedCount) {
		int[] nums = new int[needed];
		int count = 0;
		boolean ok = false;
		boolean done = false;
		while (!done) {
			ok = true;
			// The remainder is taken before abs, so negative draws still land in 0..bound-1.
			int cand = Math.abs(random.nextInt() % bound);
			if (count != 0) {
				for (int k1 = 0; k1 < count; k1++) {
					if (nums[k1] == cand) {
						ok = false;
						break;
					}
					for (int l1 = 0; l1 < excludedCount; l1++) {
						if (excluded[l1] == cand) {
							ok = false;
							break;
						}
					}
				}
			} else {
				for (int k1 = 0; k1 < excludedCount; k1++) {
					if (excluded[k1] == cand) {
						ok = false;
						break;
					}
				}
			}
			if (ok) {
				nums[count] = cand;
				count++;
				if (count > needed - 1) {
					done = true;
				}
			}
		}
		return nums;
	}


	private void drawPage(Graphics graphics) {
		clearScreen(graphics);
		if (backImage != null) {
			graphics.drawImage(backImage, 0, 0, 20);
		} else {
			paintCentered(graphics);
		}
		if (!showingBanner) {
			graphics.setColor(196, 33, 0);
			graphics.fillRect(8, 14, 224, 88);
			quizSprites.drawFrame(graphics, 0, 8, 14, 0, 0, 0);
			drawQuestionText(graphics, questionLines[questionIndex], 15, 21);
			if (debugOverlay) {
				graphics.setColor(0xffffff);
				graphics.drawString(String.valueOf(correctOptions[questionIndex]), 1, 1, 20);
			}
			int col = selectedOption;
			int row = questionIndex;
			// While awaitingAnswer is set, the selected option blinks; after an answer the flash sequence takes
			// over that row.
			if (awaitingAnswer) {
				pulseLevel = nextPulse(pulseLevel);
				graphics.setColor(palette[pulseLevel - 1]);
				graphics.fillRect(rowX[col - 1], rowY[col - 1], 230, 32);
			} else {
				graphics.setColor(0, 68, 196);
				graphics.fillRect(rowX[col - 1], rowY[col - 1], 230, 32);
				drawFlash(graphics);
			}
			for (int i = 0; i < 4; i++) {
				if (col - 1 != i) {
					graphics.setColor(0, 68, 196);
					graphics.fillRect(rowX[i], rowY[i], 230, 32);
				}
				quizSprites.drawFrame(graphics, 12, iconX[i], rowY[i], 0, 0, 0);
				quizSprites.drawFrame(graphics, highlightSprite, rowX[col - 1], rowY[col - 1], 0, 0, 0);
				quizFont.drawString(graphics, optionTexts[row][i].trim(), 10, rowY[i] + 11);
			}
			selectorBlink++;
			// selectorBlink alternates 0 and 1, so the icon alternates frames 10 and 11.
			if (10 + selectorBlink > 11) {
				selectorBlink = 0;
			}
			quizSprites.drawFrame(graphics, 10 + selectorBlink, iconX[col - 1], rowY[col - 1], 0, 0, 0);
			drawSoftKeyLabels(graphics, 34, 38);
			toggleFlicker();
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, bannerCenterY - bannerHalfHeight, 240, bannerHalfHeight * 2);
			graphics.setColor(-867764);
			graphics.drawLine(0, bannerCenterY - bannerHalfHeight, 240, bannerCenterY - bannerHalfHeight);
			graphics.drawLine(0, bannerCenterY + bannerHalfHeight, 240, bannerCenterY + bannerHalfHeight);
			if (!bannerOpening) {
				font.drawString(graphics, new StringBuffer().append(strings[192]).append(" ").append(questionIndex + 1).toString(), 240 - font.stringWidth(new StringBuffer().append(strings[192]).append(" ").append(questionIndex + 1).toString()) >> 1, 153);
				highlightSprite = 12;
				drawSoftKeyLabels(graphics, 36, 38);
			} else if (bannerHalfHeight < 13) {
				bannerHalfHeight += 2;
			} else {
				bannerOpening = false;
			}
		}
		needsRedraw = true;
	}


	private void drawQuestionText(Graphics graphics, String lines[], int x, int y) {
		drawWrappedList(graphics, lines, new int[] { x, y, 210, 74 }, 10, 3, quizFont);
	}


	private void handleQuestionKey() {
		if (!awaitingAnswer || bannerOpening) {
			return;
		}
		if (showingBanner && !bannerOpening) {
			if (keyAction == 6 || keyAction == 17 || keyAction == 18) {
				showingBanner = false;
			} else if (keyAction == 19) {
				menuIndex = 15;
				currentScreen = 22;
			}
			return;
		}
		switch (keyAction) {
			case 6:
			case 17:
			case 18:
				int checkScore = correctOptions[questionIndex];
				awaitingAnswer = false;
				animTick = 0;
				blinkStep = 0;
				// correctOptions holds the correct option for each page as a 1-based row, the same
				// range as selectedOption.
				if (checkScore == selectedOption) {
					answeredRight = true;
					flashColors = correctFlashColors;
					highlightSprite = 9;
					playTrack(4);
				} else {
					flashColors = wrongFlashColors;
					playTrack(5);
					highlightSprite = 8;
					answeredRight = false;
				}
				break;
			case 3:
			case 13:
				moveOption(-1);
				break;
			case 9:
			case 14:
				moveOption(1);
				break;
			case 4:
				if (questionScroll > 0) {
					questionScroll--;
				}
				break;
			case 10:
				if (questionScroll + 5 < questionLines[questionIndex].length) {
					questionScroll++;
				}
				break;
			case 19:
				menuIndex = 15;
				currentScreen = 22;
				break;
		}
		needsRedraw = true;
	}


	private void moveOption(int step) {
		selectedOption += step;
		if (selectedOption > 4) {
			selectedOption = 1;
			return;
		}
		if (selectedOption < 1) {
			selectedOption = 4;
		}
	}


	/**
	 * Draws at most 5 entries starting at questionScroll, vertically centred in the box
	 * box = {x, y, width, height} with a pitch of lineHeight + gap. With height 74, lineHeight 10
	 * and gap 3, three entries start at y + 19
	 * and four at y + 12.
	 */
	private void drawWrappedList(Graphics graphics, String lines[], int box[], int lineHeight, int gap, BitmapFont bitmapFont) {
		int x = box[0];
		int y = box[1];
		int shown, lineY;
		if ((shown = lines.length) > 5) {
			shown = 5;
		}
		if (shown % 2 == 1) {
			lineY = y + ((box[3] >> 1) - ((shown - 1) * (lineHeight + gap) >> 1) - (lineHeight >> 1));
		} else {
			lineY = y + ((box[3] >> 1) - (shown * (lineHeight + gap) >> 1) + (gap >> 1));
		}
		for (int line = questionScroll; line < questionScroll + shown; line++) {
			bitmapFont.drawStringInBox(graphics, lines[line], x, lineY, box[2], box[3], lineHeight, 17);
			lineY += lineHeight + gap;
		}
		if (questionScroll + 5 < lines.length) {
			quizFont.drawAnimFrame(graphics, 1, 0, 112, 86, 0, 0, 0);
		}
		if (questionScroll > 0) {
			quizFont.drawAnimFrame(graphics, 1, 1, 112, 17, 0, 0, 0);
		}
	}


	/**
	 * The answered row flashes between two colours for blinkStep 0..5. blinkStep advances every 4
	 * frames, so the flash lasts about 24 frames before the answer is resolved.
	 */
	private void drawFlash(Graphics graphics) {
		if (blinkStep <= 5) {
			int clr = flashColors[0];
			if (blinkStep % 2 == 0) {
				clr = flashColors[1];
			}
			graphics.setColor(clr);
			graphics.fillRect(rowX[selectedOption - 1], rowY[selectedOption - 1], 230, 32);
		} else {
			selectedOption = 1;
			blinkStep = 0;
			awaitingAnswer = true;
			highlightSprite = 12;
			questionScroll = 0;
			if (answeredRight) {
				// A correct answer counts toward correctCount; reaching questionCount - 1 ends the round
				// as a win.
				if (++correctCount >= questionCount - 1) {
					quizWon = true;
					quizState = 6;
				} else if (questionIndex >= questionCount - 1) {
					quizWon = false;
					quizState = 6;
				} else {
					questionIndex++;
					showingBanner = true;
					bannerOpening = true;
					bannerHalfHeight = 0;
				}
			} else {
				wrongCount++;
				if (questionIndex >= questionCount - 1 || wrongCount >= 2) {
					quizWon = false;
					quizState = 6;
				} else {
					questionIndex++;
					showingBanner = true;
					bannerOpening = true;
					bannerHalfHeight = 0;
				}
			}
			answeredRight = false;
		}
		if (animTick++ > 2) {
			blinkStep++;
			animTick = 0;
		}
		blinkPhase = 0;
	}


	private void drawMessage(Graphics graphics) {
		if (wrappedLines == null) {
			String msg = null;
			if (quizWon) {
				msg = winText;
				releaseImages();
				loadResources("/c");
				backSprites = createFont(0, 0, null);
				clearResources();
			} else {
				msg = lossText;
			}
			wrappedLines = font.wrapText(msg, 240);
		}
		clearScreen(graphics);
		drawBackground(graphics);
		if (quizWon) {
			for (int m = 0; m < 10; m++) {
				for (int n = 0; n < 10; n++) {
					graphics.setColor(confettiColors[n]);
					graphics.fillArc(Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 320 - 3, 3, 3, 0, 360);
				}
			}
			if (promptBlink++ > 10) {
				promptBlink = 0;
			}
		}
		drawLines(graphics, wrappedLines, 14, 3, font, false);
		drawSoftKeyLabels(graphics, 36, 38);
		needsRedraw = true;
	}


	private void handleMessageKey() {
		switch (keyAction) {
			case 6:
			case 17:
			case 18:
				wrappedLines = null;
				if (quizWon) {
					quizState = 7;
					backSprites = null;
					releaseImages();
				} else {
					quizState = 1;
					backgroundDrawn = true;
					backSprites = null;
					bankerBackground = null;
					releaseImages();
				}
				break;
			case 19:
				menuIndex = 15;
				currentScreen = 22;
				break;
		}
		needsRedraw = true;
	}


	private void releaseImages() {
		backImage = null;
		quizSprites = null;
		quizStrings = null;
		quizFont = null;
	}


	private void drawScore(Graphics graphics) {
		String lines[];
		String text;
		if (wrappedLines != null) {
			lines = wrappedLines;
		} else {
			text = new StringBuffer().append(strings[190]).append(" ").toString();
			text = new StringBuffer().append(text).append(formatCurrency(formatWithSeparators(new StringBuffer().append("\u00a3").append(levelTargets[cellIndex - 1]).toString()))).append(strings[191]).toString();
			lines = wrappedLines = font.wrapText(text, 240);
		}
		clearScreen(graphics);
		drawBackground(graphics);
		drawLines(graphics, lines, 14, 3, font, false);
		drawSoftKeyLabels(graphics, 36, 38);
	}


	private void handleScoreKey() {
		switch (keyAction) {
			case 6:
			case 17:
			case 18:
				loadProgress = 0;
				backImage = null;
				quizSprites = null;
				quizStrings = null;
				quizFont = null;
				setScreen(18);
				loadProgress = 10;
				inQuiz = false;
				break;
			case 19:
				menuIndex = 15;
				currentScreen = 22;
				break;
		}
		needsRedraw = true;
	}


	private void openInfoPage() {
		setScreen(16);
		needsRedraw = true;
	}


	private static void loadResources(String name) {
		packPath = new StringBuffer().append("/DNCZ").append(name).toString();
		try {
			assetStream = "".getClass().getResourceAsStream(packPath);
			blockCount = assetStream.read() & 0xff;
			blockCount += (assetStream.read() & 0xff) << 8;
			fileOffsets = new int[blockCount];
			for (int i = 0; i < blockCount; i++) {
				fileOffsets[i] = assetStream.read() & 0xff;
				fileOffsets[i] += (assetStream.read() & 0xff) << 8;
				fileOffsets[i] += (assetStream.read() & 0xff) << 16;
				fileOffsets[i] += (assetStream.read() & 0xff) << 24;
			}
			assetBlocks = new byte[blockCount][];
			for (int i = 0; i < blockCount - 1; i++) {
				int size = fileOffsets[i + 1] - fileOffsets[i];
				if (size > 0) {
					assetBlocks[i] = new byte[size];
					assetStream.read(assetBlocks[i]);
				}
			}
			assetStream.close();
			assetStream = null;
		} catch (Exception ex) {
			return;
		}
	}


	private static void clearResources() {
		packPath = null;
		fileOffsets = null;
		assetBlocks = null;
		blockCount = 0;
	}


	private static byte[] getResource(int index) {
		return assetBlocks[index];
	}


	private static String[] loadStrings(String name) {
		String path = new StringBuffer().append("/DNCZ").append(name).toString();
		String result[] = null;
		int count = 0;
		try {
			InputStream inputstream = path.getClass().getResourceAsStream(path);
			byte buf[];
			inputstream.read(buf = new byte[2]);
			result = new String[count = readUnsignedShort(buf)];
			for (int index = 0; index < count; index++) {
				inputstream.read(buf = new byte[2]);
				int length = readUnsignedShortAt(buf, 0);
				inputstream.read(buf = new byte[length]);
				StringBuffer stringbuffer;
				(stringbuffer = new StringBuffer()).setLength(length);
				for (int pos = 0; pos < length; pos++) {
					stringbuffer.setCharAt(pos, (char) (buf[pos] & 0xff));
				}
				result[index] = stringbuffer.toString();
			}
			inputstream.close();
		} catch (Exception exception) {
		}
		return result;
	}


	// little-endian unsigned 16-bit value
	private static int readUnsignedShort(byte[] bs) {
		return bs[0] & 0xff | (bs[1] & 0xff) << 8;
	}


	private static int readUnsignedShortAt(byte[] bs, int offset) {
		return bs[offset] & 0xff | (bs[offset + 1] & 0xff) << 8;
	}


	private void playTrack(int track) {
		if (!musicEnabled) {
			return;
		}
		stopTrack();
		try {
			InputStream inputstream = "a".getClass().getResourceAsStream(new StringBuffer().append("/DNCZ/").append(track).toString());
			if (inputstream != null) {
				if (histogram[track] == 0) {
					audioPlayer = Manager.createPlayer(inputstream, "audio/midi");
				}
				if (audioPlayer != null) {
					audioPlayer.addPlayerListener(this);
					audioPlayer.realize();
					audioPlayer.prefetch();
				}
			}
			if (audioPlayer != null) {
				audioPlayer.start();
				currentTrack = track;
			}
		} catch (Exception exception) {
			stopTrack();
		}
	}


	private void stopTrack() {
		if (audioPlayer != null && audioPlayer.getState() != 0) {
			try {
				audioPlayer.stop();
				audioPlayer.deallocate();
				audioPlayer.close();
				currentTrack = -1;
				audioPlayer = null;
			} catch (Exception _ex) {
			}
			audioPlayer = null;
		}
	}


	public final void playerUpdate(Player player, String event, Object eventData) {
		// The end of track 3 is recorded in menuTrackEnded.
		if (event == "endOfMedia" && currentTrack == 3) {
			menuTrackEnded = true;
		}
	}
}
