package game;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

import jukebox.JukeboxState;

// This file holds one section of the game canvas class. It covers the font and sprite loading,
// the screen and menu painting, and the helper routines those use. Members declared in other
// sections are referenced here by name only.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

public static int selectedIndex = -1;

	public boolean running = true;
	public boolean paused = false;
    public static boolean musicOff = false;
    public static boolean fastMode = false;
    public static boolean needsRedraw = true;
    static boolean busy2 = false;
    static boolean exitRequested = false;
    long frameStartTime = 0L;
    public static long elapsedTime = 0L;
    public static long timeLimit = 90000L;
    public static int keyAction = -1;
    public static final int[] stepCounts = {1, 1, 10};
    public static final int[] stepTargets = {22, 21, 2};
    public static final int[] frameSequence = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    public static final int[] groupSizes = {5, 3, 2, 3, 2, 2};
    public static final int[] groupSteps = {1, 1, 2, 2, 1, 1};
    public static int coinCount = 0;
    /**
     * This copy is taken once at class initialisation and does not follow later changes to
     * coinCount.
     */
    public static int coinCountCopy = coinCount;
    public static int animFlags = 62;
    private static int frameCounter2 = 0;
    static boolean backgroundDrawn;
    private static int animFlags2;
    private static int animStep;
    private static int lastSelected;
    boolean flagged = false;
    public static int offsetX2;
    public static int offsetY2;
	int baseline = -65;
    boolean busy3 = false;
    public static String currentText;
    int frameIndex2 = 0;
    /** Position and size of the message box. */
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private boolean blinking = false;
    private boolean lostGame = false;
    private int scrollOffset = 0;
    private int hintIndex = 0;
    private static String[] aboutLines;
    BitmapFont boardSprites = null;
    private BitmapFont cardPanel = null;
    private static int barTrackColor;
    private static int barFillColor;
    /** Loading progress in percent. */
    private static int queue;
    private static int centerX;
    private static int centerY2;
    private static int offsetX;
    private static int offsetY;
    public static int arrowBob;
    int defaultItem = 0;
    boolean active = false;
    boolean finished = false;
    int counter = 0;
    boolean ready = false;
    public static final char[][] charTables;
    int stepCount = 0;
    int tick = 0;
    int choice = -1;
    private boolean flagP = false;
    private int waitTicks = 0;
    private int waitStep = 0;
    public static int cursor;
    public static final int[][] gridData;
    private static int animFrame2;
    String[] menuStrings = new String[1];
    boolean askForDelete = false;
    boolean confirmPending = false;
    String[][] stringTables;
    static String[] strings;
    int currentTrack = -1;
    private static boolean worldLoaded;
    public static int nextScene;
    public static int gameMode;
    /** Music enabled */
    public static boolean musicEnabled;
    public static String[] wrappedLines;
    public static int animTick;
    public static int menuIndex;
    public static Random random;
    public static int visibleLines;
    public static int firstLine;
    /** Fonts */
    public static BitmapFont font;
    private BitmapFont backdropSprite = null;
    private Image endemolLogoImage = null;
    private BitmapFont igmsFont = null;
    private BitmapFont cardImage = null;
    private BitmapFont bodyFont = null;
    private BitmapFont diceImage = null;
    private BitmapFont sf = null;
    private BitmapFont backSprites = null;
    private BitmapFont backgroundSprites = null;
    private BitmapFont abFont = null;
    private BitmapFont dialogFrame = null;
    private BitmapFont boxImage = null;
    private BitmapFont boFont = null;
    private BitmapFont bannerSprites = null;
    private static BitmapFont bFont;
    private static BitmapFont activeFont;
    private static BitmapFont countFont;
    public static BitmapFont sfFont;
    private int drawStage = 1;
    private static boolean dialogActive;
    private static int lastKey;
    private static int currentLevel;
    public static final boolean[] flippedCards;
    public static final int[] boxValues;
    public static final int[][] boxGrid;
    public static final int[] prizeValueTable;
    private static int selRow;
    private static int selCol;
    private static int revealRow;
    private static int revealCol;
    private int revealFrame = 2;

    /**
     * Paints the box reveal dialog and advances its animation.
     * @param g
     *            The graphics context.
     */
    private void paintDialog2(Graphics g) {
        g.setColor(-1188417);
        g.drawRect(38, 83, 163, 153);
        g.setColor(-7178423);
        g.drawRect(39, 84, 161, 151);
        g.setColor(0x000000);
        g.fillRect(40, 85, 160 , 150);
        activeFont.drawFrame(g, revealFrame, 101 + offsetX2, 145 + offsetY2, 0, 0, 0);
        // Frames 2 to 8 overlay a sprite chosen by box number n as 69 + n - 1, so box 1 uses frame
        // 69. In mode 9 currentLevel takes the place of the grid entry.
        if (revealFrame < 9 && revealFrame > 1) {
            if (gameMode == 9) {
                activeFont.drawFrame(g, 69 + currentLevel - 1, 101 + offsetX2, 145 + offsetY2, 0, 0, 0);
            } else {
                activeFont.drawFrame(g, 69 + boxGrid[selRow][selCol] - 1, 101 + offsetX2,
                        145 + offsetY2, 0, 0, 0);
            }
        }
        // On frame 10 the formatted string is computed but not drawn; the text appears from frame
        // 11.
        if (revealFrame == 10) {
            formatCurrent();
            g.setClip(0, 0, 240, 320);
        } else if (revealFrame > 10) {
            String s = formatCurrent();
            // Any result longer than nine characters is replaced by the fixed three-character
            // form.
            if (s.length() > 9) {
                s = "1M" + '£';
            }
            int x = 104 - (diceImage.stringWidth(s) >> 1) + offsetX2;
            int y = 158 + offsetY2;
            diceImage.lineSpacing = 14;
            diceImage.lineSpacing = 0;
            diceImage.drawString(g, s, 0 + x - 3, 0 + y - 3 + 1);
        }
        if ((revealFrame) < 12) {
        	// animTick is compared before it is incremented, so revealFrame advances on every
        	// third call. The counter runs 0, 1, 2, and the step happens on the call that finds 2,
        	// which also resets it to 0.
        	if(animTick++ >= 2){
                animTick = 0;
                revealFrame++;
            }
        } else if (gameMode == 9) {
        	// animTick was reset to 0 on the step that reached frame 12, so in mode 9 the dialog
        	// closes on the third call after that.
        	if(animTick++ > 1){
                dialogActive = false;
            }
        } else {
            // Both this test and the else-if below post-increment animTick. While it is 14 or
            // below it therefore rises by two per call. Only in mode 2 does passing 14 reset
            // revealFrame to 2 and close the dialog.
            if (animTick++ > 14) {
                if (gameMode == 2) {
                	revealFrame = 2;
                	dialogActive = false;
                    finishReveal();
                }
            } else if (animTick++ > 1) {
            	if (gameMode != 9) {
                    // boxGrid holds 1-based box numbers, hence the minus one into boxValues. A
                    // value below 13 plays track 4 and sets blinking, otherwise track 5 and
                    // lostGame. The currentTrack check skips playTrack when that track is already
                    // current.
                    if (boxValues[boxGrid[revealRow][revealCol] - 1] < 13) {
                        if (currentTrack != 4) {
                        	playTrack(4);
                            blinking = true;
                        }
                    } else {
                        if (currentTrack != 5) {
                        	playTrack(5);
                            lostGame = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Formats the prize value of the box at the given grid position, with its unit suffix.
     * @param s
     *            The grid row
     * @param d
     *            The grid column
     * @return The string
     */
    private String format(int s, int d) {
        String prefix = "", suffix = "";
        // boxGrid entries are 1-based box numbers; boxValues maps a box to an index into
        // prizeValueTable.
        prefix = "" + prizeValueTable[boxValues[boxGrid[s][d] - 1]];
        if (boxValues[boxGrid[s][d] - 1] < 0) {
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
            suffix = format(selRow, selCol);
        } else {
            if (lastKey > -1) {
                // For lastKey of 0 or more the table value is scaled by 100 and shown in pounds
                // unless the product is below 100. A value of 5 gives 500, shown as "5£"; a value
                // of 0 gives "0P". Negative lastKey reads the entry at its absolute value and
                // always shows pence.
                int n2 = prizeValueTable[Math.abs(lastKey)] * 100;
                if (n2 < 100) {
                    prefix = "" + n2;
                    suffix = prefix + "P";
                } else {
                    prefix = "" + (n2 / 100);
                    suffix = prefix + '£';
                }
            } else {
                prefix = "" + prizeValueTable[Math.abs(lastKey)];
                suffix = prefix + "P";
            }
            suffix = formatWithSeparators(suffix);
        }
        return suffix;
    }

    private void loadFonts() {
    	// This charset must match the one used in loading step 5, so glyph indices map the same
    	// way.
    	String sirius = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$.";
		loadResources("/igms");
		igmsFont = createFont(0, 0, sirius);
		clearResources();
        // Reloading also restarts the frame timer, which skips any time spent loading.
        frameStartTime = System.currentTimeMillis();
    }

	private void paintMenu(Graphics g) {
		 g.setClip(0, 0, 240, 320);
		 if(igmsFont==null) {
			 loadFonts();
		 }
		 clearScreen(g);
	     drawBackground(g);
		 // Items are strings 14 to 19, and menuIndex uses the same numbers. Rows are 27 pixels
		 // apart: item 14 sits at y 96 and item 19 at y 231. Item 16 gets the on or off label
		 // appended from strings 10 and 11.
		 for (int i = 18 - 4, m = 0; i <= 19; i++, m++) {
		     String text = strings[i];
		     if (i == 16) {
		    	 if (musicEnabled) {
		    	     text = text + " " + strings[10];
		    	 } else {
		             text = text + " " + strings[11];
		         }
		    }
	        int textX = font.stringWidth(text);
	        int i2 = 120 - (textX >> 1);
	        int i3 = 160 - (2 - m) * 27 - 10;
	        if (i == 14) {
	            // Item 14 is drawn with palette 1, and the palette is put back to 0 so the other
	            // items are not affected.
	            font.palette = 1;
	            font.drawString(g, text, i2, i3);
	            font.palette = 0;
	        } else {
	            font.drawString(g, text, i2, i3);
	        }
	        if (menuIndex == i) {
	            font.drawImageFrame(g, 1, 0, i2 - 8 - arrowBob - 3, i3, 0, 0, 0);
	            font.drawImageFrame(g, 1, 0, i2 + textX + 8 + arrowBob + 3, i3, 1, 0, 0);
	            	advanceBob(5);
	        }
	    }

	    drawSoftKeyLabels(g,34,40);
	    // A redraw is requested every frame so the arrow bob keeps moving.
	    needsRedraw = true;
	}

	private void handleMenuKey() {
		switch (keyAction) {
		case 3:
		case 13:
			menuIndex--;
			// The cursor wraps within 14 to 19 in both directions.
			if (menuIndex < 14) {
			    menuIndex = 19;
	        }
			needsRedraw = true;
			return;
		case 6:
		case 17:
		case 18:
			activateMenuItem();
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

    private void activateMenuItem() {
        switch (menuIndex) {
            case 14:
            	exitRequested = true;
            	break;
            case 15:
              backgroundDrawn = true;
              if (askForDelete) {
                nextScene = 9;
                playTrack(9);
              } else {
            	  setMode(coinCountCopy);
              }
              // revealFrame at 2 or below means no reveal is under way, so drawStage can be chosen
              // here. fastMode is a one-shot flag cleared once used.
              if (revealFrame <= 2) {
            	   if (fastMode) {
                    drawStage = 3;
                    fastMode = false;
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
            if (askForDelete) {
            	playTrack(9);
            }
            break;
	        case 17:
	        	backgroundDrawn = true;
	        	menuIndex = 0;
	        	nextScene = 24;
		            if (askForDelete) {
		            	playTrack(9);
		            }
	        break;
            case 18:
            if (askForDelete) {
                nextScene = 23;
                playTrack(9);
                break;
              }
            gameMode = 6;
	        break;
	        case 19:
              nextScene = 17;
              if (askForDelete) {
            	  playTrack(9);
              }
              break;
            default:
            	break;
          }
           // This runs after every item, including item 18, which sets gameMode to 6 itself.
           if (gameMode > 1) {
        	   playTrack(9);
          }
    }

    private void paintTitle(Graphics g) {
    	clearScreen(g);
        String t = strings[21];
        font.drawString(g,t , 120 - (font.stringWidth(t) >> 1), 153);
        drawSoftKeyLabels(g,41,42);
     }

    private void handleConfirm() {
        if (keyAction == 18) {
            coinCount = -1;
            gameMode = 0;
            menuIndex = defaultItem;
            frameIndex2 = -10;
            setScreen(21);
            askForDelete = false;
            confirmPending = false;
            animFrame2 = 1;
            clearReferences();
        } else {
            // Keys other than 18 and 19 return without requesting a redraw.
            if (keyAction != 19) {
                return;
            }
            if (askForDelete) {
                nextScene = 22;
            } else {
                gameMode = 5;
            }
        }
        needsRedraw = true;
    }

    /**
     * Wraps a message into lines and computes the box that shows it.
     */
    private void setupMessage(int i, String s, int width, int height) {
        wrappedLines = null;
        // An index of -1 wraps s alone; any other index prefixes the table string. Three pixels
        // per side are left for the frame.
        if (i != -1) {
            wrappedLines = cardImage.wrapText(strings[i] + s, width - 6);
        } else {
            wrappedLines = cardImage.wrapText(s, width - 6);
        }
        // A height of -1 shows every wrapped line; any other value fixes the visible line count,
        // and the lines can then be scrolled through firstLine.
        if (height == -1) {
            visibleLines = wrappedLines.length;
        } else {
        	visibleLines = height;
        }
        firstLine = 0;
        // Each wrapped line takes 16 pixels plus 9 for the frame, and the box is placed so its
        // bottom edge always lands at y 81. With 3 lines, boxH is 57 and boxY is 85 - 57 - 4 = 24;
        // a width of 206 gives boxX 17.
        int i3 = visibleLines * 16 + 9;
        boxX = 120 - (width >> 1);
        boxY = (85 - i3) - 1 - 3;
        boxW = width;
        boxH = i3;
        frameCounter2 = 0;
    }

    private void paintBox(Graphics g, int x, int y, int w, int h) {
        paintFrame(g, x, y, w, h);
        paintLines(g, wrappedLines, y);
    }

    private void paintListBox(Graphics g, String[] strings, int startX, int upY, int width, int height) {
        paintFrame(g, startX, upY, width, height);
        paintLines(g, strings, upY);
    }

    private void paintFrame(Graphics g2, int x, int upY, int width, int height) {
    	        // setClip replaces the clip instead of intersecting it, so each part resets to the
    	        // full screen and then sets its own region. The top and bottom edges are clipped 6
    	        // pixels in from each side so the tiled pieces stay clear of the corners. The side
    	        // rows stop 6 pixels short of the bottom.
    	        g2.setClip(x, upY, width, height);
    	        int ah = dialogFrame.frameWidth(0);
    	        int vh = dialogFrame.frameHeight(1);
    	        int qh = upY + dialogFrame.frameHeight(0);
    	        int zh = x;
    	        int ct = dialogFrame.frameWidth(1);
    	        g2.setClip(0, 0, 240, 320);
    	        g2.setClip(x + 6, upY, width - 12, height);
    	       int ax2 = zh + width;
    	       while (zh < ax2) {
    	             dialogFrame.drawImageFrame(g2, 0, 0, zh, upY, 0, 0, 0);
    	             zh += ah;
    	       }
    	        g2.setClip(0, 0, 240, 320);
    	        int rg = qh + height;
    	        g2.setClip(x, upY, width, height - 6);
    	        while (qh < rg) {
    	              // draw the left side image
    	              dialogFrame.drawImageFrame(g2, 0, 1, x, qh, 0, 0, 0);
    	              // fill the rectangle
    	              g2.setColor(0xFFFFFF);
    	              g2.fillRect(x + ct, qh, width - ct, vh);
    	              // draw the right side image
    	              dialogFrame.drawImageFrame(g2, 0, 1, x + width, qh, 1, 0, 0);
    	              // advance to the next row
    	              qh += vh;
    	        }
    	        g2.setClip(0, 0, 240, 320);
    	        g2.setClip(x, upY, width, height);
    	        // The four corners share frame 2 and are mirrored by transform 0 to 3.
    	        dialogFrame.drawImageFrame(g2, 0, 2, x, upY, 0, 0, 0);
    	        dialogFrame.drawImageFrame(g2, 0, 2, x + width, upY, 1, 0, 0);
    	        dialogFrame.drawImageFrame(g2, 0, 2, x, upY + height, 2, 0, 0);
    	        dialogFrame.drawImageFrame(g2, 0, 2, x + width, upY + height, 3, 0, 0);
    	        g2.setClip(0, 0, 240, 320);
    	        g2.setClip(x + 6, upY, width - 12, height);
    	       int tw = x + width;
    	       int bx = x;
    	       while (bx < tw){
    	             dialogFrame.drawImageFrame(g2, 0, 0, bx, upY + height, 2, 0, 0);
    	           bx += ah;
    	       }
    	       g2.setClip(0, 0, 240, 320);
    	        if (gameMode == 0 || gameMode == 4 || gameMode == 7) {
    	              boxImage.drawImageFrame(g2, 0, 0, 120 - 26, upY + height - 2, 0, 0, 0);
    	        } else if (gameMode == 9) {
    	              boxImage.drawImageFrame(g2, 0, 0, 84, upY + height - 2, 1, 0, 0);
    	        }
    }

    private void paintLines(Graphics g, String[] strings, int startY) {
        int offsetY = startY + 6;
        // Only rows from firstLine up to visibleLines that actually exist are drawn, 16 pixels
        // apart to match setupMessage. Each row is centred on x 120, not on the box.
        for (int i = firstLine; i < firstLine + visibleLines; i++) {
            if (i < strings.length) {
                cardImage.drawString(g, strings[i], 120 - (cardImage
                        .stringWidth(strings[i]) >> 1), offsetY);
                offsetY += 16;
            }
        }
    }

    private String pickRandomMessage() {
        if (blinking && !lostGame) {
            // The remainder can be negative, so abs is taken after the modulo, giving 0 or 1.
            // blinking and lostGame select the win or loss pool; when both or neither are set, the
            // card checks decide.
            return strings[93 + Math.abs(random.nextInt() % 2)];

        } else if (lostGame && !blinking) {
            return strings[99 + Math.abs(random.nextInt() % 2)];
        } else {

            if (!flippedCards[25] && lastKey != 25 || lastKey == 25
                    && flippedCards[25]) {
                return strings[101 + Math.abs(random.nextInt() % 4)];
            } else if (flippedCards[25] && lastKey != 25
                    || flippedCards[24] || flippedCards[23]
                    || flippedCards[22] || flippedCards[21]) {
                if (!flippedCards[25] && lastKey != 25 || !flippedCards[24]
                        || !flippedCards[23] || !flippedCards[22]
                        || !flippedCards[21]) {
                    int i = 0;
                    // pick a message other than the previous one
                    while ((i = Math.abs(random.nextInt())%3) == scrollOffset);
                    scrollOffset = i;
                    return strings[111 + scrollOffset];
                }

                return strings[108 + Math.abs(random.nextInt() % 3)];
            } else {
                return strings[105 + Math.abs(random.nextInt() % 3)];
            }
        }
    }

    private String pickAnnouncement() {

        if (!flagP) {
            int hits = roundNumber() + 1;

            if (hits == 2)
                return strings[130 + Math.abs(random.nextInt() % 3)];
            else if (!flippedCards[25]) {
                return strings[136 + Math.abs(random.nextInt() % 3)];
            } else {
                if (hits == 5) {

                    if (exactlyOneLocked()) {
                        return strings[133 + Math.abs(random.nextInt() % 3)];
                    }
                }
                int i = 0;
                while ((i = Math.abs(random.nextInt())%4) == hintIndex);
                hintIndex = i;

                return strings[139 + hintIndex];
            }

        } else {

            if (!flippedCards[25] && lastKey != 25 || lastKey == 25
                    && flippedCards[25])
                return strings[128 + Math.abs(random.nextInt() % 2)];
            else {
                return strings[125 + Math.abs(random.nextInt() % 3)];
            }
        }
    }

    private static boolean exactlyOneLocked() {
        int i = 0;
        // Only cards 21 to 23 are counted; card 24 is not. The result is true when exactly one of
        // them is unflipped.
        for (int x = 21; x < 24; x++) {
            if (!flippedCards[x]) {
                i++;
            }
        }
        if (i == 1) {
            return true;
        } else{
        return false;
        }
    }

    private void paintLoading2(Graphics graphics) {
        if (backgroundDrawn) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 320);
            paintProgressBar(graphics);
            backdropSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
        }
        try {
            // One loading step runs per paint, so the progress bar is redrawn between steps. A
            // failing step is swallowed and animTick still moves on. needsRedraw is set so the
            // next step follows.
            switch (animTick++) {
            case 1: {
            	queue = 10;
            	Vector lines = new Vector();
                // strings is reused as scratch for the two about files, skipping entry 0 of each.
                // The final strings_7 table must be loaded last or these would replace it.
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
            	menuStrings = loadStrings("/introminigame_7.str");
                strings = loadStrings("/strings_7.str");
	            break;
            }
            case 2: {
            	queue = 20;
		     	endemolLogoImage = loadImage("/endemol.png");
                break;
            }
            case 3: {
            	queue = 35;
            	initData();
            	break;
            }
            case 4: {
            	queue = 50;
                // createFont reads from the pack opened by loadResources, so every createFont has
                // to sit between loadResources and clearResources.
                loadResources("/f");
                cardImage = createFont(1, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$");
                font = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$");
                clearResources();
                break;
            }
            case 5: {
            	queue = 65;
            	String sirius = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$.";
            	loadResources("/igms");
            	igmsFont = createFont(0, 0, sirius);
            	clearResources();
            	break;
            }
            case 6: {
            	queue = 75;
                loadResources("/ab");
                abFont = createFont(0, 0, null);
                clearResources();
            	break;
            }
            case 7: {
            	queue = 75;
            	break;
            }
            case 8: {
            	queue = 100;
                loadResources("/ep");
                boardSprites = createFont(0, 0, null);// board sprites
                clearResources();
                break;
            }
            case 9: {
                queue = 100;
                loadResources("/sf");
                sfFont = createFont(0, 0, "£0123456789,P.M");
                createFont(1, 0, "£0123456789,P.M");
                clearResources();
                break;
            }
            case 10: {

                queue = 100;
                loadResources("/gl");
                backdropSprite = createFont(1, 0, null);
                clearResources();
                // Step 10 is the last one and leaves this screen.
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

    private void paintIntro2(Graphics graphics) {
        clearScreen(graphics);
        paintProgressBar(graphics);
        if (animTick >= 0) {
			// The shown prize follows the step counter: step 0 shows entry 9 and step 8 shows
			// entry 25. A negative counter shows entry 3.
			font.drawStringAligned(graphics, formatWithSeparators("£"
					+ prizeValueTable[(animTick * 2) + 9]), 0, 279, 240, 0, 14, 3);
        } else {
			font.drawStringAligned(graphics, formatWithSeparators("£" + prizeValueTable[3]),
					0, 279, 240, 0, 14, 3);
        }
        paintProgressBar(graphics);
        try {
            switch (animTick++) {
            case 1: {
                worldLoaded = true;
                // The board sprite reference is dropped before the larger world pack is loaded.
                boardSprites = null;
                loadResources("/w");
                backSprites = createFont(2, 0, null);
                backgroundSprites = createFont(1, 0, null);

                clearResources();
                break;
            }
            case 2: {
            	queue = 30;
                loadResources("/b");

		    	bFont = createFont(0, 0, "£0123456789,P.M");

                clearResources();
                break;
            }
            case 3: {
            	queue = 40;
		     	activeFont = bFont;
                break;
            }
            case 4: {
            	queue = 50;
                loadResources("/pt");
                bannerSprites = createFont(1, 0, null);
                diceImage = createFont(2, 0, "£0123456789,P.M");
                clearResources();
                diceImage.fixedWidth = true;
                loadResources("/bo");
               	boFont = createFont(0, 0, null);
                bodyFont = createFont(1, 0, "£0123456789,P.M");
                clearResources();
                break;
            }
            case 5: {
            	queue = 70;
                loadResources("/d");
                dialogFrame = createFont(0, 0, null);
                boxImage = createFont(1, 0, null);
                clearResources();
                break;
            }
            case 6: {
            	queue = 90;
                break;
            }
            case 7: {
            	queue = 100;
            	loadResources("/igmus");
                createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$.");
            	clearResources();
                loadResources("/c");
               	countFont = createFont(0, 0, null);
                clearResources();
                loadResources("/cf");
                sf = createFont(0, 0, "£0123456789,P.M");
                clearResources();
                loadResources("/bo");
               	boFont = createFont(0, 0, null);
                bodyFont = createFont(1, 0, "£0123456789,P.M");
                clearResources();
                prepareBoard();
            	break;
            }
            case 8: {
                lastSelected = 0;
                loadResources("/s");
                cardPanel = createFont(0, 0, null);
                clearResources();
                queue = 100;
                gameMode = -1;
                animFlags = 62;
                animStep = 0;
                setMode(0);
                animFlags2 = 128;
                setScreen(10);
                setupMessage(62,
                        "",
                        206, -1);
                // The counter is reset so the next screen starts its own step count from 0.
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
		g.setColor(barTrackColor);
	   	g.drawRoundRect(89, 294, 60 + 1, 2 + 1, 2, 2);
		g.setColor(barFillColor);
		// The fill is 60 pixels at 100 percent: 50 gives 30 pixels and 35 gives 21. The track is
		// drawn one pixel larger on each side.
		g.fillRect(90, 295, queue * 60 / 100, 2);
	}

    private static BitmapFont createFont(int index, int offset, String charset) {
    	try {
    		// Any load failure returns null, so callers must check for it. paintMenu does this for
    		// igmsFont and reloads it.
    		BitmapFont font = new BitmapFont(charset);
    		font.load(getResource(index), offset);
    		return font;
    	} catch (Exception _ex) {
    		return null;
    	}
    }

    private void paintCentered(Graphics graphics) {
        clearScreen(graphics);
        // The palette is left at 1 after this call.
        abFont.palette = 1;
        abFont.drawFrame(graphics, 2,120, 160, 0, 0, 0);
    }

    private void paintSelectionBox(Graphics graphics) {
        graphics.setClip(centerX - offsetX - 1, centerY2 - offsetY, (1 + (2 * offsetX)) + 1,
                (2 * offsetY) + 1);
        graphics.setClip(centerX - offsetX - 1, centerY2 - offsetY, (1 + (2 * offsetX)) + 1,
                (2 * offsetY) + 1 + 1);
        paintCentered(graphics);
        // The border lines
        graphics.setColor(-11640626);
        graphics.drawLine(centerX - offsetX - 1, centerY2 - offsetY, 240, centerY2 - offsetY);

        graphics.drawLine(centerX - offsetX - 1, centerY2 + offsetY, 240, centerY2 + offsetY);


        graphics.setClip(0, 0, 240, 320);
        fillTranslucentRect(graphics, 0, centerY2 - offsetY, 240, offsetY << 1, 128);
    }

}
