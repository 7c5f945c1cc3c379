package game;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Screen canvas that runs the level grid, the question pages, the result messages and music; most
 * state is static and shared between screens.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static int selectedIndex = -1;
	public boolean running = true;
	public boolean paused = false;
	public static boolean needsRedraw = true;
	public static int keyAction = -1;
	public static final int frameOrder[] = { 12, 11, 10, 9, 7, 8 };
	public static final int frameCounts[] = { 5, 3, 2, 3, 2, 2 };
	private boolean busy = false;
	static boolean backgroundDrawn;
	public static final int palette[];
	public static int blinkFrame;
	public static int bgTick;
	public static int cursorCol;
	public static final int confettiColors[];
	Graphics backGraphics = null;
	boolean bgDirty = false;
	BitmapFont wlFont = null;
	private static int hintShown;
	private static int centerX;
	private static int centerY2;
	private static int offsetX;
	private static int offsetY;
	public static final char levelData[][];
	int hoverIndex = -1;
	private int currentScore = 0;
	private int cellCounts2[] = new int[20];
	private int hitsMade = 0;
	private int hintIndex = 0;
	public static final int levels[][];
	public static final int bestScores[];
	public static final int emptyColors[];
	public static final int fillColors[];
	public static final int iconX[];
	public static final int rowY[];
	public static final int heights[];
	private static int animFrame2;
	public static int completedRows;
	public static int bestScore;
	public static int bestScore2;
	public static int cellIndex;
	BitmapFont backdrop = null;
	BitmapFont helpFont = null;
	boolean fading = false;
	boolean isEnding = false;
	private int dropCount = 0;
	private int dropStep = 0;
	boolean codeADone = false;
	boolean allFilled = false;
	// key sequences that unlock the hidden extras
	int codeA[] = { 2, 2, 10, 8, 4, 12 };
	int codeB[] = { 2, 10, 8, 4, 12, 4 };
	int bonusTimer = 0;
	int codeBIndex = 0;
	int pageIndex = 0;
	int jumpHeight = 0;
	int jumpCount = 0;
	int highlightSprite = 12;
	String pageTexts[][];
	String optionTexts[][];
	int cellWeights[];
	int selectedRow = 1;
	boolean choosing = true;
	boolean correct = false;
	Image backImage = null;
	boolean interacting = false;
	int centerY = 160;
	int bonus = 0;
	int animFrame = 0;
	boolean gameOver2 = false;
	int combo = 0;
	public static final int bgColors[];
	public static final int accentColors[];
	private static int activeFlash[];
	private static int sortMode;
	public String hintText = null;
	public String answerText = null;
	static String localeCode;
	static int loadedCount;
	static int fileOffsets[];
	static byte assetBlocks[][];
	static InputStream assetStream;
	static String strings[];
	static String hints[];
	public static final int histogram[];
	private Player audioPlayer = null;
	int currentTrack = -1;
	public static boolean inputLocked;
	public static int nextScene;
	public static int bonus2;
	public static boolean musicEnabled;
	public static String wrappedLines[];
	public static int animTick;
	public static int exitDelay;
	public static Random random;
	public static int bestScore3;
	public static BitmapFont font;
	private BitmapFont abFont = null;
	private static BitmapFont backSprites;
	private static int animStep2;

	/**
	 * Draws the 4x5 level grid. Cells are 30 px squares 32 px apart, rows 38 px apart, starting at
	 * (41, 88); rows above completedRows + 1 are drawn as one locked bar.
	 */
	private void drawGrid(Graphics graphics) {
		if (wlFont == null) {
			loadResources("/ep");
			wlFont = createFont(0, 0, null);
			clearResources();
		}
		int ox = 0, oy = 0;
		clearScreen(graphics);
		drawBackground(graphics);
		String ls;
		font.drawText(graphics, ls = strings[176], (240 / 2) - font.textWidth(ls) / 2, 37);
		if (cellCounts2[cellNumber(bestScore, bestScore2) - 1] != 0) {
			ls = new StringBuffer().append(strings[177]).append(" ").append(formatWithSeparators(new StringBuffer().append(cellCounts2[cellNumber(bestScore, bestScore2) - 1]).append("\u00a3").toString())).toString();
			// Shift binds looser than minus, so this is (240 - width) / 2, centring the text on
			// the 240 px screen.
			font.drawText(graphics, ls, 240 - font.textWidth(ls) >> 1, 269);
		}
		backgroundDrawn = false;
		for (int i = 0; i < 4; i++) {
			if (completedRows >= i) {
				for (int j = 0; j < 5; j++) {
					if (cellCounts2[j + i * 5] != 0) {
						graphics.setColor(fillColors[0]);
						graphics.fillRect(41 + ox + 2, 88 + oy + 2, 26, 26);
						wlFont.drawFrame(graphics, 2, 41 + ox, 88 + oy, 0, 0, 0);
					} else {
						graphics.setColor(-13429941);
						graphics.fillRect(41 + ox, 88 + oy, 30, 30);
					}
					wlFont.drawFrame(graphics, 1, 41 + ox, 88 + oy, 0, 0, 0);
					wlFont.drawFrame(graphics, 10 + cellNumber(i, j) - 1, 41 + ox, 88 + oy, 0, 0, 0);
					ox += 32;
				}
			} else {
				graphics.setColor(-13364404);
				graphics.fillRect(43, 88 + oy, 154, 30);
				wlFont.drawFrame(graphics, 0, 240 / 2, 88 + oy, 0, 0, 0);
			}
			ox = 0;
			oy += 38;
		}
		if (cellNumber(bestScore, bestScore2) - 1 <= (completedRows + 1) * 5) {
			drawSoftKeyLabels(graphics, 34, 35);
		} else {
			drawSoftKeyLabels(graphics, 40, 35);
		}
		// The selected cell is drawn after the grid so its blinking colour and cursor frame sit on
		// top.
		int sx = bestScore2 * 32, sy = bestScore * 38;
		dropStep = cycleIndex(6, 9, dropStep);
		blinkFrame = nextBlink(blinkFrame);
		if (cellCounts2[cellNumber(bestScore, bestScore2) - 1] != 0) {
			graphics.setColor(fillColors[blinkFrame - 1]);
			graphics.fillRect(41 + sx + 2, 88 + sy + 2, 26, 26);
			wlFont.drawFrame(graphics, 2, 41 + sx, 88 + sy, 0, 0, 0);
		} else {
			graphics.setColor(emptyColors[blinkFrame - 1]);
			graphics.fillRect(41 + sx + 2, 88 + sy + 2, 26, 26);
		}
		// dropStep stays within 0..3, so the cursor cycles through frames 6 to 9.
		wlFont.drawFrame(graphics, 6 + dropStep, 41 + sx, 88 + sy, 0, 0, 0);
		wlFont.drawFrame(graphics, 10 + cellNumber(bestScore, bestScore2) - 1, 41 + sx, 88 + sy, 0, 0, 0);
		needsRedraw = true;
	}

	/**
	 * Advances k only on every third call, and wraps it to 0 once i + k would pass j. With (6, 9)
	 * k runs 0..3.
	 */
	private int cycleIndex(int i, int j, int k) {
		if (dropCount++ > 1) {
			dropCount = 0;
			if (i + (++k) > j) {
				k = 0;
			}
		}
		return k;
	}

	/**
	 * Maps row i (wrapped into 0..3) and column j to a 1-based cell number, i * 5 + j + 1; row 2,
	 * column 3 gives 14. For columns 0..4 the result is 1..20.
	 */
	private static int cellNumber(int i, int j) {
		if (i > 3) {
			i = 0;
		} else if (i < 0) {
			i = 3;
		}
		return 20 - (4 - i) * 5 + j + 1;
	}

	private void handleKeyPress() {
		switch (keyAction) {
			case 1:
			case 2:
			case 4:
			case 8:
			case 10:
			case 11:
			case 12:
				// A mismatch resets the count to 0 even if the key could start the sequence again.
				if (!codeADone) {
					if (codeA[bonusTimer] == keyAction) {
						bonusTimer++;
						if (bonusTimer >= codeA.length) {
							codeADone = true;
						}
					} else {
						bonusTimer = 0;
					}
				}
				// A matching key returns early so codeBIndex survives; every other path that
				// reaches the end resets it.
				if (!allFilled) {
					if (codeB[codeBIndex] == keyAction) {
						codeBIndex++;
						if (codeBIndex >= codeB.length) {
							allFilled = true;
							// Completing codeB unlocks all four rows.
							completedRows = 3;
						}
						return;
					}
					break;
				}
				return;
			case 3:
			case 13:
				cellIndex = cellNumber(bestScore - 1, bestScore2);
				// Up and down are refused when the target cell lies in a locked row; only rows
				// 0..completedRows hold cells 1..(completedRows + 1) * 5.
				if (cellIndex > (completedRows + 1) * 5) {
					return;
				}
				if (--bestScore < 0) {
					bestScore = 3;
				}
				bonusTimer = 0;
				break;
			case 5:
			case 15:
				if (--bestScore2 < 0) {
					bestScore2 = 4;
				}
				bonusTimer = 0;
				break;
			case 9:
			case 14:
				cellIndex = cellNumber(bestScore + 1, bestScore2);
				if (cellIndex > (completedRows + 1) * 5) {
					return;
				}
				if (++bestScore > 3) {
					bestScore = 0;
				}
				bonusTimer = 0;
				break;
			case 7:
			case 16:
				if (++bestScore2 > 4) {
					bestScore2 = 0;
				}
				bonusTimer = 0;
				break;
			case 6:
			case 17:
			case 18:
				cellIndex = cellNumber(bestScore, bestScore2);
				if (cellIndex <= (completedRows + 1) * 5) {
					animTick = 0;
					hintShown = 0;
					wrappedLines = null;
					animFrame2 = 3;
					bonusTimer = 0;
					break;
				}
				return;
			case 19:
				bestScore = 0;
				bestScore2 = 0;
				nextScene = 21;
				setScreen(8);
				bonusTimer = 0;
				break;
			default:
				return;
		}
		codeBIndex = 0;
	}

	/**
	 * Returns i distinct values in [0, j) that are not among the first k entries of ai. It keeps
	 * drawing until it has them, so j minus the excluded values must be at least i or it never
	 * returns.
	 */
	private static int[] pickUniqueRandoms(int i, int j, int ai[], int k) {
		int[] nums = new int[i];
		int count = 0;
		boolean ok = false;
		boolean done = false;
		while (!done) {
			ok = true;
			// The remainder is taken before abs, so negative draws still land in 0..j-1.
			int cand = Math.abs(random.nextInt() % j);
			if (count != 0) {
				for (int k1 = 0; k1 < count; k1++) {
					if (nums[k1] == cand) {
						ok = false;
						break;
					}
					for (int l1 = 0; l1 < k; l1++) {
						if (ai[l1] == cand) {
							ok = false;
							break;
						}
					}
				}
			} else {
				for (int k1 = 0; k1 < k; k1++) {
					if (ai[k1] == cand) {
						ok = false;
						break;
					}
				}
			}
			if (ok) {
				nums[count] = cand;
				count++;
				if (count > i - 1) {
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
		if (!isEnding) {
			graphics.setColor(196, 33, 0);
			graphics.fillRect(8, 14, 224, 88);
			backdrop.drawFrame(graphics, 0, 8, 14, 0, 0, 0);
			drawChoices(graphics, pageTexts[pageIndex], 15, 21);
			if (codeADone) {
				graphics.setColor(0xffffff);
				graphics.drawString(String.valueOf(cellWeights[pageIndex]) + "", 1, 1, 20);
			}
			int col = selectedRow;
			int row = pageIndex;
			// While choosing, the selected option blinks; after an answer the flash sequence takes
			// over that row.
			if (choosing) {
				blinkFrame = nextBlink(blinkFrame);
				graphics.setColor(palette[blinkFrame - 1]);
				graphics.fillRect(heights[col - 1], rowY[col - 1], 230, 32);
			} else {
				graphics.setColor(0, 68, 196);
				graphics.fillRect(heights[col - 1], rowY[col - 1], 230, 32);
				drawFlash(graphics);
			}
			for (int i = 0; i < 4; i++) {
				if (col - 1 != i) {
					graphics.setColor(0, 68, 196);
					graphics.fillRect(heights[i], rowY[i], 230, 32);
				}
				backdrop.drawFrame(graphics, 12, iconX[i], rowY[i], 0, 0, 0);
				backdrop.drawFrame(graphics, highlightSprite, heights[col - 1], rowY[col - 1], 0, 0, 0);
				helpFont.drawText(graphics, optionTexts[row][i].trim(), 10, rowY[i] + 11);
			}
			animFrame++;
			// animFrame alternates 0 and 1, so the icon alternates frames 10 and 11.
			if (10 + animFrame > 11) {
				animFrame = 0;
			}
			backdrop.drawFrame(graphics, 10 + animFrame, iconX[col - 1], rowY[col - 1], 0, 0, 0);
			drawSoftKeyLabels(graphics, 34, 38);
			toggleFlicker();
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, centerY - bonus, 240, bonus * 2);
			graphics.setColor(-867764);
			graphics.drawLine(0, centerY - bonus, 240, centerY - bonus);
			graphics.drawLine(0, centerY + bonus, 240, centerY + bonus);
			if (!interacting) {
				font.drawText(graphics, new StringBuffer().append(strings[192]).append(" ").append(pageIndex + 1).toString(), 240 - font.textWidth(new StringBuffer().append(strings[192]).append(" ").append(pageIndex + 1).toString()) >> 1, 153);
				highlightSprite = 12;
				drawSoftKeyLabels(graphics, 36, 38);
			} else if (bonus < 13) {
				bonus += 2;
			} else {
				interacting = false;
			}
		}
		needsRedraw = true;
	}

	private void drawChoices(Graphics graphics, String as[], int i, int j) {
		drawWrappedList(graphics, as, new int[] { i, j, 210, 74 }, 10, 3, helpFont);
	}

	private void handleFireKey() {
		if (!choosing || interacting) {
			return;
		}
		if (isEnding && !interacting) {
			if (keyAction == 6 || keyAction == 17 || keyAction == 18) {
				isEnding = false;
			} else if (keyAction == 19) {
				exitDelay = 15;
				nextScene = 22;
			}
			return;
		}
		switch (keyAction) {
			case 6:
			case 17:
			case 18:
				int checkScore = cellWeights[pageIndex];
				choosing = false;
				animTick = 0;
				animStep2 = 0;
				// cellWeights holds the correct option for each page as a 1-based row, the same
				// range as selectedRow.
				if (checkScore == selectedRow) {
					correct = true;
					activeFlash = bgColors;
					highlightSprite = 9;
					playTrack(4);
				} else {
					activeFlash = accentColors;
					playTrack(5);
					highlightSprite = 8;
					correct = false;
				}
				break;
			case 3:
			case 13:
				moveSelection2(-1);
				break;
			case 9:
			case 14:
				moveSelection2(1);
				break;
			case 4:
				if (combo > 0) {
					combo--;
				}
				break;
			case 10:
				// Scrolling down is allowed only while entries beyond the 5 visible ones remain.
				if (combo + 5 < pageTexts[pageIndex].length) {
					combo++;
				}
				break;
			case 19:
				exitDelay = 15;
				nextScene = 22;
				break;
		}
		needsRedraw = true;
	}

	private void moveSelection2(int i) {
		selectedRow += i;
		if (selectedRow > 4) {
			selectedRow = 1;
			return;
		}
		if (selectedRow < 1) {
			selectedRow = 4;
		}
	}

	/**
	 * Draws at most 5 entries starting at combo, vertically centred in the box ai = {x, y, width,
	 * height} with a pitch of i + j. With height 74, i 10 and j 3, three entries start at y + 19
	 * and four at y + 12.
	 */
	private void drawWrappedList(Graphics graphics, String as[], int ai[], int i, int j, BitmapFont bitmapFont) {
		int k = ai[0];
		int l = ai[1];
		int i1, j1, k1;
		if ((i1 = as.length) > 5) {
			i1 = 5;
		}
		if (i1 % 2 == 1) {
			j1 = l + ((ai[3] >> 1) - ((i1 - 1) * (i + j) >> 1) - (i >> 1));
		} else {
			j1 = l + ((ai[3] >> 1) - (i1 * (i + j) >> 1) + (j >> 1));
		}
		for (int l1 = combo; l1 < combo + i1; l1++) {
			bitmapFont.drawTextBox(graphics, as[l1], k, j1, ai[2], ai[3], i, 17);
			j1 += i + j;
		}
		if (combo + 5 < as.length) {
			helpFont.drawFrameFromSet(graphics, 1, 0, 112, 86, 0, 0, 0);
		}
		if (combo > 0) {
			helpFont.drawFrameFromSet(graphics, 1, 1, 112, 17, 0, 0, 0);
		}
	}

	/**
	 * The answered row flashes between two colours for animStep2 0..5. animStep2 advances every 4
	 * frames, so the flash lasts about 24 frames before the answer is resolved.
	 */
	private void drawFlash(Graphics graphics) {
		if (animStep2 <= 5) {
			int clr = activeFlash[0];
			if (animStep2 % 2 == 0) {
				clr = activeFlash[1];
			}
			graphics.setColor(clr);
			graphics.fillRect(heights[selectedRow - 1], rowY[selectedRow - 1], 230, 32);
		} else {
			selectedRow = 1;
			animStep2 = 0;
			choosing = true;
			highlightSprite = 12;
			combo = 0;
			if (correct) {
				// A correct answer counts toward jumpCount; reaching jumpHeight - 1 ends the round
				// as a win.
				if (++jumpCount >= jumpHeight - 1) {
					gameOver2 = true;
					animFrame2 = 6;
				} else if (pageIndex >= jumpHeight - 1) {
					gameOver2 = false;
					animFrame2 = 6;
				} else {
					pageIndex++;
					isEnding = true;
					interacting = true;
					bonus = 0;
				}
			} else {
				sortMode++;
				// A second wrong answer, or running out of pages, ends the round without the win.
				if (pageIndex >= jumpHeight - 1 || sortMode >= 2) {
					gameOver2 = false;
					animFrame2 = 6;
				} else {
					pageIndex++;
					isEnding = true;
					interacting = true;
					bonus = 0;
				}
			}
			correct = false;
		}
		if (animTick++ > 2) {
			animStep2++;
			animTick = 0;
		}
		bgTick = 0;
	}

	private void drawMessage(Graphics graphics) {
		// wrappedLines caches the wrapped text; setting it to null forces the next frame to wrap
		// again.
		if (wrappedLines == null) {
			String msg = null;
			if (gameOver2) {
				msg = hintText;
				releaseImages();
				loadResources("/c");
				backSprites = createFont(0, 0, null);
				clearResources();
			} else {
				msg = answerText;
			}
			wrappedLines = font.wrapText(msg, 240);
		}
		clearScreen(graphics);
		drawBackground(graphics);
		if (gameOver2) {
			for (int m = 0; m < 10; m++) {
				for (int n = 0; n < 10; n++) {
					graphics.setColor(confettiColors[n]);
					// 100 random 3 px dots per frame give the confetti on the win message.
					graphics.fillArc(Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 320 - 3, 3, 3, 0, 360);
				}
			}
			if (cursorCol++ > 10) {
				cursorCol = 0;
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
				if (gameOver2) {
					animFrame2 = 7;
					backSprites = null;
					releaseImages();
				} else {
					animFrame2 = 1;
					backgroundDrawn = true;
					backSprites = null;
					abFont = null;
					releaseImages();
				}
				break;
			case 19:
				exitDelay = 15;
				nextScene = 22;
				break;
		}
		needsRedraw = true;
	}

	private void releaseImages() {
		backImage = null;
		backdrop = null;
		hints = null;
		helpFont = null;
	}

	private void drawScore(Graphics graphics) {
		String as[];
		String s1;
		if (wrappedLines != null) {
			as = wrappedLines;
		} else {
			s1 = new StringBuffer().append(strings[190]).append(" ").toString();
			s1 = new StringBuffer().append(s1).append(normalizeAmount(formatWithSeparators(new StringBuffer().append("\u00a3").append(bestScores[cellIndex - 1]).toString()))).append(strings[191]).toString();
			as = wrappedLines = font.wrapText(s1, 240);
		}
		clearScreen(graphics);
		drawBackground(graphics);
		drawLines(graphics, as, 14, 3, font, false);
		drawSoftKeyLabels(graphics, 36, 38);
	}

	private void handleScoreKey() {
		switch (keyAction) {
			case 6:
			case 17:
			case 18:
				hintShown = 0;
				backImage = null;
				backdrop = null;
				hints = null;
				helpFont = null;
				setScreen(18);
				hintShown = 10;
				fading = false;
				break;
			case 19:
				exitDelay = 15;
				nextScene = 22;
				break;
		}
		needsRedraw = true;
	}

	private void openMenu() {
		setScreen(16);
		needsRedraw = true;
	}

	/**
	 * Pack layout: a little-endian 16-bit count, then count little-endian 32-bit offsets, then the
	 * blocks in order. Block i is offsets[i + 1] - offsets[i] bytes, so the last offset only marks
	 * the end, and a zero-length block stays null.
	 */
	private static void loadResources(String s) {
		localeCode = new StringBuffer().append("/DNCZ").append(s).toString();
		try {
			assetStream = "".getClass().getResourceAsStream(localeCode);
			loadedCount = assetStream.read() & 0xff;
			loadedCount += (assetStream.read() & 0xff) << 8;
			fileOffsets = new int[loadedCount];
			for (int i = 0; i < loadedCount; i++) {
				fileOffsets[i] = assetStream.read() & 0xff;
				fileOffsets[i] += (assetStream.read() & 0xff) << 8;
				fileOffsets[i] += (assetStream.read() & 0xff) << 16;
				fileOffsets[i] += (assetStream.read() & 0xff) << 24;
			}
			assetBlocks = new byte[loadedCount][];
			for (int i = 0; i < loadedCount - 1; i++) {
				int j = fileOffsets[i + 1] - fileOffsets[i];
				if (j > 0) {
					assetBlocks[i] = new byte[j];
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
		localeCode = null;
		fileOffsets = null;
		assetBlocks = (byte[][]) null;
		loadedCount = 0;
	}

	private static byte[] getResource(int i) {
		return assetBlocks[i];
	}

	/**
	 * Each entry is a little-endian 16-bit byte length followed by that many bytes, one char per
	 * byte (0..255). If the stream fails the result is null or partly filled.
	 */
	private static String[] loadStrings(String s) {
		String s1 = new StringBuffer().append("/DNCZ").append(s).toString();
		String as[] = (String[]) null;
		int i = 0;
		try {
			InputStream inputstream = s1.getClass().getResourceAsStream(s1);
			byte abyte0[];
			inputstream.read(abyte0 = new byte[2]);
			as = new String[i = readUnsignedShort(abyte0)];
			for (int k = 0; k < i; k++) {
				inputstream.read(abyte0 = new byte[2]);
				int l = readUnsignedShortAt(abyte0, 0);
				inputstream.read(abyte0 = new byte[l]);
				StringBuffer stringbuffer;
				(stringbuffer = new StringBuffer()).setLength(l);
				for (int i1 = 0; i1 < l; i1++) {
					stringbuffer.setCharAt(i1, (char) (abyte0[i1] & 0xff));
				}
				as[k] = stringbuffer.toString();
			}
			inputstream.close();
		} catch (Exception exception) {
		}
		return as;
	}

	// little-endian unsigned 16-bit value
	private static int readUnsignedShort(byte[] bs) {
		return bs[0] & 0xff | (bs[1] & 0xff) << 8;
	}

	private static int readUnsignedShortAt(byte[] bs, int offset) {
		return bs[offset] & 0xff | (bs[offset + 1] & 0xff) << 8;
	}

	private void playTrack(int i) {
		if (!musicEnabled) {
			return;
		}
		stopTrack();
		try {
			InputStream inputstream = "a".getClass().getResourceAsStream(new StringBuffer().append("/DNCZ/").append(i).toString());
			if (inputstream != null) {
				// A player is created only for tracks whose histogram entry is 0.
				if (histogram[i] == 0) {
					audioPlayer = Manager.createPlayer(inputstream, "audio/midi");
				}
				audioPlayer.addPlayerListener(this);
				if (audioPlayer != null) {
					audioPlayer.realize();
					audioPlayer.prefetch();
				}
			}
			if (audioPlayer != null) {
				audioPlayer.start();
				currentTrack = i;
			}
		} catch (Exception exception) {
			stopTrack();
		}
	}

	private void stopTrack() {
		// State 0 is Player.CLOSED, so an already closed player is not stopped again.
		if (audioPlayer != null && audioPlayer.getState() != 0) {
			try {
				// Stop, deallocate, then close releases the player in the order the MMAPI states
				// allow.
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

	public final void playerUpdate(Player player, String s, Object obj) {
		// The end of track 3 locks input.
		if (s == "endOfMedia" && currentTrack == 3) {
			inputLocked = true;
		}
	}
}
