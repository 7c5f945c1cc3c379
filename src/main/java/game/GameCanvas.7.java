package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int selectedIndex = -1;
    public boolean running = true;
    public boolean paused = false;
    public static boolean needsRedraw = true;
    public static boolean messageVisible = false;
    public static int keyAction = -1;
    public static final int[] columnCounts = { 5, 3, 2, 3, 2, 2 };
    private boolean busy = false;
    static boolean backgroundDrawn;
    private static final int[] levelCapacities;
    private static int animTimer;
    private int stepCount = 0;
    boolean waiting = false;
    public static int cursorCol;
    private int delayCount = 0;
    int frameIndex2 = 0;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private boolean blinking = false;
    private boolean lostGame = false;
    private int scrollOffset = 0;
    private int blinkTimer = 0;
    BitmapFont boardSprites = null;
    private static int barTrackColor;
    private static int barFillColor;
    private static int hintShown;
    private static int centerX;
    private static int centerY2;
    private static int offsetY;
    boolean actionPending = true;
    int hintIndex2 = 0;
    int confirmCount = 0;
    boolean bonusActive = false;
    boolean armed = false;
    char pendingChar = ' ';
    public static String enteredText;
    // Characters cycled through by each numeric key during text entry
    public static final char[][] bundledText;
    int charSetLen = 0;
    int charSetIndex = 0;
    int attempts = 0;
    int hoverIndex = -1;
    public static Image lockImage;
    private int currentScore = 0;
    private boolean flagP = false;
    private boolean blink = false;
    private int[] cellCounts2 = new int[20];
    private int hitsMade = 0;
    private int hintIndex = 0;
    private int maxScoreB = 0;
    private int bestStreak = 0;
    private String playerName = "XXX";
    public static long elapsedTime2;
    public static int coinRemainder;
    public static final int[][] levelLayouts;
    public static final int[] bestScores;
    private static int animFrame2;
    boolean gridReady = false;
    String[] menuItems = new String[1];
    public static final int[] recentA;
    public static final int[] recentB;
    public static final int[] levelTable;
    int recentACount = 0;
    int cursorX = 0;
    int cursorY = 0;
    public static int bestScore;
    public static int bestScore2;
    public static int cellIndex;
    BitmapFont backdrop = null;
    BitmapFont helpFont = null;
    boolean fading = false;
    boolean gameOver = false;
    boolean isEnding = false;
    int dropIndex = 0;
    int pageIndex = 0;
    int jumpHeight = 0;
    int jumpCount = 0;
    String[][] pageTexts;
    String[][] optionTexts;
    int[] cellStates;
    int[] cellCounts;
    int[] cellWeights;
    int remainingSteps = 1;
    int[] moveSteps;
    boolean choosing = true;
    boolean correct = false;
    boolean interacting = false;
    int centerY = 160;
    int bonus = 0;
    int animFrame = 0;
    boolean gameOver2 = false;
    int combo = 0;
    private static int[] activeFlash;
    private static int sortMode;
    public String hintText = null;
    public String answerText = null;
    static String[] strings;
    static String[] hints;
    int currentTrack = -1;
    public static long lastTick;
    public static boolean inputLocked;
    private static boolean menuOpen;
    public static int nextScene;
    public static int bonus2;
    public static String[] wrappedLines;
    public static String lastMessage;
    public static int animTick;
    public static int bestScore3;
    public static int levelResult;
    public static BitmapFont font;
    private BitmapFont cardLayer = null;
    private BitmapFont backdropSprite = null;
    private Image splashImage = null;
    private BitmapFont igmsFont = null;
    private BitmapFont abFont = null;
    private static BitmapFont backSprites;
    public static BitmapFont sfFont;
    public static int mode2;

    private void checkCharTimeout() {
        // A pending multi-tap character is committed after one second without another press.
        // lastTick is set to -1 afterwards, and hoverIndex set to -1 keeps the character from
        // being committed twice.
        if (hoverIndex > -1 && System.currentTimeMillis() - lastTick > 1000L
                && enteredText.length() != 9) {
            charSetIndex = 0;
            charSetLen = 0;
            enteredText = enteredText + pendingChar;
            pendingChar = ' ';
            attempts++;
            hoverIndex = -1;
            // The ninth committed character arms the entry, which blocks further digits.
            if (attempts > 8) {
                armed = true;
            }
            lastTick = -1L;
            needsRedraw = true;
        }
    }

    private void handleConfirmKey() {
        needsRedraw = true;
        if (!bonusActive) {
            if (keyAction == 12) {
                if (enteredText.length() > 0) {
                    armed = false;
                    // Delete drops the last committed character only when nothing is pending.
                    // Otherwise it just discards the pending character.
                    if (hoverIndex == -1) {
                        enteredText = enteredText.substring(0, enteredText.length() - 1);
                        attempts--;
                    }
                    hoverIndex = -1;
                    pendingChar = ' ';
                    charSetIndex = 0;
                    return;
                }
            } else {
                if (keyAction != 18) {
                    // Cancelling restores the previous playerName and resets all multi-tap state.
                    if (keyAction == 19) {
                        setLockCount(3);
                        enteredText = playerName;
                        charSetIndex = 0;
                        charSetLen = 0;
                        pendingChar = ' ';
                        attempts = 0;
                        hoverIndex = -1;
                        armed = false;
                        if (blink) {
                            bonusActive = true;
                            backgroundDrawn = true;
                            return;
                        }
                        setScreen(8);
                        return;
                    }
                    pressDigit(keyAction);
                    return;
                }
                // A name must have at least 3 characters. Any pending character is committed
                // before accepting.
                if (enteredText.length() > 2) {
                    if (hoverIndex != -1) {
                        charSetIndex = 0;
                        charSetLen = 0;
                        enteredText = enteredText + pendingChar;
                    }
                    pendingChar = ' ';
                    blink = true;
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
                if (confirmCount == 0) {
                    blink = true;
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
                bonusActive = false;
                armed = false;
                backgroundDrawn = true;
                return;
            }
            if (keyAction == 19) {
                setScreen(8);
                return;
            }
            // The navigation keys toggle confirmCount between 0 and 1. Confirming with 0 keeps
            // playerName; confirming with 1 clears the text for new entry.
            if (keyAction == 13 || keyAction == 14 || keyAction == 3 || keyAction == 9) {
                if (confirmCount == 0) {
                    confirmCount = 1;
                    return;
                }
                confirmCount = 0;
            }
        }
    }

    private void pressDigit(int digit) {
        if (armed) {
            return;
        }
        // Pressing a different key commits the pending character of the previous key first
        // (multi-tap entry).
        if (hoverIndex != digit && hoverIndex > -1 && digit >= 1 && digit <= 10) {
            charSetLen = 0;
            enteredText = enteredText + pendingChar;
            attempts++;
            charSetIndex = 0;
            lastTick = -1L;
        }
        // Names are capped at 9 characters. Reaching the cap arms the entry, and every later digit
        // is ignored until a deletion.
        if (enteredText.length() >= 9) {
            hoverIndex = -1;
            armed = true;
            return;
        }
        if (digit >= 1 && digit <= 10) {
            hoverIndex = digit;
            lastTick = System.currentTimeMillis();
            if (charSetLen == 0) {
                // The cycle length is taken only when a new cycle starts. Keys 1..10 map to
                // bundledText rows 0..9.
                charSetLen = bundledText[digit - 1].length;
                animTick = 0;
            }
            try {
                pendingChar = bundledText[digit - 1][charSetIndex];
            } catch (Exception e) {
                pendingChar = bundledText[digit - 1][0];
            }
            charSetIndex++;
            if (charSetIndex >= charSetLen) {
                charSetIndex = 0;
            }
        }
    }

    private void clearImages() {
        splashImage = null;
        sfFont = null;
    }

    private void initBoard() {
        // gridReady is false only on the first board setup, which shows the menu list (state 2).
        // Later calls go straight to the grid (state 1).
        if (gridReady) {
            animFrame2 = 1;
        } else {
            animFrame2 = 2;
            for (int slot = 0; slot < 40; slot++) {
                // The three draw histories are cleared only on the first board setup. Later visits
                // keep them so recent questions stay excluded.
                recentA[slot] = -1;
                recentB[slot] = -1;
                levelTable[slot] = -1;
            }
            gridReady = true;
            wrappedLines = null;
        }
        setScreen(9);
    }

    private void paintIntro(Graphics graphics) {
        clearScreen(graphics);
        font.drawTextInBox(graphics, strings[49], 0, 279, 240, 0, 14, 3);
        drawSoftKeyLabels(graphics, 40, 40);
        // The counter is checked before incrementing, so this branch is taken only while
        // frameIndex2 is negative.
        if (frameIndex2++ < 0) {
            needsRedraw = true;
            return;
        }
        animTick++;
        if (animTick < 2) {
            needsRedraw = true;
            return;
        }
        // Loading is spread over frames: fonts load at tick 2, and board sprites plus the scene
        // change happen at tick 4.
        if (animTick == 2) {
            loadFonts2();
        } else if (animTick == 4) {
            loadResources("/ep");
            boardSprites = createFont(0, 0, null);
            clearResources();
            if (gameOver) {
                int filled = 0;
                for (int idx = 0; idx < 20; idx++) {
                    if (cellCounts2[idx] != 0) {
                        filled++;
                    }
                }
                // All 20 cells scored opens state 8 once. dropIndex becomes 20, so later visits go
                // to the grid.
                if (filled == 20 && dropIndex != 20) {
                    dropIndex = filled;
                    animFrame2 = 8;
                } else {
                    animFrame2 = 1;
                }
                setScreen(9);
                countCompletedRows();
            } else {
                setScreen(8);
            }
        }
        inputLocked = false;
        menuOpen = true;
        actionPending = true;
        needsRedraw = true;
    }

    private void loadFonts2() {
        if (sfFont == null) {
            loadResources("/sf");
            sfFont = createFont(0, 0, "\u00A30123456789,P.M");
            createFont(1, 0, "\u00A30123456789,P.M");
            clearResources();
            loadResources("/igms");
            igmsFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00C1\u00C4\u00C8\u00C9\u00CD\u00D3\u00D6\u00DA\u00DD\u00C7\u00D0\u00CA\u00D1\u00AE\u00DC\u00A6\u00DB$.");
            clearResources();
        }
        if (cardLayer == null) {
            loadCardLayer();
        }
    }

    private void loadPanelFont() {
        if (abFont == null) {
            loadFonts2();
            loadResources("/ab");
            abFont = createFont(0, 0, null);
            clearResources();
        }
    }

    private static void drawLock(Graphics graphics, int x, int y, int anchor) {
        try {
            if (lockImage == null) {
                lockImage = Image.createImage("/lock.png");
            }
            // The anchor bits match the Graphics constants HCENTER (1), RIGHT (8), VCENTER (2) and
            // BOTTOM (32). The position is shifted by hand and then drawn top-left.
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
            // Any failure clears the image, so loading is retried on the next call.
            lockImage = null;
        }
    }

    private void advanceCursor(int row, int col) {
        int idx;
        int next;
        // The grid rows are five cells wide. Stepping past column 4 wraps to column 0 of the same
        // row.
        if ((idx = col + row * 5) + 1 > row * 5 + 4) {
            next = 0;
        } else {
            next = col + 1;
        }
        if (cellCounts2[next + row * 5] == 0) {
            cellIndex = (row + 1) * next;
            bestScore2 = next;
            bestScore = row;
            return;
        }
        // Arriving back at the selected cell means every cell in the row is scored, so the cursor
        // moves to the start of the next row. Row 3 is the last row, so there the cursor stays on
        // cell 20. The recursion visits at most the five columns of one row.
        if (bestScore == row && bestScore2 == next) {
            if (row == 3) {
                cellIndex = 20;
                bestScore2 = 4;
                bestScore = 3;
                return;
            }
            cellIndex = (row + 1) * 5 + 1;
            bestScore2 = 0;
            bestScore = row + 1;
        } else {
            // Recurse until an unscored cell or the current selection is found.
            advanceCursor(row, next);
        }
    }

    private void recordScore() {
        if (gameOver) {
            // A cell's stored result changes only when the score in hundreds reaches that cell's
            // bestScores threshold and is not below its previous result.
            if (currentScore / 100 >= bestScores[cellIndex - 1]
                    && currentScore / 100 >= cellCounts2[cellIndex - 1]) {
                cellCounts2[cellIndex - 1] = currentScore / 100;
            }
            if (cellCounts2[cellIndex - 1] != 0 && dropIndex != 20) {
                advanceCursor(bestScore, bestScore2);
            }
        }
        // Whole hundreds go straight into elapsedTime2. Scores under 100 pile up in coinRemainder
        // and roll over, so 60 then 70 gives one unit with 30 left. The remainder of a score of
        // 100 or more is not carried, so 250 adds only 2.
        if (currentScore >= 100) {
            elapsedTime2 += currentScore / 100;
        } else {
            coinRemainder += currentScore;
            if (coinRemainder >= 100) {
                coinRemainder -= 100;
                elapsedTime2++;
            }
        }
        if (flagP) {
            // A stored 0 means no score has been recorded yet, so the first score seeds both the
            // high and the low. flagP selects which of the two pairs is updated.
            if (bestStreak == 0 && bestStreak == 0) {
                maxScoreB = currentScore;
                bestStreak = currentScore;
                return;
            }
            if (currentScore > maxScoreB) {
                maxScoreB = currentScore;
                return;
            }
            if (currentScore < bestStreak) {
                bestStreak = currentScore;
            }
        } else {
            if (hitsMade == 0 && hitsMade == 0) {
                hitsMade = currentScore;
                hintIndex = currentScore;
                return;
            }
            if (currentScore > hitsMade) {
                hitsMade = currentScore;
                return;
            }
            if (currentScore < hintIndex) {
                hintIndex = currentScore;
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

    private void paintPreview(Graphics graphics) {
        clearScreen(graphics);
        if (splashImage != null) {
            graphics.drawImage(splashImage, 120, 160, 3);
        }
    }

    private void paintDialog(Graphics graphics) {
        clearScreen(graphics);
        if (splashImage != null) {
            graphics.drawImage(splashImage, 120, 160, 3);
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
            BitmapFont fontToUse, boolean wrap) {
        int spare = 0;
        int y;
        // Lines are centred on y = 160, the middle of the 240x320 screen. With 3 lines, height 14
        // and gap 3, drawing starts at 160 - 17 - 7 = 136; with 4 lines it starts at 160 - 34 =
        // 126.
        if (lines.length % 2 == 1) {
            y = 160 - ((lines.length - 1) * (lineHeight + gap) >> 1) - (lineHeight >> 1);
        } else {
            y = 160 - (lines.length * (lineHeight + gap) >> 1);
        }
        for (int idx = 0; idx < lines.length; idx++) {
            if (lines[idx].length() > 0
                    && lines[idx].charAt(lines[idx].length() - 1) == ' ') {
                lines[idx].substring(0, lines[idx].length() - 1);
            }
            // On scene 9, state 6, after a game over, the first line is replaced by a sprite:
            // frame 0 when cursorCol is below 5, frame 1 otherwise.
            if (nextScene == 9 && animFrame2 == 6 && gameOver2 && idx == 0) {
                if (cursorCol < 5) {
                    backSprites.drawFrame(graphics, 0, 120, y - 2, 0, 0, 0);
                } else {
                    backSprites.drawFrame(graphics, 1, 120, y - 2, 0, 0, 0);
                }
            } else {
                // 20 and 17 match the Graphics values TOP|LEFT and TOP|HCENTER.
                fontToUse.drawTextInBox(graphics, lines[idx], wrap ? 4 : 0, y, 240, 320, lineHeight,
                        wrap ? 20 : 17);
            }
            // The line step uses a fixed 14, which agrees with lineHeight only because every
            // caller passes 14.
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

    private void paintCredits(Graphics graphics) {
        clearScreen(graphics);
        font.drawTextInBox(graphics, strings[22], 0, 0, 240, 320, 14, 3);
        drawSoftKeyLabels(graphics, 41, 42);
    }

    private void paintLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(2, 132, 235, 8);
        // When backgroundDrawn is set, frames 1..5 of the backdrop play once and the flag is
        // cleared. Otherwise the message shows for ticks 0..5, hides for ticks 6..10 and then
        // repeats.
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
                if (lastMessage == null) {
                    lastMessage = strings[48];
                }
                font.drawString(graphics, lastMessage, 120 - (font.stringWidth(lastMessage) >> 1), 250);
            } else if (animTick > 10) {
                animTick = 0;
            }
        }
        drawSoftKeyLabels(graphics, 40, 40);
        toggleDemoPause();
        // Keeps the loading screen repainting every frame.
        needsRedraw = true;
    }

    private void toggleDemoPause() {
        // actionPending flips on every call, so while the scene is 7 or 8 and the menu has opened,
        // track 3 is started every other frame until currentTrack is 3.
        if ((nextScene == 8 || nextScene == 7) && currentTrack != 3 && menuOpen) {
            if (actionPending) {
                inputLocked = false;
                actionPending = false;
                playTrack(3);
            } else {
                actionPending = true;
            }
        }
    }

    private void paintState(Graphics graphics) {
        // States 4 and 8 have no key handler in updateState. State 4 advances itself while
        // painting, and state 8 only opens the menu.
        switch (animFrame2) {
            case 1:
                drawGrid(graphics);
                break;
            case 2:
                paintMenuList(graphics);
                break;
            case 3:
                paintLevelInfo(graphics);
                break;
            case 4:
                paintModeSelect(graphics);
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
                openMenu();
                break;
        }
    }

    private void updateState() {
        switch (animFrame2) {
            case 1:
                handleKeyPress();
                break;
            case 2:
                updateMenuList();
                break;
            case 3:
                updateLevelInfo();
                break;
            case 5:
                handleFireKey();
                break;
            case 6:
                handleMessageKey();
                break;
            case 7:
                handleScoreKey();
                break;
        }
    }

    private void paintMenuList(Graphics graphics) {
        clearScreen(graphics);
        drawBackground(graphics);
        if (wrappedLines == null) {
            wrappedLines = font.wrapText(menuItems[0], 240);
        }
        drawLines(graphics, wrappedLines, 14, 3, font, false);
        drawSoftKeyLabels(graphics, 36, 35);
    }

    private void updateMenuList() {
        if (keyAction == 18 || keyAction == 17 || keyAction == 6) {
            animFrame2 = 1;
            needsRedraw = true;
            menuItems = null;
            hintIndex2 = 0;
        } else if (keyAction == 19) {
            setScreen(8);
            needsRedraw = true;
            menuItems = null;
            hintIndex2 = 0;
        } else if (keyAction == 9 || keyAction == 14) {
            // Scrolling stops when the last 16 wrapped lines are on screen.
            if (hintIndex2 + 16 < wrappedLines.length) {
                hintIndex2++;
            }
            needsRedraw = true;
        } else if (keyAction == 3 || keyAction == 13) {
            if (hintIndex2 > 0) {
                hintIndex2--;
            }
            needsRedraw = true;
        }
    }

    private void paintLevelInfo(Graphics graphics) {
        if (wrappedLines == null) {
            // The text states the level's cell count as both length - 1 and length.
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
        // Confirming leads to state 4, which loads the quiz. Back returns to the grid.
        if (keyAction == 18 || keyAction == 17 || keyAction == 6) {
            wrappedLines = null;
            animFrame2 = 4;
            needsRedraw = true;
        } else if (keyAction == 19) {
            animFrame2 = 1;
            needsRedraw = true;
        }
    }

    // Loads the quiz assets one step per frame while showing a progress bar
    private void paintModeSelect(Graphics graphics) {
        clearScreen(graphics);
        font.drawTextInBox(graphics, strings[194], 0, 279, 240, 0, 14, 3);
        needsRedraw = true;
        // Each frame does at most one load step. Ticks 0 and 1 only draw the bar. hints must be
        // loaded at tick 2, read at ticks 3 and 4, and only released at tick 5, so these cases
        // must keep this order.
        switch (animTick++) {
            case 2:
                wrappedLines = null;
                hintShown = 40;
                clearImages();
                hints = loadStrings("/minigame_7.str");
                break;
            case 3:
                hintShown = 50;
                loadResources("/mf");
                helpFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00A30123456789\u00A9@_*#-[]()\u00C1\u00C4\u00C8\u00C9\u00CD\u00D3\u00D6\u00DA\u00DD\u00C7\u00D0\u00CA\u00D1\u00AE\u00DC\u00A6\u00DB$\"");
                clearResources();
                hintText = hints[1200];
                // Answer strings start at 1201 and hold one entry per level; cellIndex is 1-based.
                answerText = hints[1201 + (cellIndex - 1)];
                break;
            case 4:
                hintShown = 60;
                choosing = true;
                correct = false;
                int level = cellIndex - 1;
                int length = levelLayouts[level].length;
                moveSteps = new int[length];
                jumpHeight = length;
                pageIndex = 0;
                jumpCount = 0;
                sortMode = 0;
                remainingSteps = 1;
                // One page of wrapped text and four option strings are kept per cell of the level
                // layout.
                pageTexts = new String[jumpHeight][];
                optionTexts = new String[jumpHeight][4];
                Object ref1 = null;
                Object ref2 = null;
                Object ref3 = null;
                int[] rolledB = pickUniqueRandoms(length, 80, recentA, recentACount);
                int[] rolledC = pickUniqueRandoms(length, 64, recentB, cursorX);
                int[] rolledD = pickUniqueRandoms(length, 56, levelTable, cursorY);
                int bIdx = 0;
                int cIdx = 0;
                int dIdx = 0;
                for (int cell = 0; cell < length; cell++) {
                    if (levelLayouts[level][cell] == 1) {
                        // Pool 1 has 80 entries, 10 per 150-string block, in slots 0..9. For
                        // example, a roll of 23 gives 2 * 150 + 3 = 303.
                        moveSteps[cell] = rolledB[bIdx] / 10 * 150 + rolledB[bIdx] % 10;
                        // recentA, recentB and levelTable are rolling 40-entry histories that are
                        // passed to pickUniqueRandoms. Once a history is full, its oldest entry is
                        // shifted out and the new roll is stored at index 39.
                        if (recentACount < 40) {
                            recentA[recentACount] = rolledB[bIdx];
                            recentACount++;
                        } else {
                            for (int shift = 0; shift < 39; shift++) {
                                recentA[shift] = recentA[shift + 1];
                            }
                            recentA[39] = rolledB[bIdx];
                        }
                        bIdx++;
                    } else if (levelLayouts[level][cell] == 2) {
                        // Pool 2 has 64 entries, 8 per block, in slots 10..17. For example, a roll
                        // of 13 gives 150 + 5 + 10 = 165.
                        moveSteps[cell] = rolledC[cIdx] / 8 * 150 + rolledC[cIdx] % 8 + 10;
                        if (cursorX < 40) {
                            recentB[cursorX] = rolledC[cIdx];
                            cursorX++;
                        } else {
                            for (int shift = 0; shift < 39; shift++) {
                                recentB[shift] = recentB[shift + 1];
                            }
                            recentB[39] = rolledC[cIdx];
                        }
                        cIdx++;
                    } else if (levelLayouts[level][cell] == 3) {
                        // Pool 3 has 56 entries, 7 per block, in slots 18..24. For example, a roll
                        // of 9 gives 150 + 2 + 18 = 170.
                        moveSteps[cell] = rolledD[dIdx] / 7 * 150 + rolledD[dIdx] % 7 + 10 + 8;
                        if (cursorY < 40) {
                            levelTable[cursorY] = rolledD[dIdx];
                            cursorY++;
                        } else {
                            for (int shift = 0; shift < 39; shift++) {
                                levelTable[shift] = levelTable[shift + 1];
                            }
                            levelTable[39] = rolledD[dIdx];
                        }
                        dIdx++;
                    }
                }
                cellStates = new int[length];
                cellCounts = new int[length];
                cellWeights = new int[length];
                for (int cell = 0; cell < length; cell++) {
                    cellStates[cell] = 0 + moveSteps[cell];
                    int rem = moveSteps[cell] % 150;
                    // Each 150-string block holds 25 question strings and then five strings per
                    // question, so the answer group starts at block base + 25 + slot * 5. For
                    // moveSteps 303 that is 300 + 25 + 15 = 340: options at 340..343 and the
                    // parsed weight at 344. 25 + 25 * 5 = 150 fills the block exactly.
                    cellCounts[cell] = 25 + moveSteps[cell] - rem + rem * 5;
                    cellWeights[cell] = Integer.parseInt(hints[cellCounts[cell] + 4].trim());
                    pageTexts[cell] = helpFont.wrapText(hints[cellStates[cell]], 210);
                    optionTexts[cell][0] = hints[cellCounts[cell]];
                    optionTexts[cell][1] = hints[cellCounts[cell] + 1];
                    optionTexts[cell][2] = hints[cellCounts[cell] + 2];
                    optionTexts[cell][3] = hints[cellCounts[cell] + 3];
                }
                break;
            case 5:
                hintShown = 70;
                hints = null;
                loadResources("/qu");
                backdrop = createFont(0, 0, null);
                clearResources();
                break;
            case 6:
                hintShown = 80;
                loadResources("/igmus");
                createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00C1\u00C4\u00C8\u00C9\u00CD\u00D3\u00D6\u00DA\u00DD\u00C7\u00D0\u00CA\u00D1\u00AE\u00DC\u00A6\u00DB$.");
                clearResources();
                wrappedLines = null;
                break;
            case 7:
                hintShown = 100;
                loadResources("/ab");
                abFont = createFont(0, 0, null);
                clearResources();
                break;
            case 8:
                hintShown = 100;
                // Loading is complete, so hand over to state 5, which handles play with the fire
                // key.
                animFrame2 = 5;
                fading = true;
                isEnding = true;
                interacting = true;
                bonus = 0;
                break;
        }
        drawStatusBar(graphics);
        drawSoftKeyLabels(graphics, 40, 40);
    }
}
