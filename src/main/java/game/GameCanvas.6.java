package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

import jukebox.JukeboxState;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int remainingCount = -1;
    public boolean running = true;
    public boolean suspended = false;
    public static boolean needsRedraw = true;
    static boolean actionRequested = false;
    static boolean exitRequested = false;
    public static long remainingTime = 0L;
    public static int keyAction = -1;
    public static final int[] stepCounts = {5, 3, 2, 3, 2, 2};
    private static int tickCount = 0;
    private int subState = 0;
    static boolean overlayVisible;
    private int stepSize = 1;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    boolean soundPlaying = false;
    private static int animTimer;
    private static String[] infoLines;
    private static int entryDelay;
    public static final int[] optionTextIds;
    public static final int[] choiceTextIds;
    public static final int[] resultTextIds;
    private static int introOffset;
    private static int menuOffset;
    public static int arrowBob;
    public static boolean arrowBobUp;
    int lastMenuIndex = 0;
    public static final int[] mainMenuIds;
    boolean freshScreen = true;
    int[] menuItems;
    public static int infoScroll;
    boolean navigationLeft = false;
    boolean navigationRight = false;
    String[] helpLines;
    int helpScroll = 0;
    int choiceIndex = 0;
    public static int[] scoreHistory;
    int confirmIndex = 0;
    boolean nameSaved = false;
    boolean cursorHidden = false;
    char currentChar = ' ';
    public static String enteredName;
    int keyRepeat = 0;
    int keyIndex = 0;
    int charCount = 0;
    int lastKey = -1;
    private int lastScore = 0;
    private boolean nameStored = false;
    private int[] levelScores = new int[20];
    private int totalGames = 0;
    private int totalWins = 0;
    private int totalLosses = 0;
    private int totalBonus = 0;
    private String playerName = "XXX";
    public static long totalTime;
    public static int totalScore;
    public static final int[] levelIds;
    int cursorX = 0;
    int cursorY = 0;
    public static int unlockedRows;
    public static int levelIndex;
    public static int stageIndex;
    public static int roundIndex;
    boolean fromGame = false;
    boolean continueGame = false;
    int comboCount = 0;
    boolean unlockAll = false;
    int bonusLevel = 0;
    int bonusProgress = 0;
    static String[] strings;
    public static boolean transitionActive;
    private static boolean menuSelected;
    public static int nextState;
    public static int returnMode;
    public static boolean soundEnabled;
    public static int frameCounter;
    public static int menuIndex;
    public static BitmapFont font;
    public static String versionText;
    private BitmapFont titleFont = null;
    private BitmapFont smallFont = null;
    public static final int maxLevel;
    public static int pointerX;
    public static int pointerY;
    public static int pointerStartX;
    public static int pointerStartY;
    public static int pointerState;
    int animFrame = 0;

    // Fills a rectangle row by row with one colour of the given alpha
    private static void fillTranslucent(Graphics graphics, int x, int y, int width, int height, int alpha) {
        int[] row = new int[width];
        // The shift binds before the mask, so only the alpha byte survives and the colour is
        // black: alpha 128 gives 0x80000000, alpha 255 gives 0xFF000000.
        int color = alpha << 24 & ~0xffffff;
        for (int i = 0; i < width; i++) {
            row[i] = color;
        }
        for (int rowY = y; rowY <= y + height; rowY++) {
            graphics.drawRGB(row, 0, width, x, rowY, width, 1, true);
        }
    }

    private void drawMainMenu(Graphics graphics) {
        // Resetting infoScroll here makes the info page open at the top.
        infoScroll = 0;
        menuItems = mainMenuIds;
        layoutMenu();
        int i = 0;
        drawMenuBackground(graphics);
        drawMenuTitle(graphics);
        // Items are drawn only after the slide-in has brought menuOffset to 104.
        for (; i < menuItems.length && menuOffset == 104; i++) {
            String s = strings[menuItems[i]];
            // The entry at index 8 gets the current sound state appended, strings[10] when on and
            // strings[11] when off.
            if (i == 8) {
                if (soundEnabled) {
                    s = new StringBuffer().append(s).append(" ").append(strings[10]).toString();
                } else {
                    s = new StringBuffer().append(s).append(" ").append(strings[11]).toString();
                }
            }
            int width = font.stringWidth(s);
            // Subtraction binds before the shift, so this is (240 - width) / 2; a width of 100
            // gives x 70.
            int x = 240 - width >> 1;
            int y;
            // Rows are 22 apart around y 160. With 5 items, row 0 is at 160 - 44 - 8 = 108; with 4
            // items, row 0 is at 160 - 44 + 3 = 119.
            if (menuItems.length % 2 == 1) {
                y = 160 - ((menuItems.length >> 1) - i) * 22 - 8;
            } else {
                y = 160 - ((menuItems.length >> 1) - i) * 22 + 3;
            }
            if (menuIndex == i) {
                drawMenuCursor(graphics, 0, x, y, width, 1);
            }
            // Entry 208 is the one that sets exitRequested. font.style is shared, so it must go
            // back to 0 for the other entries.
            if (menuItems[i] == 208) {
                font.style = 1;
                font.drawString(graphics, s, x, y);
                font.style = 0;
            } else {
                font.drawString(graphics, s, x, y);
            }
        }
        if (menuOffset == 104) {
            String s = strings[210];
            smallFont.drawString(graphics, new StringBuffer().append(s).append(" ").append(remainingCount).toString(),
                    240 - smallFont.stringWidth(new StringBuffer().append(s).append(" ").append(remainingCount).toString()) >> 1, 288);
            drawSoftKeys(graphics, 34, 40);
        }
        // slide-in animation: intro first, then the menu items
        if (introOffset == 120) {
            menuOffset += 6;
            if (menuOffset >= 104) {
                menuOffset = 104;
            }
        } else {
            drawSoftKeys(graphics, 40, 40);
            introOffset += 10;
            if (introOffset >= 120) {
                introOffset = 120;
            }
        }
        // Always requesting a redraw keeps the slide-in and the cursor bob animating.
        needsRedraw = true;
    }

    private void drawMenuCursor(Graphics graphics, int symbolSet, int x, int y, int width, int animate) {
        width += 2;
        // Because of short-circuit evaluation, frameCounter only advances when animate is 1, and
        // the bob then steps on every 6th call.
        if (animate == 1 && frameCounter++ > 4) {
            frameCounter = 0;
            if (arrowBobUp) {
                arrowBob -= 2;
                if (arrowBob <= 0) {
                    arrowBobUp = false;
                }
            } else {
                arrowBob += 2;
                if (arrowBob >= 4) {
                    arrowBobUp = true;
                }
            }
        }
        // Entries 2 and 3 use drawArrow, while all other entries use font symbols with mirrored
        // orientation.
        if (menuItems[menuIndex] != 2 && menuItems[menuIndex] != 3) {
            font.drawSymbol(graphics, 1, symbolSet, x - 8 - arrowBob - 2, y, 0, 0, 0);
            font.drawSymbol(graphics, 1, symbolSet, x + width + 8 + arrowBob, y, 1, 0, 0);
            return;
        }
        drawArrow(graphics, x - 8 - arrowBob - 8, y, 0);
        drawArrow(graphics, x + width + 8 + arrowBob - 6, y, 0);
    }

    private void handleMainMenuInput() {
        // Keys are ignored until the slide-in finishes, matching when the items become visible.
        if (menuOffset != 104) {
            return;
        }
        // Moving up from the first item wraps to the last, and moving down from the last wraps to
        // 0.
        switch (keyAction) {
            case 3:
            case 13:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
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
                if (menuIndex > menuItems.length - 1) {
                    menuIndex = 0;
                }
                needsRedraw = true;
                return;
            default:
                break;
        }
    }

    private void initNameEntry() {
        // A stored name makes the page show the saved name with two choices instead of the entry
        // field.
        nameSaved = nameStored;
        confirmIndex = 0;
        setScreen(19);
        entryDelay = 5;
        frameCounter = -1;
        keyRepeat = 0;
        keyIndex = 0;
        charCount = 0;
        enteredName = "";
        lastKey = -1;
        cursorHidden = false;
    }

    private void selectMainMenuItem() {
        transitionActive = false;
        menuSelected = true;
        freshScreen = true;
        lastMenuIndex = menuIndex;
        switch (menuItems[menuIndex]) {
            case 3:
                return;
            case 4:
                setScreen(27);
                // The options page numbers its two items 8 and 9, so the selection starts on the
                // first of them.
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
                // With no count and no time left, this only raises actionRequested instead of
                // opening name entry.
                if (remainingCount == 0 && remainingTime == 0L) {
                    actionRequested = true;
                    return;
                }
                initNameEntry();
                continueGame = false;
                playTrack(9);
                return;
            case 208:
                stopSound();
                exitRequested = true;
                return;
            default:
                break;
        }
    }

    // Counts the rows of five scores that are all set; everything counts when all is unlocked
    private void updateUnlockedRows() {
        unlockedRows = 0;
        // levelScores holds four rows of five; counting stops at the first row with a zero, so a
        // complete row after it is not counted.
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
            unlockedRows++;
        }
        // Unlocking sets three rows rather than counting them, and only the first 19 entries with
        // a zero score get 250000; index 19 is left as it is.
        if (unlockAll) {
            unlockedRows = 3;
            for (int i = 0; i < 19; i++) {
                if (levelScores[i] == 0) {
                    levelScores[i] = 250000;
                }
            }
        }
    }

    private void drawInfoPage(Graphics graphics) {
        drawBackground(graphics);
        int i = 0;
        drawTitle(graphics, strings[6], 5);
        int y = 67;
        for (int line = infoScroll; line < infoScroll + 11; line++) {
            String s;
            if (line == 1) {
                s = new StringBuffer().append(infoLines[line]).append(" ").append(versionText).toString();
            } else {
                s = infoLines[line];
            }
            if (!s.equals("^")) {
                font.drawStringInBox(graphics, s, 0, y, 240, 320, 14, 17);
            }
            y += 17;
            if (line + 1 >= infoLines.length) {
                break;
            }
        }
        navigationLeft = false;
        navigationRight = false;
        graphics.setColor(-1);
        drawScrollArrows(graphics, 125, 288, 125, 288, 10, navigationRight, navigationLeft, 4);
        drawSoftKeys(graphics, 40, 35);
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
        // Clearing the key makes sure one press is handled only once.
        keyAction = -1;
    }

    private void drawOptionsPage(Graphics graphics) {
        overlayVisible = false;
        drawBackground(graphics);
        drawFrame(graphics);
        drawTitle(graphics, strings[4], 5);
        drawSoftKeys(graphics, 34, 35);
        int y = rowY(0, 2);
        int i = 0;
        // The items are numbered 8 and 9 to match menuIndex on this page; optionTextIds is indexed
        // from 0 by item - 8.
        for (int item = 8; item < 10; item++) {
            String s;
            int width;
            if (item != 8) {
                s = strings[optionTextIds[item - 8]];
                width = font.stringWidth(strings[optionTextIds[item - 8]]);
            } else {
                // Width is always measured with the strings[11] suffix, so the line's x does not
                // move when sound is toggled.
                width = font.stringWidth(new StringBuffer().append(strings[optionTextIds[item - 8]]).append(" ").append(strings[11]).toString());
                s = new StringBuffer().append(strings[optionTextIds[item - 8]]).append(" ").append(soundEnabled ? strings[10] : strings[11]).toString();
            }
            font.drawString(graphics, s, 120 - (width >> 1), y);
            if (menuIndex == item && item == 8) {
                drawSideArrows(graphics, 0, (240 - width >> 1) - 16, y, (240 + width >> 1) + 16);
            } else if (menuIndex == item && item != 8) {
                drawArrow(graphics, (240 - width >> 1) - 16 - arrowBob - 2, y, 0);
                drawArrow(graphics, (240 + width >> 1) + 16 + arrowBob + 2, y, 8);
            }
            y = rowY(item + 1 - 8, 2);
        }
        advanceArrowBob(5);
        needsRedraw = true;
    }

    private void handleOptionsInput() {
        if (keyAction != 6 && keyAction != 18 && keyAction != 17) {
            if (keyAction == 19) {
                setScreen(8);
                menuIndex = lastMenuIndex;
                return;
            }
            // With only two items, any of the four direction keys swaps between 8 and 9.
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
            soundEnabled = !soundEnabled;
            JukeboxState.setEnabled(soundEnabled);
            if (soundEnabled) {
                playTrack(9);
                return;
            }
            stopSound();
            return;
        }
    }

    // Shows the progress text for a few frames, clears the saved data, then returns
    private void drawResetPage(Graphics graphics) {
        drawBackground(graphics);
        drawSoftKeys(graphics, 40, 40);
        font.drawStringInBox(graphics, strings[49], 0, 279, 240, 0, 14, 3);
        // Counted from the value frameCounter has on entry: calls 1 and 2 only show the text,
        // calls 3 and 4 both clear the data, and call 5 returns to the options page with item 9
        // selected.
        frameCounter++;
        if (frameCounter <= 2) {
            needsRedraw = true;
            return;
        }
        if (frameCounter > 4) {
            setScreen(27);
            menuIndex = 9;
        } else if (frameCounter > 2) {
            playerName = "XXX";
            enteredName = "";
            nameStored = false;
            totalGames = 0;
            totalWins = 0;
            totalLosses = 0;
            totalBonus = 0;
            totalTime = 0L;
            totalScore = 0;
            for (int i = 0; i < 20; i++) {
                scoreHistory[i] = 0;
            }
            for (int i = 0; i < 20; i++) {
                levelScores[i] = 0;
            }
            unlockAll = false;
            bonusProgress = 0;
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
        overlayVisible = false;
        drawBackground(graphics);
        drawFrame(graphics);
        drawTitle(graphics, strings[5], 5);
        drawSoftKeys(graphics, 34, 35);
        int y = rowY(0, 2);
        int i = 0;
        for (int item = 0; item < 2; item++) {
            int width = font.stringWidth(strings[choiceTextIds[item]]);
            font.drawString(graphics, strings[choiceTextIds[item]], 120 - (width >> 1), y);
            if (menuIndex == item) {
                drawSideArrows(graphics, 0, (240 - width >> 1) - 16, y, (240 + width >> 1) + 16);
            }
            y = rowY(item + 1, 2);
        }
        advanceArrowBob(5);
        needsRedraw = true;
    }

    // Y position of a row in a list of rows centred on the screen
    private static int rowY(int row, int count) {
        // Same layout as the main menu: with count 2, rows 0 and 1 land at 141 and 163; with count
        // 3, the middle row lands at 152.
        if (count % 2 == 1) {
            return 160 - ((count >> 1) - row) * 22 - 8;
        }
        return 160 - ((count >> 1) - row) * 22 + 3;
    }

    private static void drawSideArrows(Graphics graphics, int symbolSet, int leftX, int y, int rightX) {
        // Symbol set 1 swaps the left and right orientations.
        font.drawSymbol(graphics, 1, symbolSet, leftX - arrowBob, y, symbolSet == 1 ? 1 : 0, 0, 0);
        font.drawSymbol(graphics, 1, symbolSet, rightX + arrowBob, y, symbolSet == 1 ? 0 : 1, 0, 0);
    }

    /**
     * The bob moves only when the pre-increment counter exceeds delay, so after a reset to 0 it
     * steps on every (delay + 2)th call; with delay 5 that is every 7th frame, giving offsets 0,
     * 2, 4, 2, 0.
     */
    private static void advanceArrowBob(int delay) {
        if (frameCounter++ > delay) {
            frameCounter = 0;
            if (arrowBobUp) {
                arrowBob -= 2;
                if (arrowBob <= 0) {
                    arrowBobUp = false;
                    return;
                }
            } else {
                arrowBob += 2;
                if (arrowBob >= 4) {
                    arrowBobUp = true;
                }
            }
        }
    }

    private void handleChoiceInput() {
        if (keyAction != 3 && keyAction != 9 && keyAction != 13 && keyAction != 14) {
            if (keyAction == 6 || keyAction == 17 || keyAction == 18) {
                if (menuIndex == 0) {
                    // Item 0 also drops the cached help text so that it is wrapped again before
                    // drawing.
                    nextState = 25;
                    helpLines = null;
                    return;
                }
                nextState = 26;
                return;
            }
            if (keyAction == 19) {
                // returnMode 5 takes priority over fromGame here, while handleTextPageInput checks
                // fromGame first.
                if (returnMode == 5) {
                    setScreen(10);
                    menuIndex = 17;
                    returnMode = 5;
                    return;
                }
                if (fromGame) {
                    menuIndex = 17;
                    setScreen(22);
                    return;
                }
                setScreen(8);
                menuIndex = lastMenuIndex;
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
        drawFrame(graphics);
        String s = strings[12];
        drawTitle(graphics, s, 3);
        // menuIndex 0 to 4 is the help page, so menuIndex 2 shows "[3/5]".
        String page = new StringBuffer().append("[").append(menuIndex + 1).append("/").append(5).append("]").toString();
        font.drawString(graphics, page, 120 - (font.stringWidth(page) >> 1), 29);
        drawSideArrows(graphics, 1, (240 - titleFont.stringWidth(s) >> 1) - 5, 5, (240 + titleFont.stringWidth(s) >> 1) + 2);
        advanceArrowBob(5);
        // The wrapped text of strings[171 + menuIndex] is cached. Every page change and every exit
        // sets helpLines to null so the right page is wrapped again.
        if (helpLines == null) {
            helpLines = font.wrapText(strings[171 + menuIndex], 240);
        }
        int[] area = {0, 31, 240, 264};
        drawTextLines(graphics, helpLines, area, 14, 3, 12, font, true);
        drawSoftKeys(graphics, 36, 35);
        needsRedraw = true;
    }

    private void handleHelpInput() {
        if (keyAction != 18 && keyAction != 7 && keyAction != 16 && keyAction != 17 && keyAction != 6) {
            if (keyAction != 5 && keyAction != 15) {
                if (keyAction == 19) {
                    // Going back reselects entry 0 of screen 24, just as handleControlsInput
                    // reselects entry 1.
                    setScreen(24);
                    helpLines = null;
                    menuIndex = 0;
                    helpScroll = 0;
                    return;
                }
                if (keyAction != 9 && keyAction != 14) {
                    if ((keyAction == 3 || keyAction == 13) && helpScroll > 0) {
                        helpScroll--;
                    }
                } else if (helpScroll + 12 < helpLines.length) {
                    helpScroll++;
                    return;
                }
                return;
            }
            changeHelpPage(-1);
            return;
        }
        changeHelpPage(1);
    }

    /**
     * Pages wrap around within 0 to 4, and each new page starts at scroll position 0.
     */
    private void changeHelpPage(int step) {
        helpLines = null;
        menuIndex += step;
        if (menuIndex > 4) {
            menuIndex = 0;
        } else if (menuIndex < 0) {
            menuIndex = 4;
        }
        helpScroll = 0;
    }

    // Draws up to maxLines lines from helpScroll, vertically centred in area {x, y, width, height}
    private void drawTextLines(Graphics graphics, String[] lines, int[] area, int lineHeight, int lineGap, int maxLines,
            BitmapFont textFont, boolean centered) {
        int x = area[0];
        int top = area[1];
        int length;
        int visible;
        int y;
        // visible is the smaller of lines.length and maxLines. For the help page (top 31, height
        // 264, 12 lines of 14 + 3) the even branch gives 31 + 132 - 102 + 1 = 62.
        if ((visible = (length = lines.length) > maxLines ? maxLines : length) % 2 == 1) {
            y = top + ((area[3] >> 1) - ((visible - 1) * (lineHeight + lineGap) >> 1) - (lineHeight >> 1));
        } else {
            y = top + ((area[3] >> 1) - (visible * (lineHeight + lineGap) >> 1) + (lineGap >> 1));
        }
        // Reading lines up to helpScroll + visible relies on helpScroll never exceeding
        // lines.length - maxLines, which the down-scroll check in handleHelpInput keeps.
        for (int line = this.helpScroll; line < this.helpScroll + visible; line++) {
            if (centered) {
                // 17 is HCENTER | TOP and 20 is LEFT | TOP in the MIDP Graphics anchor constants.
                textFont.drawStringInBox(graphics, lines[line].trim(), x, y, area[2], area[3], lineHeight, 17);
            } else {
                textFont.drawStringInBox(graphics, lines[line].trim(), x, y, area[2], area[3], lineHeight, 20);
            }
            if (line + 1 > lines.length) {
                break;
            }
            y += lineHeight + lineGap;
        }
        // The lower symbol shows when more lines lie below, and the upper one when the view has
        // been scrolled.
        if (this.helpScroll + maxLines < lines.length) {
            font.drawSymbol(graphics, 1, 4, 116, 305, 0, 0, 0);
        }
        if (this.helpScroll > 0) {
            font.drawSymbol(graphics, 1, 4, 116, 304, 2, 0, 0);
        }
    }

    private void drawControlsPage(Graphics graphics) {
        int i = 0;
        int j = 0;
        int k = 0;
        drawBackground(graphics);
        drawFrame(graphics);
        graphics.setColor(204, 204, 204);
        drawTitle(graphics, strings[13], 5);
        String s = strings[58];
        int headerWidth = font.stringWidth(s);
        int headerX = 240 - headerWidth >> 1;
        font.drawString(graphics, s, headerX, 35);
        graphics.drawLine(headerX, 52, headerX + headerWidth, 52);
        // The keys "2", "4", "6" and "8" form a cross: top at x 109, left at 51, right at 167,
        // bottom at 109.
        int y = drawKeyBox(graphics, "2", 109, 63, strings[53]);
        y += 22;
        drawKeyBox(graphics, "4", 51, y, strings[54]);
        int rowBottom = drawKeyBox(graphics, "6", 167, y, strings[55]);
        rowBottom += 22;
        int sectionY = drawKeyBox(graphics, "8", 109, rowBottom, strings[56]);
        sectionY += 38;
        String s1 = strings[59];
        int sectionWidth = font.stringWidth(s1);
        int sectionX = 240 - sectionWidth >> 1;
        font.drawString(graphics, s1, sectionX, sectionY);
        sectionY += 16;
        graphics.drawLine(sectionX, sectionY + 1, sectionX + sectionWidth, sectionY + 1);
        sectionY += 15;
        int firstWidth = font.stringWidth(strings[60]);
        int secondWidth = font.stringWidth(strings[61]);
        // Both text lines start at the same x, which is chosen from the wider string within 218
        // pixels.
        int textX = (218 - (firstWidth > secondWidth ? firstWidth : secondWidth) >> 1) - 3;
        drawKeyBox(graphics, "5", textX - 10, sectionY, null);
        textX += 25;
        // This is sectionY - 6, so the two lines, 19 apart, sit around the key box's middle at
        // sectionY + 11.
        int textY = sectionY + 11 - 16 - 1;
        font.drawString(graphics, strings[60], textX, textY);
        textY += 19;
        font.drawString(graphics, strings[61], textX, textY);
        drawSoftKeys(graphics, 40, 35);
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
        // In mode 0, back returns to screen 8. In the other mode, select clears frameCounter and
        // returnMode before moving to screen 21.
        if (returnMode == 0) {
            if (keyAction == 19) {
                setScreen(8);
                choiceIndex = 0;
                return;
            }
            if (keyAction == 5 || keyAction == 15 || keyAction == 7 || keyAction == 16) {
                if (choiceIndex == 0) {
                    choiceIndex = 1;
                } else {
                    choiceIndex = 0;
                }
                needsRedraw = true;
                return;
            }
        } else {
            if (keyAction == 5 || keyAction == 15 || keyAction == 7 || keyAction == 16) {
                if (choiceIndex == 0) {
                    choiceIndex = 1;
                } else {
                    choiceIndex = 0;
                }
                needsRedraw = true;
                return;
            }
            if (keyAction == 6 || keyAction == 17) {
                frameCounter = 0;
                returnMode = 0;
                setScreen(21);
                choiceIndex = 0;
                needsRedraw = true;
            }
        }
    }

    // Shifts the history left by one and appends the last score
    private void pushScoreHistory() {
        // Drops the oldest entry at index 0 and writes the newest at the end; the history must
        // have at least one entry.
        int[] shifted = new int[scoreHistory.length];
        System.arraycopy(scoreHistory, 1, shifted, 0, shifted.length - 1);
        // Scores of 100 or more are stored divided by 100 with integer division, so 12345 becomes
        // 123, while 99 stays 99.
        if (lastScore >= 100) {
            shifted[shifted.length - 1] = lastScore / 100;
        } else {
            shifted[shifted.length - 1] = lastScore;
        }
        System.arraycopy(shifted, 0, scoreHistory, 0, scoreHistory.length);
    }

    private void drawTextPage(Graphics graphics) {
        drawBackground(graphics);
        drawTextBlock(graphics, font.wrapText(strings[20], 240), 14, 3, font, false);
        drawSoftKeys(graphics, 41, 42);
    }

    private void handleTextPageInput() {
        if (keyAction == 18) {
            actionRequested = true;
            needsRedraw = true;
            return;
        }
        // fromGame wins over returnMode 5, and only then does back fall through to screen 8.
        if (keyAction == 19) {
            if (fromGame) {
                setScreen(22);
                return;
            }
            if (returnMode == 5) {
                setScreen(10);
                returnMode = 5;
                needsRedraw = true;
                return;
            }
            setScreen(8);
            needsRedraw = true;
        }
    }

    private void drawNameEntry(Graphics graphics) {
        drawBackground(graphics);
        drawFrame(graphics);
        graphics.setColor(255, 255, 255);
        String s = strings[nameSaved ? 46 : 43];
        font.drawString(graphics, s, 120 - (font.stringWidth(s) >> 1), 125);
        String s1 = strings[nameSaved ? 47 : 44];
        int width = font.stringWidth(s1);
        font.drawString(graphics, s1, 120 - (width >> 1), 149);
        if (!nameSaved) {
            int nameWidth = font.stringWidth(enteredName);
            int nameX = 120 - (nameWidth >> 1);
            if (enteredName.length() > 0) {
                font.drawString(graphics, enteredName, nameX, 169);
            }
            if (!cursorHidden) {
                // The character being cycled is drawn right after the typed name and underlined at
                // y 187.
                font.drawString(graphics, new StringBuffer().append("").append(currentChar).toString(), nameX + nameWidth, 169);
                graphics.drawLine(nameX + nameWidth, 187, nameX + nameWidth + font.stringWidth(new StringBuffer().append("").append(currentChar).toString()),
                        187);
            }
            String hint = new StringBuffer().append("3 - 9 ").append(strings[45]).toString();
            int hintWidth = font.stringWidth(hint);
            int i = 0;
            graphics.drawLine(120 - (hintWidth >> 1), 239, 120 + (hintWidth >> 1), 239);
            // the hint is split into two lines at its last comma
            int lastIndexOf = hint.lastIndexOf(44);
            String firstLine = hint.substring(0, lastIndexOf + 1);
            font.drawString(graphics, firstLine, 120 - (font.stringWidth(firstLine) >> 1), 247);
            // The + 2 skips the comma and the single space taken to follow it. Without a comma,
            // the first line is empty and the second starts at index 1.
            String secondLine = hint.substring(lastIndexOf + 2, hint.length());
            font.drawString(graphics, secondLine, 120 - (font.stringWidth(secondLine) >> 1), 266);
            // The left soft key switches from 40 to 34 only after more than two characters have
            // been entered.
            drawSoftKeys(graphics, charCount > 2 ? 34 : 40, 35);
        } else {
            font.drawString(graphics, new StringBuffer().append("''").append(playerName).append("''").toString(),
                    120 - (font.stringWidth(new StringBuffer().append("''").append(playerName).append("''").toString()) >> 1), 169);
            int y = 213;
            int i = 0;
            for (int item = 0; item < 2; item++) {
                int itemWidth = font.stringWidth(strings[resultTextIds[item]]);
                font.drawString(graphics, strings[resultTextIds[item]], 120 - (itemWidth >> 1), y);
                if (confirmIndex == item) {
                    drawSideArrows(graphics, 0, (240 - itemWidth >> 1) - 16, y, (240 + itemWidth >> 1) + 16);
                }
                y += 22;
            }
            advanceArrowBob(5);
            drawSoftKeys(graphics, 34, 35);
        }
        needsRedraw = true;
    }
}
