package game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int currentTrack = -1;
    public static boolean fullRepaint = true;
    public boolean running = true;
    public boolean paused = false;
    public static boolean suspended = false;
    public static boolean exitRequested = false;
    public static boolean needsRepaint = true;
    static boolean loaded = false;
    public static long startTime = 0L;
    public static long lastTime = 0L;
    public static long timeLimit = 90000L;
    public static String statusText = "";
    public static int keyAction = -1;
    public static final int[] bs_extraPrizes = {2, 21, 22};
    public static final int[] staticBSstandBy = {1, 1, 10};
    public static final int[] bankerFrames = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    public static final int[] gm_SolitaireX = {5, 3, 2, 3, 2, 2};
    public static final int[] bs_DDStdScore = {1, 1, 2, 2, 1, 1};
    private static int textTick = 0;
    static boolean soundPending;
    int lastSelection = -1;
    private static final int[] offerFactors;
    private int offerRound = 1;
    public static final int[] palette;
    public static int pulse;
    boolean pulseDown = false;
    boolean dialogOpen = false;
    boolean bankerVisible = false;
    public static boolean roundIntro;
    public static int introTick;
    private static int bankerState;
    private static int bankerFrame;
    private static int phoneTick;
    private static int phoneStep;
    private int waitTick = 0;
    boolean pointerDown = false;
    int scrollY = -65;
    public Image offscreen = null;
    Graphics offscreenGraphics = null;
    boolean dealStarted = false;
    boolean touched = false;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private boolean choiceLeft = false;
    private boolean choiceRight = false;
    private SpriteSheet specialSprite = null;
    public static boolean touchSupported;
    boolean firstRun = true;
    boolean busy = false;
    boolean waiting = false;
    int tick = 0;
    boolean menuOpen = false;
    public static final char[][] charTable;
    int menuIndex = 0;
    int menuTop = 0;
    int menuSelected = -1;
    private int ownCaseValue = 0;
    private int scrollX = 0;
    private int scrollPos = 0;
    public static int gameMode;
    public static final int[] keyCodes;
    int frame = 0;
    int lastFrame = 0;
    public static int language;
    static String[] texts;
    int dialogState = -1;
    public static String[] messageLines;
    public static int counter;
    public static Random random;
    public static int linesPerPage;
    public static int firstLine;
    public static SpriteSheet font;
    private SpriteSheet bigFont = null;
    private SpriteSheet prizeFont = null;
    private SpriteSheet bankerSprite = null;
    private SpriteSheet backgroundSprite = null;
    private SpriteSheet offerFrame = null;
    private SpriteSheet prizeBar = null;
    private static SpriteSheet digitFont;
    private static SpriteSheet caseSprites;
    private int pickState = 1;
    private static boolean roundActive;
    private static boolean opening;
    private static boolean bankerCalls;
    private static int ownCase;
    private static int ownCaseNumber;
    private static int round;
    private static final int[] roundCases;
    private static int casesToOpen;
    private static String roundTitle;
    private static String roundHint;
    private int titleX = 0;
    private int titleWidth = 0;
    private int titleY = 0;
    private int hintWidth = 0;
    public static final boolean[] caseOpened;
    public static final boolean[] valueRevealed;
    public static final int[] caseValue;
    public static final int[] caseColumn;
    public static final int[][] caseGrid;
    public static final int[] prizes;
    public static final int gridRows;
    private static int maxDistance;
    private static int row;
    private static int col;
    private static int prevRow;
    private static int prevCol;
    private static int lastClosed;
    public static int slide;
    private static int blink;
    private static int revealY;
    private static int revealIndex;
    private static int offerTick;
    private static int offerLength;
    private static byte boardState;
    private static byte bankerPhase;
    public static int messageIndex;
    public static int offer;
    public static int bestOffer;
    public static boolean lastTwo;
    int digitsShown = 0;
    private int selectDelay = 2;

    private void selectCase() {
        counter = 0;
        slide = 0;
        // caseGrid holds case numbers starting at 1, hence the -1 for every array lookup.
        caseOpened[caseGrid[row][col] - 1] = true;
        // Both flags are set before the own-case check, so the first pick also leaves the board
        // and drops out of the value loop in computeOffer.
        valueRevealed[caseValue[caseGrid[row][col] - 1]] = true;
        // The first selection becomes the player's own case. ownCase keeps the value index and
        // ownCaseNumber keeps the case number.
        if (ownCase == -1) {
            setState(4);
            ownCase = caseValue[caseGrid[row][col] - 1];
            ownCaseNumber = caseGrid[row][col];
            messageLines = null;
            int index = 0;
            // The remainder of nextInt() % 6 lies between -5 and 5, so the absolute value picks
            // one of texts 82 to 87.
            messageIndex = Math.abs(random.nextInt() % 6);
            String text;
            showMessage(-1, replace(text = new StringBuffer().append(texts[80]).append(" ").append(texts[81]).append("^").append(texts[82 + messageIndex])
                    .toString(), "%N", new StringBuffer().append(caseGrid[row][col]).append("").toString()), 214, 2);
            counter = 0;
            nextPick();
            return;
        }
        linesPerPage = 2;
        textTick = 0;
        firstLine = 0;
        // Picks past the last roundCases entry skip the countdown and the special animation.
        if (round < roundCases.length) {
            casesToOpen--;
            int value = caseValue[caseGrid[row][col] - 1];
            // When the round's quota is used up, the next quota is loaded and the banker call is
            // flagged for after the reveal.
            if (casesToOpen < 1) {
                casesToOpen = roundCases[round];
                round++;
                bankerCalls = true;
            } else {
                bankerCalls = false;
                // Text 77, 78 or 79 is chosen for a count of 1, 2 to 4, or 5 and more.
                if (casesToOpen == 1) {
                    roundHint = new StringBuffer().append(texts[76]).append(" ").append(casesToOpen).append(texts[77]).toString();
                } else if (casesToOpen < 5) {
                    roundHint = new StringBuffer().append(texts[76]).append(" ").append(casesToOpen).append(texts[78]).toString();
                } else {
                    roundHint = new StringBuffer().append(texts[76]).append(" ").append(casesToOpen).append(texts[79]).toString();
                }
                hintWidth = font.stringWidth(roundHint);
            }
            // the lowest and highest prizes get their own animation
            if (value == 0 || value == 1 || value == 24 || value == 25) {
                if (specialSprite == null) {
                    openResource("/s");
                    specialSprite = loadSprite(0, 0, null);
                    closeResource();
                }
                specialSprite.visible = false;
                int messageId = 0;
                setState(7);
                if (value == 25) {
                    specialSprite.setAnimation(0, 120, 236);
                }
                if (value >= 24) {
                    // Value 24 or 25 picks message 159 to 162, value 0 picks 163 to 165, and value
                    // 1 picks 166 to 168.
                    messageId = 159 + Math.abs(random.nextInt() % 4);
                } else if (value == 0) {
                    messageId = 163 + Math.abs(random.nextInt() % 3);
                } else if (value == 1) {
                    messageId = 166 + Math.abs(random.nextInt() % 3);
                }
                showMessage(messageId, "", 216, -1);
                return;
            }
            setState(3);
        }
    }

    private static void resetCounter() {
        counter = 0;
        needsRepaint = true;
    }

    private void moveColumn(int step) {
        resetCounter();
        if (col + step > caseGrid[row].length - 1) {
            col = 0;
        } else if (col + step < 0) {
            col = caseGrid[row].length - 1;
        } else {
            col += step;
        }
        // Skips opened cases by recursing in the same direction. The row must hold at least one
        // closed case for this to stop.
        if (caseOpened[caseGrid[row][col] - 1]) {
            moveColumn(step);
            return;
        }
        // Coming back to the starting cell means this is the only closed case in the row, so the
        // move goes to another row in the same direction.
        if (prevRow == row && prevCol == col) {
            moveRow(step);
        }
    }

    private void moveRow(int step) {
        resetCounter();
        // Horizontal position of the case that was under the cursor before the move. It is used to
        // find the nearest case in the new row.
        int column = caseColumn[caseGrid[prevRow][prevCol] - 1];
        if (row + step > gridRows - 1) {
            row = 0;
        } else if (row + step < 0) {
            row = gridRows - 1;
        } else {
            row += step;
        }
        // Rows with nothing closed are skipped. col is clamped first so it stays a valid index in
        // the shorter row.
        if (!rowHasClosed()) {
            col = caseGrid[row].length - 1;
            if (prevCol < col) {
                col = prevCol;
            }
            moveRow(step);
            return;
        }
        // pick the closed case in the new row nearest to the previous column
        int best = maxDistance;
        for (int i = caseGrid[row].length - 1; i >= 0; i--) {
            if (Math.abs(column - caseColumn[caseGrid[row][i] - 1]) < best && !caseOpened[caseGrid[row][i] - 1]) {
                best = Math.abs(column - caseColumn[caseGrid[row][i] - 1]);
                col = i;
            }
        }
    }

    private static boolean rowHasClosed() {
        for (int i = 0; i < caseGrid[row].length; i++) {
            if (!caseOpened[caseGrid[row][i] - 1]) {
                return true;
            }
        }
        return false;
    }

    private static void pickRandomCase() {
        int first = 0;
        int second = 0;
        int pickedRow;
        int pickedCol;
        // Retries until it hits a closed case, so at least one must remain.
        do {
            pickedRow = Math.abs(random.nextInt() % caseGrid.length);
            pickedCol = Math.abs(random.nextInt() % caseGrid[pickedRow].length);
        } while (caseOpened[caseGrid[pickedRow][pickedCol] - 1]);
        row = pickedRow;
        col = pickedCol;
    }

    private static int countClosed() {
        int count = 0;
        // Scans downward, so lastClosed ends on the lowest closed index. Only indices 0 to 25 are
        // checked, so caseOpened needs 26 entries. The own case counts as opened, which is why
        // callers add 1.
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
        // Closed cases on the board plus the player's own case, which is marked opened when picked
        // and so is not counted by countClosed.
        int divisor = countClosed() + 1;
        // Values are worked in hundredths (prize × 100), and each term is divided before summing,
        // so each one truncates separately. The own case enters here because its valueRevealed
        // flag was set when it was picked, so the loop below skips it.
        long sum = ownCase > -1 ? (long) (prizes[Math.abs(ownCase)] * 100 / divisor) : prizes[Math.abs(ownCase)] / divisor;
        for (int i = 25; i >= 0; i--) {
            int value;
            if (i < 0) {
                value = prizes[i];
            } else {
                value = 100 * prizes[i];
            }
            sum += (long) (value * (valueRevealed[i] ? 0 : 1) / divisor);
        }
        // The offer factor is in thousandths: a sum of 50000 with a factor of 400 gives 20000.
        // offerRound starts at 1 and only grows here, so entry 0 is never read and each call uses
        // the next factor. Call this once per banker call.
        long result = sum * offerFactors[offerRound] / 1000L;
        offerRound++;
        // Anything above 100 is cut down to a whole multiple of 100, e.g. 12345 becomes 12300.
        if (result > 100L) {
            result -= result % 100L;
        }
        // The offer is never 0; a zero result becomes 1.
        if (result == 0L) {
            result = 1L;
        }
        if (bestOffer < result) {
            bestOffer = (int) result;
        }
        return (int) result;
    }

    private void handleBoardKey() {
        // Input is ignored while a case is opening, a round intro is active, or pickState is 1 or
        // below.
        if (!opening && !roundActive && pickState > 1) {
            prevRow = row;
            prevCol = col;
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
                        opening = true;
                        selectDelay = 2;
                        counter = 0;
                        pickState = 3;
                        boardState = 1;
                        // revealIndex is a value index, which selects the row in the prize list
                        // that slides out.
                        revealIndex = caseValue[caseGrid[row][col] - 1];
                        showDialog(10);
                    } else {
                        selectCase();
                        bankerState |= 0x20;
                        soundPending = true;
                        refreshState();
                    }
                    // selectCase moves the cursor to a random case, so the previous position is
                    // reset to the new one.
                    prevRow = row;
                    prevCol = col;
                    needsRepaint = true;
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
                    openMenu();
                    return;
                case 19:
                    revealIndex = -1;
                    counter = 0;
                    setState(3);
                    boardState = 1;
                    revealIndex = -1;
                    break;
                default:
                    break;
            }
        }
    }

    private void paintBoard(Graphics graphics) {
        fullRepaint = true;
        if (boardState == 1) {
            drawBackground(graphics);
            paintPrizeList(graphics);
        }
        if (boardState == 2) {
            drawBackground(graphics);
            paintPrizeList(graphics);
            paintRevealSlide(graphics);
            // Keeps repainting so the slide moves on every frame.
            needsRepaint = true;
        }
    }

    private void paintPrizeList(Graphics graphics) {
        int y = 4;
        drawBackground(graphics);
        for (int i = 0; i < 13; i++) {
            try {
                // The row being revealed is left out here and its y is saved so paintRevealSlide
                // can draw it moving. Rows are 22 pixels apart, starting at y 4: values 0 to 12 go
                // in the left column and 13 to 25 in the right.
                if (i != revealIndex) {
                    String label;
                    if (i < 0) {
                        label = new StringBuffer().append(prizes[i]).append("P").toString();
                    } else {
                        label = new StringBuffer().append(prizes[i]).append("\u00a3").toString();
                    }
                    // The own case's value is already flagged revealed, but it stays drawn as
                    // unopened.
                    drawPrizeRow(graphics, i, 0, y, 100, label, valueRevealed[i] && i != ownCase);
                } else {
                    revealY = y;
                }
                if (i + 13 != revealIndex) {
                    drawPrizeRow(graphics, i + 13, 135, y, 235,
                            new StringBuffer().append(prizes[i + 13]).append("\u00a3").toString(),
                            valueRevealed[i + 13] && i + 13 != ownCase);
                } else {
                    revealY = y;
                }
                y += 22;
            } catch (Exception ignored) {}
        }
        if (pickState != 2 && pickState != 1) {
            // pickState 3 switches the board into the sliding reveal on the next paint.
            if (pickState == 3) {
                boardState = 2;
                needsRepaint = true;
            }
            return;
        }
        drawFrames(graphics, 40, 35);
    }

    private static void drawThickRect(Graphics graphics, int x, int y, int width, int height, int thickness) {
        graphics.setColor(16777215);
        for (int i = 0; i < thickness; i++) {
            // Each pass draws one pixel further in on all sides: the right edge is x + width - i.
            graphics.drawRect(x + i, y + i, width - 2 * i, height - 2 * i);
        }
    }

    private void drawHighlight(Graphics graphics, int x, int y) {
        // Draws the frame only when blink is 0, 2 or 4, so it flashes three times and then stays
        // off.
        if (blink <= 5 && blink % 2 == 0) {
            drawThickRect(graphics, x, y, 104, 18, 2);
        }
    }

    private void paintRevealSlide(Graphics graphics) {
        int offset;
        // The slide stops at 95 pixels. Left-column rows move left and right-column rows move
        // right. For example, 240 + offset - 105 is 135 + offset, matching the highlight position.
        if ((offset = slide) > 95) {
            offset = 95;
        }
        Object marker = null;
        if (revealIndex < 13) {
            String label;
            if (revealIndex < 0) {
                label = new StringBuffer().append(prizes[revealIndex]).append("P").toString();
            } else {
                label = new StringBuffer().append(prizes[revealIndex]).append("\u00a3").toString();
            }
            drawPrizeRow(graphics, revealIndex, -offset, revealY, -offset + 105 - 5, label, blink > 5);
            drawHighlight(graphics, -offset, revealY);
            return;
        }
        String label = new StringBuffer().append(prizes[revealIndex]).append("\u00a3").toString();
        drawPrizeRow(graphics, revealIndex, 240 + offset - 105, revealY, 240 + offset - 5, label, blink > 5);
        drawHighlight(graphics, 135 + offset, revealY);
    }

    private void drawPrizeRow(Graphics graphics, int index, int x, int y, int right, String label, boolean opened) {
        prizeBar.drawFrame(graphics, 0, opened ? 0 : 1, x, y, 0, 0, 0);
        String formatted;
        String converted = convertDigits(formatted = formatThousands(label));
        // Every label ends with a single currency character, which is dropped and replaced with "
        // £".
        String text = new StringBuffer().append(converted.substring(0, converted.length() - 1)).append(" \u00a3").toString();
        int textX = right - prizeFont.stringWidth(text);
        // The style is reset to 0 right after drawing so other text using this font is not
        // affected.
        prizeFont.textStyle = 14;
        prizeFont.drawString(graphics, text, textX, y + 9 - 5 + 1);
        prizeFont.textStyle = 0;
    }

    private void showCasesLeft() {
        // Opened cases, not counting the own case: with 19 closed, 26 - 20 = 6.
        int left = 26 - (countClosed() + 1);
        String template;
        String text = replace(template = texts[88], "%N", new StringBuffer().append(left).append("").toString());
        String message;
        if (left == 1) {
            message = new StringBuffer().append(text).append(texts[89]).append("^").append(roundInfo()).toString();
        } else if (left < 5) {
            message = new StringBuffer().append(text).append(texts[90]).append("^").append(roundInfo()).toString();
        } else {
            message = new StringBuffer().append(text).append(texts[91]).append("^").append(roundInfo()).toString();
        }
        showMessage(-1, message, 214, 2);
        choiceLeft = false;
        choiceRight = false;
    }

    private void updateReveal() {
        if (boardState == 2) {
            if (blink > 10) {
                // Waits 12 more frames after the flashing before the reveal finishes.
                if (counter++ > 10) {
                    slide = 0;
                    counter = 0;
                    revealY = 0;
                    blink = 0;
                    if (!bankerCalls) {
                        setState(2);
                        nextPick();
                        pickState = 1;
                        return;
                    }
                    showCasesLeft();
                    counter = 0;
                    revealIndex = -1;
                    setState(4);
                    nextPick();
                    bankerPhase = 2;
                    // The offer is computed now, once, so it is ready when the banker shows it.
                    offer = computeOffer();
                    return;
                }
            } else if (counter++ > 2) {
                blink++;
                counter = 0;
            }
        }
    }

    private void nextPick() {
        selectDelay = 2;
        pickRandomCase();
    }

    private void handleRevealKey() {
        if (boardState == 2) {
            if (keyAction == 6 || keyAction == 17) {
                // Confirm jumps blink past the flashing, straight to the closing wait.
                blink = 11;
                return;
            }
        } else if (boardState == 1 && keyAction == 19) {
            counter = 0;
            revealY = 0;
            if (bankerPhase == 8 || bankerPhase == 10) {
                setState(4);
                return;
            }
            if (pickState == 2 || pickState == 1) {
                setState(2);
                pickState = 1;
            }
        }
    }

    private static void drawDigits(Graphics graphics, String text, int x, int y) {
        char[] chars = text.toUpperCase().toCharArray();
        for (int i = 0; i < text.length(); i++) {
            int index = digitFont.charIndex(chars[i]);
            if (chars[i] != ' ' && chars[i] != '^') {
                int width = digitFont.frameWidth(38 + index);
                digitFont.drawFrame(graphics, 0, index, x, y, 0, 0, 0);
                // Each glyph advances by its width plus a 1-pixel gap.
                x += width + 1;
            }
        }
    }

    private static int digitsWidth(String text) {
        char[] chars = text.toUpperCase().toCharArray();
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (chars[i] != ' ') {
                width += digitFont.frameWidth(38 + digitFont.charIndex(chars[i])) + 1;
            } else {
                width += 5;
            }
        }
        return width;
    }

    private void paintBanker(Graphics graphics) {
        if (backgroundSprite == null) {
            openResource("/ab");
            backgroundSprite = loadSprite(0, 0, null);
            closeResource();
        }
        paintBankerBackground(graphics);
        caseSprites.draw(graphics, 1, 207, 258, 0, 0, 0);
        caseSprites.draw(graphics, 43 + ownCaseNumber - 1, 207, 258, 0, 0, 0);
        if (bankerPhase != 1 && bankerPhase != 2) {
            if (bankerPhase == 3) {
                drawMessage(graphics);
                if (bankerState == 64) {
                    bankerSpeaks();
                }
                needsRepaint = true;
            } else if (bankerPhase == 5) {
                bankerVisible = true;
                if (messageLines != null) {
                    drawMessageBox(graphics, boxX, boxY, boxW, boxH);
                }
                bankerSprite.draw(graphics, bankerFrames[bankerFrames.length - 1], 108, 160, 0, 0, 0);
                bankerFrame = bankerFrames.length - 1;
                drawFrames(graphics, 38, 37);
                drawMessage(graphics);
            } else if (bankerPhase == 4) {
                drawMessage(graphics);
                if (bankerState == 1) {
                    if (lastTwo) {
                        startFinalOpening();
                    } else {
                        showMessage(123, new StringBuffer().append("^").append(texts[124]).toString(), 214, -1);
                        bankerPhase = 7;
                    }
                    bankerFrame = 0;
                    bankerState = 1;
                }
                needsRepaint = true;
            } else if (bankerPhase == 7) {
                dialogOpen = false;
                bankerSprite.draw(graphics, 0, 108, 160, 0, 0, 0);
                bankerSprite.draw(graphics, 20, 108, 160, 0, 0, 0);
                drawFrames(graphics, 38, 40);
                drawMessage(graphics);
                if (offerTick < 1) {
                    if (messageLines != null) {
                        drawMessageBox(graphics, boxX, boxY, boxW, boxH);
                    }
                } else {
                    int start = 0;
                    drawBox(graphics, 13, 23, 214, 57);
                    String amount;
                    String digits;
                    int totalWidth = digitsWidth(digits = convertDigits(formatThousands(amount = amountText(offer))));
                    int last;
                    offerLength = last = digits.length() - 1;
                    // Subtraction binds tighter than >>, so this is (240 - totalWidth) / 2,
                    // centring the amount.
                    int x = 240 - totalWidth >> 1;
                    // the offer appears one digit at a time
                    for (int i = 0; i <= digitsShown; i++) {
                        int charWidth = digitsWidth(new StringBuffer().append("").append(digits.charAt(i)).toString());
                        drawDigits(graphics, new StringBuffer().append("").append(digits.charAt(i)).toString(), x, 42);
                        x += charWidth;
                    }
                }
            } else if (bankerPhase == 9) {
                if (messageLines != null) {
                    drawMessageBox(graphics, boxX, boxY, boxW, boxH);
                }
                drawFrames(graphics, 38, 37);
                bankerSprite.draw(graphics, 0, 108, 160, 0, 0, 0);
                bankerSprite.draw(graphics, 20, 108, 160, 0, 0, 0);
                drawMessage(graphics);
                // Once the whole message has been shown, it waits about 30 more frames before
                // moving on.
                if (textTick >= 2 * linesPerPage && counter++ > 30) {
                    finishBankerTalk();
                }
                needsRepaint = true;
            } else if (bankerPhase == 8) {
                bankerSprite.draw(graphics, 0, 108, 160, 0, 0, 0);
                bankerSprite.draw(graphics, 20, 108, 160, 0, 0, 0);
                // The sound plays once; clearing the flag stops it repeating on every paint.
                if (soundPending) {
                    playSound(3);
                    soundPending = false;
                }
                graphics.setColor(palette[10]);
                graphics.fillRect(10, 25, 220, 54);
                offerFrame.draw(graphics, 0, 10, 25, 0, 0, 0);
                String amount;
                String text = formatThousands(amount = amountText(offer));
                bigFont.drawString(graphics, text, 115 - (bigFont.stringWidth(text) >> 1), 52);
                drawCommands(graphics, texts[28], "", texts[29]);
                pulse = nextPulse(pulse);
                drawDealButtons(graphics);
                // Opens the dialog only if it is not already up, since this runs on every paint.
                if (dialogState != 2 && !dialogOpen && bankerPhase != 10 && dialogState != 7) {
                    showDialog(2);
                }
            } else if (bankerPhase == 10) {
                if (messageLines != null) {
                    drawMessageBox(graphics, boxX, boxY, boxW, boxH);
                }
                bankerSprite.draw(graphics, 0, 108, 160, 0, 0, 0);
                bankerSprite.draw(graphics, 20, 108, 160, 0, 0, 0);
                pulse = nextPulse(pulse);
                drawMessage(graphics);
                drawFrames(graphics, 41, 42);
            }
        } else {
            bankerVisible = false;
            if (messageLines != null) {
                drawMessageBox(graphics, boxX, boxY, boxW, boxH);
            }
            if (bankerPhase == 2 || bankerState == 1) {
                bankerSprite.draw(graphics, 0, 108, 160, 0, 0, 0);
            }
            bankerSprite.draw(graphics, 20, 108, 160, 0, 0, 0);
            drawMessage(graphics);
            caseSprites.draw(graphics, 1, 207, 258, 0, 0, 0);
            caseSprites.draw(graphics, 43 + ownCaseNumber - 1, 207, 258, 0, 0, 0);
            drawFrames(graphics, 38, 37);
        }
        drawSoftkeys(graphics);
    }

    private void paintBankerBackground(Graphics graphics) {
        drawBackground(graphics);
        // Phases 3 and above, except 9, use the second background variant.
        if (bankerPhase >= 3 && bankerPhase != 9) {
            backgroundSprite.variant = 1;
        } else {
            backgroundSprite.variant = 0;
        }
        backgroundSprite.draw(graphics, 0, 120, 160, 0, 0, 0);
    }

    private void afterReveal() {
        blink = 0;
        dialogOpen = false;
        int closed;
        // Only the own case and one other remain, so the game moves to the final offer instead of
        // another round.
        if ((closed = countClosed() + 1) == 2) {
            specialSprite = null;
            soundPending = true;
            lastTwo = true;
            showOfferDialog();
            bankerFrame = 0;
            bankerState = 8;
            needsRepaint = true;
            return;
        }
        startRound();
    }

    private void showOfferDialog() {
        bankerPhase = 3;
        showDialog(6);
    }

    private void startFinalOpening() {
        bankerState = 1;
        counter = 0;
        phoneTick = 0;
        textTick = 0;
        phoneStep = 0;
        bankerPhase = 10;
        soundPending = true;
        showMessage(143, "", 214, -1);
    }

    // steps the value up to 5, then back down to 1, and so on
    private int nextPulse(int value) {
        if (!pulseDown) {
            if (value++ > 3) {
                value = 5;
                pulseDown = true;
            }
        } else {
            int previous = value;
            value = previous - 1;
            if (previous < 2) {
                value = 1;
                pulseDown = false;
            }
        }
        return value;
    }

    private void nextPageOrRound() {
        counter = 0;
        // Shows the next page if one is left, otherwise starts the round.
        if (firstLine + linesPerPage < messageLines.length) {
            firstLine += linesPerPage;
            textTick = 0;
        } else {
            waitTick = 0;
            startRound();
        }
        needsRepaint = true;
    }

    private void nextPageOrOffer() {
        counter = 0;
        if (firstLine + linesPerPage < messageLines.length) {
            textTick = 0;
            firstLine += linesPerPage;
            // A five-line message shows 2 lines and then 3. The box grows to 3 × 16 + 9 = 57
            // pixels and boxY becomes 24, so the bottom stays at 81.
            if (messageLines.length == 5) {
                linesPerPage = 3;
                boxH = linesPerPage * 16 + 9;
                boxY = 85 - boxH - 1 - 3;
            }
        } else {
            soundPending = true;
            showOfferDialog();
            bankerState = 8;
        }
        needsRepaint = true;
    }

    private void bankerSpeaks() {
        counter = 1;
        if (round == 2) {
            showMessage(114 + Math.abs(random.nextInt()) % 2, "", 214, 1);
        } else {
            showMessage(116 + Math.abs(random.nextInt()) % 7, "", 214, 1);
        }
        bankerPhase = 5;
        refreshState();
        bankerFrame = 0;
        needsRepaint = true;
    }

    private void startRound() {
        waitTick = 0;
        bankerState = 1;
        bankerFrame = 0;
        phoneStep = 0;
        roundActive = true;
        pickState = 1;
        setState(2);
        if (casesToOpen == 1) {
            roundHint = new StringBuffer().append(texts[76]).append(" ").append(casesToOpen).append(texts[77]).toString();
        } else if (casesToOpen < 5) {
            roundHint = new StringBuffer().append(texts[76]).append(" ").append(casesToOpen).append(texts[78]).toString();
        } else {
            roundHint = new StringBuffer().append(texts[76]).append(" ").append(casesToOpen).append(texts[79]).toString();
        }
        hintWidth = font.stringWidth(roundHint);
        titleY = 250;
        roundTitle = texts[75];
        roundTitle = replace(roundTitle, "%N", new StringBuffer().append(round).append("").toString());
        // The %S text is 184 in round 1 and 185 in later rounds.
        roundTitle = replace(roundTitle, "%S", new StringBuffer().append("").append(texts[round > 1 ? 185 : 184]).toString());
        titleWidth = font.stringWidth(roundTitle);
        // For example, a hint 120 wide and a title 80 wide give -10 - 40 - 40 = -90, so the title
        // starts left of the screen edge.
        titleX = -10 - (hintWidth - titleWidth) - titleWidth / 2;
        messageLines = null;
        introTick = 0;
        roundIntro = true;
        bankerPhase = 2;
        bankerSprite.visible = false;
        needsRepaint = true;
    }

    private void startGame() {
        if (ownCase > -1) {
            // Stored in hundredths, the same scale computeOffer uses.
            ownCaseValue = prizes[ownCase] * 100;
        } else {
            ownCaseValue = prizes[ownCase];
        }
        lastTwo = false;
        bankerCalls = false;
        selectDelay = 2;
        opening = true;
        phoneTick = 0;
        textTick = 0;
        counter = 0;
        setState(9);
        dealStarted = true;
        bankerPhase = 1;
        counter = 0;
    }
}
