package game;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import jukebox.JukeboxState;

public final class GameCanvas
extends Canvas
implements Runnable, PlayerListener {
    public static int selectedIndex = -1;
    public static boolean musicOn = true;
    public boolean running = true;
    public boolean paused = false;
    public static boolean musicOff = false;
    public static boolean fastMode = false;
    public static boolean needsRedraw = true;
    static boolean busy2 = false;
    static boolean exitRequested = false;
    long frameStartTime = 0L;
    public static long elapsedTime = 0L;
    public static long balance = 0L;
    /**
     * Milliseconds of counted play, so 90000 is 90 seconds.
     */
    public static long timeLimit = 90000L;
    public static boolean messageVisible = false;
    public static String message = "";
    public static int keyAction = -1;
    /**
     * bonusIds and bonusCounts are read entry for entry and must keep equal lengths. The same
     * holds for each of the pairs below.
     */
    public static final int[] bonusIds = new int[]{2, 21, 22};
    public static final int[] bonusCounts = new int[]{1, 1, 10};
    public static final int[] blinkFrames = new int[]{22, 21, 2};
    public static final int[] blinkDurations = new int[]{2, 2, 2};
    public static final int[] lipFrames = new int[]{2, 21, 22, 21, 2};
    public static final int[] lipDurations = new int[]{4, 1, 40, 2, 10};
    /**
     * costs and frameHolds both have 11 entries, the same count as palette.
     */
    public static final int[] costs = new int[]{6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    public static final int[] frameHolds = new int[]{4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] pathSteps = new int[]{14, 29, 13, 29, 13, 29, 14};
    public static final int[] keyCodes = new int[]{12, 11, 10, 9, 7, 8};
    public static final int[] columnCounts = new int[]{5, 3, 2, 3, 2, 2};
    public static final int[] pulseFrames = new int[]{0, 1, 2, 2, 3, 4};
    public static final int[] pulseDurations = new int[]{1, 1, 2, 2, 1, 1};
    public static int coinCount = 0;
    /**
     * A static field read through a null-cast reference uses only the type, so there is no
     * NullPointerException. This copies coinCount's initial value, 0.
     */
    public static int coinCountCopy = ((GameCanvas)null).coinCount;
    public static int animationMask = 62;
    private static int frameCounter2 = 0;
    private boolean busy = false;
    private int animTick2 = 0;
    static boolean backgroundDrawn = true;
    boolean menuDrawn = true;
    int lastRow2 = -1;
    int lastSelected = -1;
    private static final int[] levelCapacities = new int[]{75, 150, 250, 400, 500, 550, 600, 700, 750, 1000};
    private int cursorStep = 1;
    public static final int[] palette = new int[]{-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360, -1367806, -3399168};
    public static int blinkFrame = 0;
    boolean blinkUp = false;
    boolean hasLost = false;
    boolean hasWon = false;
    public static boolean answerCorrect = true;
    public static int bgTick = 0;
    int frameIndex = 0;
    int lineStep = 0;
    int animPhase = 0;
    int animRate = 11;
    private static int animFlags = 128;
    private static int animStep = 0;
    private static int animSub = 0;
    private static int animTimer = 0;
    private int flashTimer = 0;
    boolean busy3 = false;
    public static int cursorCol = 0;
    public static int offsetX2 = 18;
    public static int offsetY2 = 4;
    public static final int[] confettiColors = new int[]{-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331, -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514, -3543932};
    int baseline = -65;
    boolean pressed = false;
    private int fadeHeld = 0;
    public Image backgroundImage = null;
    Graphics backGraphics = null;
    boolean drawing = false;
    boolean bgDirty = false;
    public static String currentText = "";
    int frameIndex2 = 0;
    private static int boxX = 0;
    private static int boxY = 0;
    private static int boxW = 0;
    private static int boxH = 0;
    private boolean blinking = false;
    private boolean lostGame = false;
    private int scrollOffset = 0;
    private int blinkTimer = 0;
    private static String[] aboutLines;
    BitmapFont boardSprites = null;
    private BitmapFont cardPanel = null;
    private static int greyColor = -8355712;
    private static int orangeColor = -30929;
    private static int colorPhase = 0;
    public static final int[] arrowFrames = new int[]{8, 9};
    public static final int[] buttonFrames = new int[]{12, 13};
    public static final int[] iconFrames = new int[]{41, 42};
    private static int panelWidth = 240;
    private static int panelBottom = 273;
    private static int panelOffsetX = 0;
    private static int panelOffsetY = 0;
    public static int selectionIndex = 0;
    public static boolean selectionLocked = false;
    int selectionTimer = 0;
    public static final int[] bossColors = new int[]{208, 207, 2, 3, 4, 5, 6, 7};
    boolean firstEntry = true;
    int[] valueTable;
    public static int valueCount = 0;
    boolean scrollUp = false;
    boolean scrollDown = false;
    String[] textLines;
    int lineIndex = 0;
    int lineCount = 0;
    public static int[] scoreDigits = new int[20];
    int idleTicks = 0;
    boolean editing = false;
    boolean keyRepeat = false;
    char pendingChar = ' ';
    public static String enteredText = "";
    // letters reachable from each number key
    public static final char[][] bundledText = new char[][]{{' '}, {'@'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
    int charSetIndex = 0;
    int charSetLen = 0;
    int charTimer = 0;
    int hoverIndex = -1;
    public static Image lockImage = null;
    private int currentScore = 0;
    private boolean flagP = false;
    private boolean flagL = false;
    private int[] cellStates = new int[20];
    private int hitsMade = 0;
    private int maxScore = 0;
    private int hintIndex = 0;
    private int maxScoreB = 0;
    private String playerName = "XXX";
    public static long elapsedTime2 = 0L;
    public static int coinRemainder = 0;
    public static final int[][] levelLayouts = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1}, {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
    public static final int[] bestScores = new int[]{50000, 60000, 65000, 70000, 75000, 80000, 100000, 200000, 300000, 350000, 400000, 450000, 500000, 600000, 700000, 800000, 1000000, 1250000, 1500000, 2000000};
    public static final int[] emptyColors = new int[]{-14547914, -13433773, -12647833, -11795077, -11006837};
    public static final int[] fillColors = new int[]{-15515765, -15184471, -15379523, -15180330, -14849812};
    public static final int[] iconX = new int[]{5, 5, 5, 5};
    public static final int[] rowY = new int[]{141, 178, 215, 252};
    public static final int[] heights = new int[]{5, 5, 5, 5};
    private static int animFrame2 = 2;
    boolean gridReady = false;
    String[] menuItems = new String[1];
    public static final int[] recentA = new int[40];
    public static final int[] recentB = new int[40];
    public static final int[] levelTable = new int[40];
    int recentACount = 0;
    int cursorX = 0;
    int cursorY = 0;
    public static int completedRows = 0;
    public static int bestScore = 0;
    public static int bestScore2 = 0;
    public static int cellIndex = 0;
    BitmapFont backdrop = null;
    BitmapFont helpFont = null;
    boolean fading = false;
    boolean gameOver = false;
    boolean isEnding = false;
    int dropIndex = 0;
    private int dropCount = 0;
    private int dropStep = 0;
    boolean codeADone = false;
    boolean allFilled = false;
    int[] codeA = new int[]{2, 2, 10, 8, 4, 12};
    int[] codeB = new int[]{2, 10, 8, 4, 12, 4};
    int bonusTimer = 0;
    int codeBIndex = 0;
    int pageIndex = 0;
    int jumpHeight = 0;
    int jumpCount = 0;
    int highlightSprite = 12;
    String[][] pageTexts;
    String[][] optionTexts;
    int[] rowStates;
    int[] cellCounts;
    int[] cellWeights;
    int stepScale = 1;
    int[] moveSteps;
    boolean choosing = true;
    boolean correct = false;
    Image backImage = null;
    boolean interacting = false;
    int centerY = 160;
    int bonus = 0;
    int animFrame = 0;
    boolean gameOver2 = false;
    int animCounter = 0;
    public static final int[] bgColors = new int[]{-13409237, -12855263};
    public static final int[] accentColors = new int[]{-65536, -6153959};
    private static int[] activeFlash = new int[2];
    private static int sortMode = 0;
    public String hintText = null;
    public String answerText = null;
    static String localeCode;
    static int loadedCount;
    static int[] fileOffsets;
    static byte[][] assetBlocks;
    static InputStream assetStream;
    static String[] strings;
    static String[] hints;
    public static final int[] histogram = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private Player audioPlayer = null;
    int currentTrack = -1;
    public static long lastTick = 0L;
    private static int frameCounter;
    public static boolean inputLocked = false;
    private static boolean menuOpen = true;
    public static int nextScene = 0;
    public static int subScene = 0;
    public static boolean musicEnabled = false;
    public static String[] wrappedLines;
    public static String lastMessage = null;
    public static int animTick = 0;
    public static int exitDelay = 0;
    public static Random random = new Random();
    public static int bestScore3 = 2;
    public static int bonusLevel = 0;
    public static BitmapFont font = null;
    public static String appVersion;
    private BitmapFont cardLayer = null;
    private BitmapFont backdropSprite = null;
    private Image logoImage = null;
    private BitmapFont igmsFont = null;
    private BitmapFont cardImage = null;
    private BitmapFont bodyFont = null;
    private BitmapFont diceImage = null;
    private BitmapFont countFont = null;
    private BitmapFont cardSprites = null;
    private BitmapFont backgroundSprites = null;
    private BitmapFont abFont = null;
    private BitmapFont dialogFrame = null;
    private BitmapFont boxImage = null;
    private BitmapFont boFont = null;
    private BitmapFont bannerSprites = null;
    private static BitmapFont bFont = null;
    private static BitmapFont activeFont = null;
    private static BitmapFont backSprites = null;
    public static BitmapFont sfFont = null;
    private int drawStage = 1;
    private static boolean animating2 = false;
    private static boolean dialogOpen = false;
    private static boolean keyFireHeld = false;
    private static int lastKey = -1;
    private static int currentLevel = -1;
    private static int keyRepeatRate = 1;
    private static final int[] stepDelays = new int[]{6, 5, 4, 3, 2, 1, 1, 1, 1, 1};
    /**
     * Starts at the first entry, 6. stepDelays has 10 entries, the last five all 1.
     */
    private static int stepDelay = stepDelays[0];
    private static String saveKey = null;
    private static String loadKey = null;
    private int lives = 0;
    private int titleWidth = 0;
    private int shieldLeft = 0;
    private int subtitleWidth = 0;
    public static final boolean[] keysDown = new boolean[26];
    public static final boolean[] flippedCards = new boolean[26];
    public static final int[] amountLevels = new int[26];
    public static final int[] cardValues = new int[26];
    public static final int[] letterSeen = new int[26];
    public static final int[] tileGroupR = new int[]{0, 1, 0, 1, 2};
    public static final int[][] cardGrid = new int[][]{{21, 22, 23, 24, 25, 26}, {16, 17, 18, 19, 20}, {10, 11, 12, 13, 14, 15}, {5, 6, 7, 8, 9}, {1, 2, 3, 4}};
    public static final int[] prizeValues = new int[]{1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 7500, 10000, 20000, 30000, 40000, 50000, 100000, 250000, 500000, 750000, 1000000, 1500000, 2500000, 5000000};
    public static final int[] reserveSlots = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] tileKind = new int[]{0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0};
    public static final int[] lineFlags = new int[]{0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
    /**
     * Computed from cardGrid, so it must stay below it. The rows hold 6+5+6+5+4 = 26 numbers, 1 to
     * 26, which matches the 26-entry arrays above.
     */
    public static final int gridRows = cardGrid.length;
    public static int lastAction = 0;
    private static int bestDistance = 0;
    private static int curRow = 0;
    private static int colIndex = 0;
    /**
     * lastRow and colIndex2 copy curRow and colIndex, which must stay declared above them. Both
     * start at 0.
     */
    private static int lastRow = curRow;
    private static int colIndex2 = colIndex;
    private static int amountIndex = -1;
    public static int animStep2 = 0;
    private static int hintY = 0;
    private static int bonusCount = 0;
    private static int hintX = 0;
    private static int hintY2 = 0;
    private static int moveIndex = 0;
    private static byte prevGameState = 1;
    private static byte gameState = 1;
    public static int mode2 = -1;
    public static int pendingBack = 0;
    public static int bestAmount = 0;
    public static boolean loadedFlag = false;
    int tickCount = 0;
    private int moveState = 2;

    public GameCanvas() {
        this.setFullScreenMode(true);
        nextScene = 0;
        selectedIndex = JukeboxState.getState();
        lastTick = System.currentTimeMillis();
        GameCanvas.loadAppVersion();
    }

    private static boolean containsPoint(int n, int n2, int n3, int n4, int n5, int n6) {
        // Bounds are inclusive, so a width w covers w + 1 columns from x to x + w.
        if (n < n3 || n > n3 + n5 || n2 < n4 || n2 > n4 + n6) {
            return false;
        }
        return true;
    }

    public static boolean rectsOverlap(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        // Two rectangles count as overlapping when any corner of either one lies inside the other,
        // edges included. For example, (0,0,10,10) and (10,0,5,5) touch at x = 10 and return true.
        if (!GameCanvas.containsPoint(n, n2, n5, n6, n7, n8) && !GameCanvas.containsPoint(n + n3, n2, n5, n6, n7, n8) && !GameCanvas.containsPoint(n, n2 + n4, n5, n6, n7, n8) && !GameCanvas.containsPoint(n + n3, n2 + n4, n5, n6, n7, n8) && !GameCanvas.containsPoint(n5, n6, n, n2, n3, n4) && !GameCanvas.containsPoint(n5 + n7, n6, n, n2, n3, n4) && !GameCanvas.containsPoint(n5, n6 + n8, n, n2, n3, n4) && !GameCanvas.containsPoint(n5 + n7, n6 + n8, n, n2, n3, n4)) {
            return false;
        }
        return true;
    }

    /**
     * Arguments are x, y, width, height, fill colour, top-left colour, bottom-right colour. The
     * bottom-right bevel is drawn first, so the top-left lines cover the shared corner pixels. A
     * 96x22 button gets a 92x18 fill at +2, and the text sits (22 - 14) >> 1 = 4 pixels down,
     * which assumes 14-pixel text.
     */
    private static void drawButton(Graphics graphics, String string, int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        graphics.setColor(n7);
        graphics.drawLine(n, n2 + n4 - 1, n + n3 - 1, n2 + n4 - 1);
        graphics.drawLine(n, n2 + n4 - 2, n + n3 - 1, n2 + n4 - 2);
        graphics.drawLine(n + n3 - 1, n2, n + n3 - 1, n2 + n4 - 1);
        graphics.drawLine(n + n3 - 2, n2, n + n3 - 2, n2 + n4 - 2);
        graphics.setColor(n6);
        graphics.drawLine(n, n2, n + n3 - 1, n2);
        graphics.drawLine(n, n2 + 1, n + n3 - 2, n2 + 1);
        graphics.drawLine(n, n2, n, n2 + n4 - 1);
        graphics.drawLine(n + 1, n2, n + 1, n2 + n4 - 2);
        graphics.setColor(n5);
        graphics.fillRect(n + 2, n2 + 2, n3 - 4, n4 - 4);
        font.drawString(graphics, string, n + (n3 - font.stringWidth(string) >> 1), n2 + (n4 - 14 >> 1));
    }

    private static void drawFooter(Graphics graphics, String string, String string2, String string3) {
        // The buttons span 2..97 and 142..237 on the 240-wide layout, leaving a 2-pixel margin on
        // each side.
        GameCanvas.drawButton(graphics, string, 2, 296, 96, 22, 344725, 4491519, 255);
        // This centres the middle label: (240 - width) >> 1.
        int n = 240 - font.stringWidth(string2) >> 1;
        font.drawString(graphics, string2, n, 296);
        GameCanvas.drawButton(graphics, string3, 142, 296, 96, 22, 12853504, 16744767, 10097152);
    }

    /**
     * The arguments are indexes into strings. Nothing is drawn while musicOn is false. The right
     * label ends 2 pixels from the right edge.
     */
    private static void drawSoftKeyLabels(Graphics graphics, int n, int n2) {
        if (!musicOn) {
            return;
        }
        font.drawString(graphics, strings[n], 2, 305);
        int n4 = font.stringWidth(strings[n2]);
        font.drawString(graphics, strings[n2], 240 - n4 - 2, 305);
    }

    /**
     * Each line i of the first set is shifted i pixels left, starts i higher and ends i lower. The
     * second set starts n5 left of n, and each line has both ends at the same x, shifted i right,
     * and grows i at each end.
     */
    private static void drawSlantedBands(Graphics graphics, int n, int n2, int n3, int n4, int n5, boolean bl, boolean bl2, int n6) {
        int n7;
        if (bl) {
            for (n7 = 0; n7 < n6; ++n7) {
                graphics.drawLine(n - n7, n2 - n7, n3 - n7, n4 + n7);
            }
        }
        if (bl2) {
            n7 = n - n5;
            int n8 = n7;
            for (int i2 = 0; i2 < n6; ++i2) {
                graphics.drawLine(n7 + i2, n2 - i2, n8 + i2, n4 + i2);
            }
        }
    }

    private static void loadAppVersion() {
        // getAppProperty returns null when the descriptor lacks MIDlet-Version. This also resets
        // the scene and the counted play time.
        appVersion = ((MIDlet)GloftDNCZ.instance).getAppProperty("MIDlet-Version");
        nextScene = 0;
        subScene = 0;
        busy2 = false;
        balance = 0L;
    }

    private void releaseImages2() {
        bFont = null;
        font = null;
        cardImage = null;
        bodyFont = null;
        diceImage = null;
        countFont = null;
        cardLayer = null;
        abFont = null;
    }

    /**
     * This proceeds only while running is true. It then clears running, so a second call without
     * hideNotify in between returns at once. Clearing musicOff restarts painting and timing.
     */
    public final void showNotify() {
        if (!running) {
            return;
        }
        try {
            // Waits half a second before resuming. An interruption only shortens the wait.
            Thread.sleep(500L);
        }
        catch (Exception exception) {}
        idleTicks = 0;
        backgroundDrawn = true;
        running = false;
        paused = true;
        musicOff = false;
        backgroundDrawn = true;
        needsRedraw = true;
        keyAction = -1;
        GameCanvas.setLockCount(6);
        // Track 3 is restarted only in scenes 7 and 8.
        if (nextScene == 8 || nextScene == 7) {
            playTrack(3);
        }
    }

    /**
     * This acts fully only after showNotify has set paused, and never in subScenes 5 or 6. Setting
     * musicOff freezes painting and the play-time clock until showNotify runs.
     */
    public final void hideNotify() {
        if (drawStage == 3 && subScene == 2) {
            fastMode = true;
        }
        bgDirty = true;
        if (paused && subScene != 5 && subScene != 6) {
            running = true;
            paused = false;
            // When track 3 was playing, menuOpen records whether input was unlocked at that
            // moment.
            if (currentTrack == 3) {
                if (!inputLocked) {
                    menuOpen = true;
                } else {
                    menuOpen = false;
                }
            }
            stopTrack();
            musicOff = true;
            // A running round outside subScene 3 and gameState 8 is dropped back to the menu.
            if (nextScene == 10 && subScene != 3 && gameState != 8) {
                resetToMenu();
            } else if (nextScene == 9 && animFrame2 > 4) {
                exitDelay = 14;
                if (animFrame2 != 8) {
                    nextScene = 22;
                }
            }
            needsRedraw = true;
            GameCanvas.setLockCount(6);
        } else {
            needsRedraw = true;
            backgroundDrawn = true;
            if (subScene == 5 && nextScene != 25 && nextScene != 24) {
                exitDelay = 15;
            }
        }
    }

    public final void run() {
        while (!busy2) {
            // play time is only counted while a game round is running
            if (!musicOff && nextScene == 10 && subScene != 5 && subScene != 6 && subScene != 3) {
                if (elapsedTime == 0L) {
                    elapsedTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - elapsedTime >= 2000L) {
                    elapsedTime = System.currentTimeMillis();
                }
                balance += System.currentTimeMillis() - elapsedTime;
                // 90000 ms of counted play ends the frame loop, and the code after the loop then
                // tears the MIDlet down.
                if (balance >= timeLimit) {
                    busy2 = true;
                }
                elapsedTime = System.currentTimeMillis();
                // balance stays 0 until at least one millisecond has been counted, so this can
                // fire on more than one pass at the start of counting.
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
            // While musicOff is set, nothing is painted and no play time is counted. The loop only
            // yields and polls busy2 and exitRequested.
            if (musicOff) continue;
            this.frameStartTime = System.currentTimeMillis();
            try {
                if (frameCounter > 0) {
                    --frameCounter;
                }
                this.repaint();
                this.serviceRepaints();
                // hold each frame for at least 40 ms
                long l;
                do {
                    l = System.currentTimeMillis() - this.frameStartTime;
                    Thread.yield();
                } while (l >= 0L && l < 40L);
                Runtime.getRuntime().freeMemory();
            }
            catch (Exception exception) {
            }
        }
        // notifyPaused goes through GloftDNCZ.instance, so this must run before instance is
        // cleared below. Exceptions are dropped so that teardown still runs.
        if (exitRequested) {
            try {
                exitRequested = false;
                JukeboxState.onExit();
                ((MIDlet)GloftDNCZ.instance).notifyPaused();
            }
            catch (Exception exception) {}
        }
        // Fonts and images are released before destroyApp. After this, font is null, so nothing
        // that draws text may run.
        this.releaseImages2();
        GloftDNCZ.instance.destroyApp(true);
        GloftDNCZ.instance = null;
        GloftDNCZ.canvas = null;
    }

    public final void paint(Graphics graphics) {
        // Input is applied before the logic step so the same frame sees it. keyAction is cleared
        // at the end, so each key is handled in at most one paint.
        if (keyAction != -1) {
            processKey();
        }
        if (subScene != 5) {
            updateLogic();
        }
        // Scene 15 is redrawn on every paint, whether or not needsRedraw is set.
        if (needsRedraw || nextScene == 15) {
            needsRedraw = false;
            drawScreen(graphics);
        }
        // The message is drawn after the screen so it stays on top.
        if (nextScene == 10 && messageVisible) {
            font.drawString(graphics, message, 2, 2);
        }
        keyAction = -1;
    }
}
