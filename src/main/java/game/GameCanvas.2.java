package game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

import jukebox.JukeboxState;

// Game canvas: scene drawing, key mapping and the per-frame update logic for
// the scenes and the game modes.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener 
{

	public static int selectedIndex = -1;

	public static boolean musicOn = true;
	public boolean running = true;
	public boolean paused = false;

	public static boolean musicOff = false;
	public static boolean error = false;
	public static boolean needsRedraw = true;
	static boolean busy2 = false;
	static boolean exitRequested = false;

	long frameStartTime = 0L;

	public static long balance = 0L;
	public static long timeLimit = 90000L;
	public static boolean messageVisible = false;
	public static String message = "";
	public static int keyAction = -1;
	public static final int[] bonusIds = { 2, 21, 22 };
	public static final int[] keyCodes = { 12, 11, 10, 9, 7, 8 };
	public static final int[] columnCounts = { 5, 3, 2, 3, 2, 2 };
	public static final int[] pulseDurations = { 1, 1, 2, 2, 1, 1 };
	public static int coinCount = 0;
	public static int coinCountCopy = coinCount;

	public static int animationMask = 62;
	private static int frameCounter2 = 0;

	private boolean busy = false;
	private int animTick2 = 0;

	static boolean backgroundDrawn;
	boolean menuDrawn = true;
	int lastRow2 = -1;
	int lastSelected = -1;
	private int cursorStep = 1;

	public static final int[] palette;

	public static boolean answerCorrect;
	private static int animFlags;
	private static int animSub;
	private static int animTimer;
	private int flashTimer = 0;

	boolean busy3 = false;
	int HELP_DELAY = -65;
	boolean drawing = false;
	boolean bgDirty = false;

	private static int boxX;
	private static int boxY;
	private static int boxW;
	private static int boxH;
	private boolean blinking = false;
	private boolean lostGame = false;

	private int scrollOffset = 0;
	private int blinkTimer = 0;

	private static int barTrackColor;
	private static int barFillColor;

	private static int hintShown;

	private static int centerX;
	private static int centerY2;
	private static int offsetX;
	private static int offsetY;

	public static int arrowBob;
	public static boolean arrowBobUp;

	int defaultItem = 0;
	boolean actionPending = true;

	boolean buttonLeft = false;
	boolean buttonRight = false;

	int confirmCount = 0;
	boolean armed = false;

	public static final char[][] bundledText;

	int charSetIndex = 0;
	private boolean roundFlag = false;
	private boolean blink = false;

	private int[] cellCounts2 = new int[20];
	private int hitsMade = 0;
	private int hintIndex = 0;

	private String playerName = "XXX";

	private static int animFrame2;

	public static final int[] levelTable;

	int cursorX = 0;
	int cursorY = 0;

	public static int completedRows;
	public static int bestScore;
	public static int bestScore2;
	public static int cellIndex;

	Layer backdrop = null;
	Layer helpFont = null;
	boolean fading = false;
	boolean gameOver = false;
	int dropIndex = 0;
	boolean codeADone = false;
	int bonusTimer = 0;
	int tileLevel = 1;
	Image backImage = null;
	int centerY = 160;
	int bonus = 0;
	int animFrame = 0;
	int combo = 0;

	static String[] strings;
	static String[] hints;

	int currentTrack = -1;

	public static long lastTick;

	private static int frameCounter;

	public static int nextScene;

	public static int bonus2;

	public static boolean musicEnabled;

	public static String[] wrappedLines;

	public static int animTick;

	public static int exitDelay;

	public static Random random;

	public static int bestScore3;

	public static int bonusLevel;
	public static Layer font;
	private Layer cardLayer = null;
	private Layer backdropSprite = null;
	private Image logoImage = null;
	private Layer menuFont = null;
	private Layer cardImage = null;
	private Layer cardSprites = null;
	private Layer backgroundSprites = null;
	private static Layer bFont;
	private int drawStage = 1;
	private static boolean animating;
	private static boolean dialogOpen;
	private static int lastKey;
	private static int currentLevel;
	private static int keyRepeatRate;
	private static final int[] damageTable;
	private static int currentDamage;
	private static String saveKey;
	private static String loadKey;
	private int lives = 0;
	private int titleWidth = 0;
	private int shieldLeft = 0;
	private int subtitleWidth = 0;
	public static final boolean[] keysDown;
	public static final boolean[] flippedCards;
	public static final int[] amountLevels;
	public static final int[] cardValues;
	public static final int[] letterSeen;
	public static final int[] tileGroup;
	public static final int[][] cardGrid;
	public static final int[] prizeValues;
	public static final int[] reserveSlots;
	public static final int[] tileKind;
	public static final int[] lineFlags;
	public static final int gridRows;
	public static int lastAction;
	private static int bestDistance;
	private static int curRow;
	private static int colIndex;
	private static int lastRow;
	private static int colIndex2;
	private static int hintX;
	private static int hintY2;
	private static byte gameState;
	public static int pendingBack;

	public static int bestAmount;
	int digitLimit = 0;
	private int moveState = 2;

	private void drawScreen(Graphics graphics) {
		switch (nextScene) {
		case 0:
			paintSplash(graphics);
			break;
		case 1:
			paintLoading2(graphics);
			break;
		case 21:
			paintIntro(graphics);
			break;
		case 18:
			paintIntro2(graphics);
			break;
		case 10:
			drawMode(graphics);
			break;
		case 16:
			drawHelpScreen(graphics);
			break;
		case 22:
			paintMenu(graphics);
			break;
		case 23:
			paintTitle(graphics);
			break;
		case 17:
			drawAboutScreen(graphics);
			break;
		case 8:
			drawMainMenu(graphics);
			break;
		case 24:
			drawSelectMenu(graphics);
			break;
		case 25:
			drawInfoScreen(graphics);
			break;
		case 26:
			drawCodeEntry(graphics);
			break;
		case 27:
			drawOptionsMenu(graphics);
			break;
		case 28:
			drawClearDataScreen(graphics);
			break;
		case 19:
			drawNameEntry(graphics);
			break;
		case 4:
			paintDialog(graphics);
			break;
		case 5:
			drawRoundEnd(graphics);
			break;
		case 9:
			paintState(graphics);
			break;
		case 3:
			paintPreview(graphics);
			break;
		case 2:
			paintWrappedText(graphics);
			break;
		case 6:
			paintCredits(graphics);
			break;
		case 7:
			paintLoading(graphics);
			break;
		}

		// Runs after every scene, including scene numbers that draw nothing.
		toggleDemoPause();
	}

	/**
	 * Scenes 18, 21 and 28 start animTick at -2, so their tick-based timing runs two ticks longer.
	 */
	private void setScreen(int scene) {
		if (scene == 30)
			stopTrack();
		int tmp = 0;

		if (scene == 18 || scene == 21 || scene == 28)
			animTick = -2;
		else
			animTick = 0;
		animTimer = 0;
		int previousScene = nextScene;
		nextScene = scene;

		needsRedraw = true;
		backgroundDrawn = true;

		if (scene == 8) {
			hintShown = 0;

			gameOver = false;
			fading = false;
			animFrame2 = 1;

			// Leaving for the menu releases the help-screen images and hints, but only if they
			// were loaded.
			if (helpFont != null) {
				backImage = null;
				backdrop = null;
				hints = null;
				helpFont = null;
			}

			exitDelay = defaultItem;
			arrowBob = 4;
			arrowBobUp = true;

			centerX = 240;
			centerY2 = 276;

			// The menu music starts here except when the menu is reached from scene 7.
			if (previousScene != 7)
				playTrack(3);
		}

		centerX = 120;
		centerY2 = 160;
		offsetX = 0;
		offsetY = 0;

		setLockCount(3);
	}

	private static void clearScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * All paths are under "/DNCZ". Any load failure returns null, so callers must handle a missing
	 * image.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(new StringBuffer().append("/DNCZ").append(path).toString());
		} catch (Exception ex) {
		}

		return null;
	}

	private void drawCenteredText(Graphics graphics, String text, int y) {
		int width = menuFont.stringWidth(text);

		// Centres the text on the 240 px wide screen as (240 - width) >> 1.
		menuFont.drawString(graphics, text, 240 - width >> 1, y);
	}

	private void drawBackground(Graphics graphics) {
		cardLayer.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
	}

	private static void setLockCount(int value) {
		frameCounter = value;
	}

	// In game state 7 on board mode 4, these keys only set the input lock.
	public final void keyPressed(int keyCode) {
		// In that state the select keys only restart the input lock and never reach handleKey.
		if (gameState == 7 && nextScene == 10 && bonus2 == 4
				&& (keyCode == -5 || keyCode == 6 || keyCode == -4 || keyCode == 3 || keyCode == 5)) {
			setLockCount(3);
			return;
		}
		handleKey(keyCode);
	}

	private void handleKey(int keyCode) {
		// While the lock count is positive, key presses are dropped and keyAction keeps its old
		// value.
		if (frameCounter > 0)
			return;

		keyAction = keyToAction(keyCode);
	}

	/**
	 * Negative codes are the device soft and navigation keys, mapped to actions 13-19. Digits 0-9
	 * map to 1-10. Any other key gives -1.
	 */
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

	private void updateScreen() {

		if (nextScene == 10) {
			updateGame();
		} else if (nextScene == 9) {
			updateState();
		} else if (nextScene == 22) {
			handleMenuKey();
		} else if (nextScene == 23) {
			handleConfirm();
		} else if (nextScene == 8) {
			handleNavigation();
		} else if (nextScene == 19) {
			handleConfirmKey();
		} else if (nextScene == 16) {
			handleBack();
		} else if (nextScene == 27) {
			handleToggle();
		} else if (nextScene == 29) {
			handleCancel();
		} else if (nextScene == 24) {
			handleMenuMove();
		} else if (nextScene == 25) {
			handlePageMove();
		} else if (nextScene == 26) {
			handleStart();
		} else if (nextScene == 12) {
			handleToggleOption();
		} else if (nextScene == 7) {
			logoImage = null;
			backdropSprite = null;
			setScreen(8);
			exitDelay = 1;
			keyAction = -1;
		} else if (nextScene == 6) {
			if (keyAction == 18) {
				musicEnabled = true;
				setScreen(7);
			} else if (keyAction == 19) {
				musicEnabled = false;
				setScreen(7);
			}
			// Scene 6 sets these bar colours on every update while it waits for a soft key: 18
			// turns music on, 19 turns it off, and either one moves to scene 7.
			barTrackColor = -65536;
			barFillColor = -30929;
		} else if (nextScene == 17)
			handleQuit();
	}

	private void updateTimers() {
		if (nextScene == 10) {
			updateMode();
		} else if (nextScene == 19) {
			checkCharTimeout();
		} else if (nextScene == 3) {
			// The post-increment means the switch happens on the 52nd frame in this scene.
			if (animTick++ > 50) {
				logoImage = loadImage((new String[] { "/rai.png" })[0]);
				setScreen(4);
				return;
			}
		} else if (nextScene == 4) {
			if (animTick++ > 50) {
				setScreen(2);
				return;
			}
		} else if (nextScene == 5) {
			// lastTick is reset on each timed switch, so the next timed scene counts from that
			// moment.
			if (System.currentTimeMillis() - lastTick > 5000L) {
				wrappedLines = null;
				musicEnabled = JukeboxState.enabled;
				setScreen(7);
				barTrackColor = -65536;
				barFillColor = -30929;
				lastTick = System.currentTimeMillis();
				return;
			}
		} else if (nextScene == 2) {
			if (System.currentTimeMillis() - lastTick > 5000L) {
				wrappedLines = null;
				setScreen(5);
				lastTick = System.currentTimeMillis();
				return;
			}
		} else if (nextScene == 0) {
			if (System.currentTimeMillis() - lastTick > 3000L)
				setScreen(1);
		}
	}

	private void drawMode(Graphics graphics) {
		switch (bonus2) {
		case 0:
			drawPlayfield(graphics);
			break;
		case 1:
			finishLoad();
			break;
		case 2:
			drawGameState(graphics);
			break;
		case 3:
			paintPhase(graphics);
			break;
		case 9:
			paintResult(graphics);
			break;
		case 4:
			paintBoard(graphics);
			break;
		case 7:
			drawMainScreen(graphics);
			break;
		case 5:
			paintMenu(graphics);
			break;
		case 6:
			paintTitle(graphics);
			break;
		}

		messageVisible = true;
		// Remaining time is rounded to the nearest second. Example: 89400 ms left gives (89400 +
		// 500) / 1000 = 89.
		message = new StringBuffer().append(strings[209]).append((timeLimit - balance + 500L) / 1000L).toString();

		// The countdown message stays visible only in modes 0, 2, 4 and 7.
		switch (bonus2) {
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
	 * coinCount receives the mode being left. coinCountCopy keeps the last mode other than 5.
	 * Every mode change re-arms the input lock and clears the pending key.
	 */
	private void setMode(int mode) {
		if (mode != 5) {
			coinCountCopy = mode;
		}
		if (mode == 0) {
			flashTimer = 0;
		}
		setLockCount(3);

		animTimer = 0;
		backgroundDrawn = true;
		needsRedraw = true;
		keyAction = -1;

		coinCount = bonus2;
		bonus2 = mode;

		// Entering mode 5 stops the track only when music is enabled.
		if (musicEnabled && bonus2 == 5) {
			stopTrack();
		}
	}

	private void resetToMenu() {
		exitDelay = 14;
		needsRedraw = true;
		setMode(5);
	}

	private void updateMode() {
		if (bonus2 == 4) {
			tickState();
		} else if (bonus2 == 3) {
			tickWait();
		} else if (bonus2 == 0) {
			updateCountdown();
		} else if (bonus2 == 7) {
			updatePanel();
		}
	}

	private void updateGame() {
		if (bonus2 == 2) {
			handleBoardKey();
		} else if (bonus2 == 4) {
			handleInput();
		} else if (bonus2 == 3) {
			checkSkipInput();
		} else if (bonus2 == 5) {
			handleMenuKey();
		} else if (bonus2 == 6) {
			handleConfirm();
		} else if (bonus2 == 9) {
			if (!drawing)
				checkReset();
		} else {
			if (bonus2 == 0) {
				updateMenuInput();
				return;
			}
			if (bonus2 == 7) {
				handleOverlayInput();
			}
		}
	}

	private void drawPlayfield(Graphics graphics) {
		drawBoard(graphics);

		if ((animationMask == 63 && frameCounter2 >= 2 * bestScore3)
				|| (animationMask > 63 && animationMask < 67)) {

			busy = false;

			// The last entry of bonusIds is the frame drawn in this state.
			cardSprites.drawFrame(graphics, bonusIds[bonusIds.length - 1], 108, 160, 0, 0, 0);
		} else if (!busy) {
			cardSprites.drawFrame(graphics, 0, 108, 160, 0, 0, 0);
		}

		drawSoftKeyLabels(graphics, 38, 37);

		if (wrappedLines != null) {
			paintBox(graphics, boxX, boxY, boxW, boxH);
		}

		if ((animFlags & 2) != 0) {
			busy = true;
		}

		drawAnimations(graphics);
		drawHud(graphics);

		if (currentTrack != 1) {
			if (flashTimer++ == 1) {
				playTrack(1);
			}

		}
	}

	private void drawOtherMode(Graphics graphics) {
		if (bonus2 == 0) {
			drawBoard(graphics);
		} else {
			paintBackground(graphics);
		}
	}

	private void drawBoard(Graphics graphics) {
		clearScreen(graphics);
		backgroundSprites.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
	}

	private void drawHud(Graphics graphics) {

		// Frame 1 of the animation is shown once every 52 frames, and frame 0 on the frame just
		// before it.
		if (animTick2++ > 50) {
			animTick2 = 0;
			cardSprites.drawAnimFrame(graphics, 15, 1, 108, 160, 0, 0, 0);
		} else if (animTick2 >= 50) {
			cardSprites.drawAnimFrame(graphics, 15, 0, 108, 160, 0, 0, 0);
		}

		needsRedraw = true;
	}

	/**
	 * Mask values step up one per call until 66. At 66 one of the messages 66-69 is chosen at
	 * random, and 67 ends the sequence and moves to mode 1.
	 */
	private void advanceEntry() {
		animTick = 0;
		if (animationMask < 66) {
			animationMask++;
			wrappedLines = null;
			if (animationMask == 66) {
				setupMessage(66 + Math.abs(random.nextInt()) % 4, "", 206, -1);
			} else if (animationMask == 65) {
				setupMessage(65, "", 206, -1);
			} else {
				setupMessage(animationMask, "", 206, -1);
			}
		} else {
			menuFont.stringWidth(playerName);
			animationMask = 67;
			armed = false;

			setMode(1);
			animTick = 0;
		}
		needsRedraw = true;
	}

	private void startNewGame() {
		flashTimer = 0;
		gameState = 1;
		bestAmount = 0;
		roundFlag = false;
		keyRepeatRate = 1;
		currentDamage = damageTable[0];

		curRow = 0;
		colIndex = 0;
		animTick = 0;
		digitLimit = 0;
		hintX = 0;
		hintY2 = 0;
		cursorStep = 0;
		lastKey = -1;
		setMode(2);
		pickRandomSlot();
		bestScore3 = 2;
		bonusLevel = 0;
		wrappedLines = null;
		// drawTiles reads wrappedLines.length, so the intro text must be wrapped before the first
		// draw. It is wrapped to 214 px, the width of the list box.
		wrappedLines = cardImage.wrapText(strings[74], 214);

		backgroundSprites = null;
		drawStage = 1;
		if (bonus2 == 2) {
			playTrack(2);
		}
		keyAction = -1;
		needsRedraw = true;
	}

	/**
	 * While animationMask is below 67, the entry messages advance on their own every 28 frames.
	 * After that, the same delay starts a new game.
	 */
	private void updateCountdown() {
		if (animationMask < 67) {
			if (animTick++ > 27) {
				advanceEntry();
				animTick = 0;
			}
			return;
		}

		if (animTick++ > 27) {
			animTick = 0;
			startNewGame();
		}
	}

	/**
	 * During the entry sequence, key 19 skips straight to mode 1, while 17 and 6 advance one
	 * message.
	 */
	private void updateMenuInput() {
		if (animationMask < 67) {
			if (keyAction == 18) {
				resetToMenu();
			} else if (keyAction == 17 || keyAction == 6) {
				advanceEntry();
			} else if (keyAction == 19) {
				animationMask = 67;
				menuFont.stringWidth(playerName);
				setMode(1);
			}

			return;
		}

		if (keyAction == 19 || keyAction == 17 || keyAction == 6) {
			startNewGame();
		} else if (keyAction == 18) {
			resetToMenu();
		}
	}

	private void finishLoad() {
		try {
			String template = strings[70 + Math.abs(random.nextInt()) % 4];
			setupMessage(-1, replaceAll(template, "%S", playerName), 206, -1);
			backdropSprite = null;
			logoImage = null;

			cardSprites.visible = false;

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

	/**
	 * Searching resumes after the inserted text, so a replacement that contains "from" is not
	 * expanded again.
	 */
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
		// Each tile column is 40 px wide, so bestDistance is the pixel width of the widest row. An
		// empty grid gives 0.
		lastAction = maxGroupLength();
		bestDistance = lastAction * 40;

		shuffleValues();

		layoutTiles();

		moveState = 0;
	}

	// Returns the length of the longest board row.
	private static int maxGroupLength() {
		int max = 0;

		for (int q = gridRows - 1; q >= 0; q--) {
			if (cardGrid[q].length > max) {
				max = cardGrid[q].length;
			}
		}

		return max;
	}

	// Fills the 26 amount slots with a random permutation of 0-25
	private static void shuffleValues() {
		currentLevel = -1;
		int count = 0;

		int val = Math.abs(random.nextInt() % 26);
		amountLevels[0] = val;
		keysDown[0] = false;
		flippedCards[0] = false;
		count++;
		boolean done = false;
		while (!done) {
			boolean valid = true;
			int overflow = Math.abs(random.nextInt() % 26);

			for (int i = 0; i < count; i++) {
				if (amountLevels[i] == overflow) {
					valid = false;
					break;
				}
			}

			if (valid) {
				amountLevels[count] = overflow;
				keysDown[count] = false;
				flippedCards[count] = false;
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
		for (int q = gridRows - 1; q >= 0; q--) {

			int offset;
			if (tileGroup[q] == 0) {
				offset = 0;
			} else if (tileGroup[q] % 2 == 0) {
				offset = (tileGroup[q] >> 1) * 40; // even: half of the row offset * 40
			} else {
				offset = tileGroup[q] * 19; // odd: row offset * 19
			}

			for (int r = cardGrid[q].length - 1; r >= 0; r--) {
				cardValues[cardGrid[q][r] - 1] = 1 + offset + r * 40;
				letterSeen[cardGrid[q][r] - 1] = 17 + q * 40;
			}
		}
	}

	private void loadStrings() {
		loadResources("/sb");
		cardLayer = createFont(0, 0, null);
		clearResources();
	}

	/**
	 * Stage 1 is the first frame after a new game. It forces a full tile draw and keeps the input
	 * lock armed until stage 2.
	 */
	private void drawGameState(Graphics graphics) {
		if (cardLayer == null) {
			loadStrings();
		}
		if (drawStage == 1) {
			if (!animating) {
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
					paintDialog2(graphics);
				}
				error = false;
			} else {
				if (backgroundDrawn) {
					drawTiles(graphics);
					backgroundDrawn = false;
				}
				if (drawStage != 3) {
					drawCursor(graphics);
				} else {
					paintDialog2(graphics);
				}
				if (currentTrack != 2 && menuDrawn) {
					menuDrawn = false;
					playTrack(2);
				}
				if (codeADone) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 100, 30);
					graphics.setColor(16777215);
					// prizeValues is indexed by the amount stored for the selected tile.
					if (amountLevels[cardGrid[curRow][colIndex] - 1] < 3) {
						// The three smallest amounts get a leading "0,"
						graphics.drawString(new StringBuffer().append("0,")
								.append((prizeValues[amountLevels[cardGrid[curRow][colIndex] - 1]])).toString(),
								0, 5, 0);
					} else {
						graphics.drawString(
								new StringBuffer().append("")
								.append((prizeValues[amountLevels[cardGrid[curRow][colIndex] - 1]]))
								.toString(),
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

		int row = useLast ? lastRow : curRow;

		int col = useLast ? colIndex2 : colIndex;

		// Clips to the selected tile plus a 2 px margin, so the neighbour redraws below cannot
		// touch the rest of the screen.
		graphics.setClip(cardValues[(cardGrid[row][col] - 1)] - 2,
				letterSeen[(cardGrid[row][col] - 1)] - 2, 41, 86);

		// Any tile whose x lies within 26 px of this tile may overlap it. Rows row-1 to row+2 are
		// scanned for such tiles, and out-of-range rows are skipped.
		int maxX = cardValues[(cardGrid[row][col] - 1)] + 18 + 3 + 5;
		int minX = cardValues[(cardGrid[row][col] - 1)] - 18 - 3 - 5;

		for (int i = row - 1; i <= row + 2; i++) {
			if (i >= gridRows || i < 0) {
				continue;
			}

			for (int j = cardGrid[i].length - 1; j >= 0; j--) {
				if (minX <= cardValues[(cardGrid[i][j] - 1)]
						&& cardValues[(cardGrid[i][j] - 1)] <= maxX) {
					if (!keysDown[(cardGrid[i][j] - 1)]) {
						// On the tile's own row only the tile itself is redrawn. On the other rows
						// every overlapping tile that is not yet taken (keysDown false) is
						// redrawn.
						if (i != row || (i == row && j == col)) {
							// Odd tile kinds use a frame two further on; the
							// selected tile (when not redrawing the last one) one further
							int bgBand = (tileKind[(cardGrid[i][j] - 1)] % 2 == 0) ? 0 : 2;
							bFont.drawFrame(graphics,
									(reserveSlots[(cardGrid[i][j] - 1)] + 10
											* lineFlags[(cardGrid[i][j] - 1)])
									+ (i == row && j == col && !useLast ? 151 : 150)
									+ bgBand,
									cardValues[(cardGrid[i][j] - 1)],
									letterSeen[(cardGrid[i][j] - 1)], 0,
									0, 0);

							// The letter frame is 124 plus the tile index, and it is shifted 13 px
							// right when lineFlags is 1.
							bFont.drawFrame(graphics,
									124 + (cardGrid[i][j] - 1),
									cardValues[(cardGrid[i][j] - 1)]
											+ 13 * lineFlags[(cardGrid[i][j] - 1)],
									letterSeen[(cardGrid[i][j] - 1)], 0,
									0, 0);
						}
					}
				}
			}
		}
		// Restores the full-screen clip, because later drawing in the same frame assumes it.
		graphics.setClip(0, 0, 240, 320);
	}

	private void drawTiles(Graphics graphics) {
		if (backgroundDrawn) {
			clearScreen(graphics);
			drawBackground(graphics);

			// Full redraw of all 26 tiles except the selected one, which drawCursor paints later.
			for (int i = 25; i >= 0; i--) {
				if (!keysDown[i]) {
					if (i != cardGrid[curRow][colIndex] - 1) {
						bFont.drawFrame(graphics,
								(reserveSlots[i] + 10 * lineFlags[i]) + 150,
								cardValues[i], letterSeen[i], 0, 0, 0);
						bFont.drawFrame(graphics,
								124 + i,
								cardValues[i] + 13 * lineFlags[i],
								letterSeen[i], 0, 0, 0);
					}
				}
			}

			if (!animating) {
				drawSoftKeyLabels(graphics, 38, 39);
			}

			backgroundDrawn = false;
		} else {
			// When no full redraw is needed, only the status strip from y 259 to 294 is cleared
			// and repainted.
			graphics.setClip(0, 259, 240, 36);
			clearScreen(graphics);
			drawBackground(graphics);
			graphics.setClip(0, 0, 240, 320);
		}

		if (!animating) {
			if (lastKey != -1) {
				font.drawString(graphics, saveKey, 240 - titleWidth >> 1, 260);
				font.drawString(graphics, loadKey, 240 - subtitleWidth >> 1, 279);
			} else {
				// Requires wrappedLines to be non-null here. The box is wrappedLines.length * 16 +
				// 9 px high and sits on the bottom margin. Example: 2 lines give a height of 41 at
				// y = 320 - 41 - 20 = 259.
				paintListBox(graphics, wrappedLines, 13, 320 - wrappedLines.length * 16 - 9 - 16
						- 3 - 1, 214, wrappedLines.length * 16 + 9);
			}

		}

		if (animating) {
			scrollTitle(graphics);
			drawCursor(graphics);
			return;
		} else if (dialogOpen) {
			paintDialog2(graphics);
		} else {
			drawCursor(graphics);
		}
	}

	private void scrollTitle(Graphics graphics) {
		font.drawString(graphics, saveKey, lives, 260);
		font.drawString(graphics, loadKey, shieldLeft, 279);
		// "240 - titleWidth >> 1" parses as (240 - titleWidth) >> 1, because shift binds looser
		// than minus. For titleWidth 100 the target x is 70. The two lines slide in from opposite
		// sides, 8 px and 6 px per frame.
		if (lives < 240 - titleWidth >> 1) {
			lives += 8;
			shieldLeft -= 6;
		} else {
			animating = false;
			menuDrawn = true;
		}
		// An overshoot snaps both lines to their centred x and ends the slide-in.
		if (lives > 240 - titleWidth >> 1 || !animating) {
			lives = 240 - titleWidth >> 1;
			shieldLeft = 240 - subtitleWidth >> 1;
			animating = false;
			menuDrawn = true;
		}
	}

	private void drawCursor(Graphics graphics) {
		// Redraws only when the selection changed or a redraw was forced. The last tile is drawn
		// first, so the current one ends up on top.
		if (lastRow2 != curRow || lastSelected != colIndex || needsRedraw) {
			drawTileOverlay(graphics, true);
			drawTileOverlay(graphics, false);
			lastSelected = colIndex;
			lastRow2 = curRow;
		}
	}

}
