package game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas
extends Canvas implements Runnable, PlayerListener {

	public static int selectedOption = -1;
	public boolean running = true;
	public boolean paused = false;
	public static boolean soundLoaded = false;
	public static boolean exitRequested = false;
	public static boolean needsRepaint = true;
	static boolean gameOver = false;
	public static long lastTickTime = 0L;
	public static int keyAction = -1;
	/**
	 * Each *_FRAMES array is read with the *_DELAYS entry at the same index, so paired arrays must
	 * stay the same length. LIP_FRAMES is indexed by lipFrame, which stays in 0 to 2.
	 */
	public static final int[] TALK_FRAMES = {2, 21, 22};
	public static final int[] TALK_DELAYS = {1, 1, 10};
	public static final int[] BLINK_FRAMES = {22, 21, 2};
	public static final int[] BLINK_DELAYS = {2, 2, 2};
	public static final int[] GESTURE_FRAMES = {2, 21, 22, 21, 2};
	public static final int[] GESTURE_DELAYS = {4, 1, 40, 2, 10};
	public static final int[] NOD_FRAMES = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
	public static final int[] NOD_DELAYS = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
	public static final int[] LIP_FRAMES = {14, 29, 13, 29, 13, 29, 14};
	public static final int[] WOBBLE_FRAMES = {12, 11, 10, 9, 7, 8};
	public static final int[] WOBBLE_DELAYS = {5, 3, 2, 3, 2, 2};
	public static final int[] OFFER_FRAMES = {0, 1, 2, 2, 3, 4};
	public static final int[] OFFER_DELAYS = {1, 1, 2, 2, 1, 1};
	public static int nextScreen = 0;
	/**
	 * Only 63 is checked: the talk animation is then added at the end of each lip sequence.
	 */
	public static int hostMode = 62;
	private static int lipCycles = 0;
	private boolean menuShown = false;
	static boolean busy;
	private static final int[] LAYOUT_VALUES;
	boolean offerAnswered = false;
	boolean inputEnabled = false;
	public static boolean dealAccepted;
	public static int blinkPhase;
	int offerFrameTimer = 0;
	int offerFrameIndex = 0;
	int idleCounter = 0;
	int idleFrame = 11;
	// each bit selects one of the host animations drawn by drawAnimations
	private static int hostAnimFlags;
	private static int hostFrame;
	private static int lipFrame;
	private static int hostFrameTimer;
	private int trackDelay = 0;
	boolean targetReached = false;
	public static int promptBlink;
	public static int returnState;
	public static final int[] CONFETTI_COLORS;
	int slideX = -65;
	boolean revealStarted = false;
	private int resultStep = 0;
	public Image backBuffer = null;
	Graphics backGraphics = null;
	boolean scorePending = false;
	boolean captureGraphics = false;
	public static String currentText;
	private static int textBoxX;
	private static int textBoxY;
	private static int textBoxWidth;
	private static int textBoxHeight;
	private boolean helpShown = false;
	private boolean exitPending = false;
	private FrameSet popup = null;
	public static boolean demoMode;
	int savedState = 0;
	boolean showHints = true;
	boolean hintsShown = false;
	boolean menuOpen = false;
	boolean confirmOpen = false;
	int menuIndex = 0;
	int menuScroll = 0;
	int menuSelection = -1;
	private int offerValue = 0;
	private boolean offerClosed = false;
	private boolean dealOffered = false;
	private int[] openedCases = new int[20];
	private int openedCount = 0;
	public static int caseIndex;
	public static final int[] CASES_PER_ROUND;
	int cursorX = 0;
	int cursorY = 0;
	public static int bankerOffer;
	public static int highestValue;
	public static int lowestValue;
	public static int casesLeft;
	int scrollX = 0;
	int scrollY = 0;
	int scrollStep = 1;
	int panelY = 160;
	int panelOffset = 0;
	int fadeLevel = 0;
	int fadeTimer = 0;
	private static int[] valueTable;
	static String[] texts;
	int currentTrack = -1;
	public static int levelIndex;
	public static String[] messageLines;
	/**
	 * Shared by the phase timers, the lip animation and paintResult; routines reset it when they
	 * switch state.
	 */
	public static int frameTimer;
	public static int savedScore;
	public static Random random;
	public static int visibleLines;
	public static int lineOffset;
	public static FrameSet font;
	private Image backgroundImage = null;
	private FrameSet textFont = null;
	private FrameSet frameSprites = null;
	private FrameSet caseSprites = null;
	private FrameSet bigFont = null;
	private FrameSet hostSprites = null;
	private FrameSet logoSprites = null;
	private FrameSet studioSprites = null;
	private FrameSet iconSprites = null;
	private FrameSet arrowSprites = null;
	private FrameSet phoneSprites = null;
	private FrameSet panelSprites = null;
	private static FrameSet boardSprites;
	private static FrameSet counterSprites;
	private static FrameSet resultSprites;
	private int resumeState = 1;
	private static boolean quickExit;
	private static boolean finalRound;
	private static int targetIndex;
	private static int roundNumber;
	public static final int[] ROUND_TARGETS;
	public static final int[] PRIZE_VALUES;
	private static int currentRound;
	private static int offerSpeed;
	private static int selectedCase;
	private static int introStep;
	private static int introLimit;
	private static byte phase;
	public static int prize;
	public static int bankOffer;
	public static boolean skipIntro;
	int introCounter = 0;
	private int exitTimer = 2;

	/**
	 * Per-tick timers for the current phase; phases without a branch do nothing here.
	 */
	private void tickState() {
		if (phase == 1) {
			if (frameTimer++ > 25) {
				advancePage();
			}
			// Track 0 is requested from the second tick of phase 1, whenever currentTrack is not
			// 0.
			if (trackDelay++ >= 1 && currentTrack != 0) {
				playTrack(0);
				trackDelay = 2;
				return;
			}
		} else if (phase == 2) {
			if (frameTimer++ > 25) {
				advanceReveal();
				return;
			}
		} else {
			if (phase == 5) {
				advanceQuestion();
				return;
			}
			if (phase == 7) {
				if (introStep < 1) {
					if (frameTimer++ > 20) {
						frameTimer = 1;
						introStep++;
						messageLines = null;
						messageLines = textFont.wrapText(texts[124 + introStep], 214);
						lipCycles = 0;
						visibleLines = messageLines.length;
						needsRepaint = true;
						return;
					}
				} else {
					if (introStep == 1) {
						frameTimer = 1;
						lipCycles = 0;
						introStep++;
						needsRepaint = true;
						return;
					}
					if (introStep == 2) {
						// After frameTimer is set to 1, the old value is a multiple of 10 again on
						// the tenth call, so introCounter rises once every 10 ticks.
						if (frameTimer++ % 10 == 0) {
							introCounter++;
							frameTimer = 1;
							// Counting stops one past introLimit; the decrement leaves
							// introCounter equal to introLimit for the final step.
							if (introCounter > introLimit) {
								introStep++;
								introCounter--;
							}
							needsRepaint = true;
							return;
						}
					} else if (frameTimer++ % 10 == 0) {
						introCounter = 0;
						introStep = 0;
						introLimit = 0;
						phase = 8;
						busy = true;
						needsRepaint = true;
						return;
					}
				}
			} else {
				if (phase == 8) {
					toggleBlink();
					return;
				}
				if (phase == 10) {
					toggleFlicker();
				}
			}
		}
	}

	private void handleInput() {
		if (phase == 1) {
			if (keyAction == 18) {
				resetToMenu();
				return;
			}
			if (keyAction == 17 || keyAction == 6) {
				advancePage();
				return;
			}
			if (keyAction == 19) {
				showRemaining();
				return;
			}
		} else if (phase == 2) {
			if (keyAction == 18) {
				resetToMenu();
				return;
			}
			if (keyAction == 17 || keyAction == 6) {
				advanceReveal();
				return;
			}
			if (keyAction == 19) {
				busy = true;
				stopTrack();
				hostAnimFlags = 8;
				needsRepaint = true;
				return;
			}
		} else if (phase == 3) {
			if (keyAction == 6) {
				showResult();
				hostAnimFlags = 64;
				busy = true;
				hostSprites.active = false;
				return;
			}
		} else if (phase == 4) {
			if (keyAction == 6) {
				if (skipIntro) {
					beginPlay();
				} else {
					setupMessage(123, "^" + texts[124], 214, -1);
					phase = 7;
				}
				hostFrame = 0;
				hostAnimFlags = 1;
				busy = true;
				return;
			}
		} else if (phase == 5) {
			if (inputEnabled) {
				if (keyAction == 18) {
					resetToMenu();
					return;
				}
				if (keyAction == 19) {
					// Pushing lineOffset past the end sends advanceQuestion to its last-page
					// branch, and frameTimer 21 passes its > 20 check at once, so the question
					// goes straight to phase 4.
					lineOffset = messageLines.length + 1;
					frameTimer = 21;
					advanceQuestion();
					return;
				}
				if (keyAction == 6 || keyAction == 17) {
					// frameTimer 21 makes advanceQuestion turn the page on this call instead of
					// waiting.
					frameTimer = 21;
					advanceQuestion();
					return;
				}
			}
		} else if (phase == 7) {
			if (keyAction == 18) {
				resetToMenu();
				return;
			}
		} else if (phase == 8) {
			if (!offerAnswered) {
				beginResultSequence();
				return;
			}
		} else {
			if (phase == 10) {
				handleResultInput();
				return;
			}
			if (phase == 9) {
				if (keyAction == 18) {
					resetToMenu();
					return;
				}
				if (keyAction == 19 || keyAction == 6 || keyAction == 17) {
					finishIntro();
				}
			}
		}
	}

	private void finishIntro() {
		frameTimer = 0;
		if (offerClosed) {
			popup = null;
			frameTimer = 0;
			lipCycles = 0;
			lipFrame = 0;
			setMode(9);
			scorePending = true;
			return;
		}
		checkRoundEnd();
	}

	private static void advanceQuestion() {
		if (lineOffset + visibleLines < messageLines.length) {
			if (frameTimer++ > 20) {
				lineOffset += visibleLines;
				frameTimer = 0;
				hostAnimFlags = 64;
				lipCycles = 0;
				visibleLines = 1;
				needsRepaint = true;
				return;
			}
		} else if (frameTimer++ > 20) {
			frameTimer = 0;
			needsRepaint = true;
			phase = 4;
			hostFrame = 0;
			hostAnimFlags = 16;
		}
	}

	private static void toggleBlink() {
		// blinkPhase flips every fifth call. toggleFlicker does the same with hostFrameTimer,
		// leaving frameTimer alone.
		if (frameTimer++ > 3) {
			frameTimer = 0;
			if (blinkPhase == 0) {
				blinkPhase = 1;
			} else {
				blinkPhase = 0;
			}
			needsRepaint = true;
		}
	}

	private void beginResultSequence() {
		if (keyAction == 19) {
			offerFrameTimer = 0;
			offerFrameIndex = 0;
			dealAccepted = true;
			offerAnswered = true;
			needsRepaint = true;
			frameTimer = 0;
			// With lipCycles already at twice the line count, advanceLipFrame treats the speech as
			// done while visibleLines does not exceed messageLines.length. messageLines must be
			// set here.
			lipCycles = 2 * messageLines.length;
			if (currentTrack != 7) {
				playTrack(7);
				return;
			}
		} else if (keyAction == 18) {
			offerFrameTimer = 0;
			offerFrameIndex = 0;
			dealAccepted = false;
			frameTimer = 0;
			offerAnswered = true;
			needsRepaint = true;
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
			needsRepaint = true;
		}
	}

	private void handleResultInput() {
		if (keyAction == 19) {
			dealAccepted = true;
			applyResult();
			return;
		}
		if (keyAction == 18) {
			dealAccepted = false;
			// roundNumber is currentRound counted from 1, as drawMainScreen expects.
			targetIndex = ROUND_TARGETS[currentRound];
			roundNumber = currentRound + 1;
			applyResult();
		}
	}

	private void drawIntroPanel(Graphics graphics) {
		if (!offerAnswered) {
			// While no answer is given, idleFrame alternates between 11 and 5 (16 - 11) every
			// fifth call.
			idleCounter = ++idleCounter % 5;
			if (idleCounter == 0) {
				idleFrame = 16 - idleFrame;
			}
			phoneSprites.drawFrame(graphics, idleFrame, 240, 320, 0, 0, 0);
			return;
		}
		drawPanel(graphics, 40, 40);
		idleCounter = 0;
		idleFrame = 11;
		// Until every OFFER_FRAMES entry has been shown, only rows 225 to 319 are repainted.
		// OFFER_DELAYS is indexed by offerSpeed, not by frame.
		if (offerFrameIndex < OFFER_FRAMES.length) {
			graphics.setClip(0, 225, 240, 95);
			drawStageBackground(graphics);
			hostSprites.drawFrame(graphics, 3, 108, 160, 0, 0, 0);
			// Accepted offers use phone frames from 6, refused ones from 1, each offset by
			// OFFER_FRAMES.
			phoneSprites.drawFrame(graphics, (dealAccepted ? 6 : 1) + OFFER_FRAMES[offerFrameIndex], 240, 320, 0, 0, 0);
			if (offerFrameTimer++ > OFFER_DELAYS[offerSpeed]) {
				offerFrameIndex++;
				offerFrameTimer = 0;
			}
		} else if (dealAccepted) {
			phase = 9;
			frameTimer = 0;
			busy = true;
			setupMessage(-1, pickAnnouncement(), 214, -1);
		} else {
			popup = null;
			offerValue = prize;
			offerClosed = true;
			exitTimer = 2;
			frameTimer = 0;
			phase = 1;
			phoneSprites = null;
			quickExit = true;
			phase = 9;
			frameTimer = 0;
			busy = true;
			setupMessage(-1, pickAnnouncement(), 214, -1);
		}
		blinkPhase = 0;
		needsRepaint = true;
	}

	/**
	 * Several bits may be set at once and are drawn in this order. Talk, blink, gesture, nod and
	 * wobble all step the one hostFrame index, so only one of them should be set at a time.
	 */
	private void drawAnimations(Graphics graphics) {
		// 0x80 replaces every bit with the lip animation (bit 1), which is then drawn in this same
		// call.
		if ((hostAnimFlags & 0x80) != 0) {
			hostAnimFlags = 1;
			needsRepaint = true;
		}
		if ((hostAnimFlags & 2) != 0) {
			hostSprites.drawFrame(graphics, TALK_FRAMES[hostFrame], 108, 160, 0, 0, 0);
			advanceTalkFrame();
		}
		if ((hostAnimFlags & 4) != 0) {
			hostSprites.drawFrame(graphics, BLINK_FRAMES[hostFrame], 108, 160, 0, 0, 0);
			advanceBlinkFrame();
		}
		if ((hostAnimFlags & 0x20) != 0) {
			hostSprites.drawFrame(graphics, GESTURE_FRAMES[hostFrame], 108, 160, 0, 0, 0);
			advanceGestureFrame();
		}
		if ((hostAnimFlags & 1) != 0) {
			System.out.println("HOST_LIP_FRAME11: 19, " + lipFrame);
			hostSprites.drawSubFrame(graphics, 19, lipFrame, 108, 160, 0, 0, 0);
			advanceLipFrame();
		}
		if ((hostAnimFlags & 0x40) != 0) {
			hostSprites.drawFrame(graphics, LIP_FRAMES[lipFrame], 108, 160, 0, 0, 0);
			advanceLipFrame();
		}
		if ((hostAnimFlags & 8) != 0) {
			hostSprites.drawFrame(graphics, NOD_FRAMES[hostFrame], 108, 160, 0, 0, 0);
			advanceNodFrame();
		}
		if ((hostAnimFlags & 0x10) != 0) {
			hostSprites.drawFrame(graphics, WOBBLE_FRAMES[hostFrame], 108, 160, 0, 0, 0);
			advanceWobbleFrame();
		}
	}

	private static void advanceLipFrame() {
		// Each lip cycle is lipFrame 0 then 1, each held seven calls, and every visible line gets
		// two cycles. With 2 lines the mouth moves for 4 cycles, about 56 calls. frameTimer is
		// shared, so this also advances whatever phase timer is counting.
		if (lipCycles < 2 * visibleLines) {
			if (frameTimer++ > 5) {
				lipFrame++;
				frameTimer = 0;
			}
			if (lipFrame > 1) {
				lipCycles++;
				lipFrame = 0;
				if (hostMode == 63 && lipCycles >= 2 * visibleLines) {
					hostAnimFlags |= 2;
				}
				if (lipCycles >= 2 * visibleLines) {
					// lipFrame left at 2 marks the speech as finished; the 0x40 animation then
					// draws LIP_FRAMES[2].
					lipFrame = 2;
				}
			}
		}
		needsRepaint = true;
	}

	private static void advanceTalkFrame() {
		// A frame is held delay + 2 calls, because the old counter value must exceed the delay: a
		// delay of 10 holds frame 22 for 12 calls.
		if (hostFrameTimer++ > TALK_DELAYS[hostFrame]) {
			hostFrame++;
			if (hostFrame > TALK_FRAMES.length - 1) {
				hostAnimFlags = 1;
				hostFrame = 0;
			}
			hostFrameTimer = 0;
		}
		needsRepaint = true;
	}

	private static void advanceBlinkFrame() {
		if (hostFrameTimer++ > BLINK_DELAYS[hostFrame]) {
			hostFrame++;
			// The blink never ends by itself; it loops until hostAnimFlags is changed.
			if (hostFrame > BLINK_DELAYS.length - 1) {
				hostFrame = 0;
			}
			hostFrameTimer = 0;
		}
		needsRepaint = true;
	}

	private static void advanceGestureFrame() {
		if (hostFrameTimer++ > GESTURE_DELAYS[hostFrame]) {
			hostFrame++;
			if (hostFrame > GESTURE_DELAYS.length - 1) {
				hostAnimFlags = 1;
				hostFrame = 0;
			}
			hostFrameTimer = 0;
		}
		needsRepaint = true;
	}

	private static void advanceNodFrame() {
		if (hostFrameTimer++ > NOD_DELAYS[hostFrame]) {
			hostFrame++;
			// The nod ends holding index 10 and hands over to the 0x40 lip animation from lipFrame
			// 0. Reset hostFrame to 0 before setting another indexed animation bit, as handleInput
			// does.
			if (hostFrame > NOD_DELAYS.length - 1) {
				hostFrame--;
				hostAnimFlags = 64;
				lipFrame = 0;
				frameTimer = 0;
			}
			hostFrameTimer = 0;
		}
		needsRepaint = true;
	}

	private static void advanceWobbleFrame() {
		if (hostFrameTimer++ > WOBBLE_DELAYS[hostFrame]) {
			hostFrame++;
			// Same as the nod, but returns to the plain lip animation (bit 1).
			if (hostFrame > WOBBLE_DELAYS.length - 1) {
				hostFrame--;
				hostAnimFlags = 1;
				lipFrame = 0;
				frameTimer = 0;
			}
			hostFrameTimer = 0;
		}
		needsRepaint = true;
	}

	private void drawMainScreen(Graphics graphics) {
		clearScreen(graphics);
		studioSprites.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
		hostSprites.drawFrame(graphics, 0, 108, 160, 0, 0, 0);
		hostSprites.drawFrame(graphics, 20, 108, 160, 0, 0, 0);
		counterSprites.drawFrame(graphics, 1, 207, 258, 0, 0, 0);
		// roundNumber counts from 1: round 1 draws counter frame 43.
		counterSprites.drawFrame(graphics, 43 + roundNumber - 1, 207, 258, 0, 0, 0);
		drawPanel(graphics, 38, 37);
		if (!popup.active) {
			if (messageLines != null) {
				drawTextBox(graphics, textBoxX, textBoxY, textBoxWidth, textBoxHeight);
			}
			drawAnimations(graphics);
		} else {
			// trackDelay++ == 5 holds on one call only, so track 12 starts once unless trackDelay
			// is reset.
			if (currentTrack != 12 && trackDelay++ == 5) {
				playTrack(12);
			}
			popup.paint(graphics, 0, 0);
			busy = true;
		}
		needsRepaint = true;
	}

	private void updatePanel() {
		if (!popup.active && frameTimer++ > 10) {
			resetPanel();
			lipCycles = 0;
			popup.active = false;
		}
	}

	private void handleOverlayInput() {
		if (keyAction == 18) {
			resetToMenu();
			return;
		}
		if (keyAction == 19 || keyAction == 6 || keyAction == 17) {
			resetPanel();
			popup.active = false;
		}
	}

	private void resetPanel() {
		// Outside the final round this returns to mode 2. In the final round it computes the
		// winnings and starts phase 2 with two visible lines.
		if (!finalRound) {
			setMode(2);
			resetSelection();
			resumeState = 1;
			return;
		}
		resetBoard();
		frameTimer = 0;
		selectedCase = -1;
		setMode(4);
		resetSelection();
		prize = computeWinnings();
		phase = 2;
		visibleLines = 2;
		lipCycles = 0;
		lineOffset = 0;
	}

	private void paintResult(Graphics graphics) {
		needsRepaint = true;
		// captureGraphics requests a single capture of the passed Graphics; without a backBuffer
		// the passed Graphics is used on every call.
		if (this.captureGraphics) {
			this.backGraphics = graphics;
			this.captureGraphics = false;
		}
		// resultStep goes from 0 to 3, one step every 21 calls. Step 2 sets frameTimer to 21, so
		// step 3 follows on the next call.
		if (frameTimer++ > 20 && resultStep < 3) {
			frameTimer = 0;
			resultStep++;
		}
		if (backBuffer == null) {
			this.backGraphics = graphics;
		}
		try {
			int offsetX = 0;
			int offsetY = 0;
			int target;
			int reached;
			// For a non-negative targetIndex the comparison is in pounds: prize 250000 pence gives
			// reached 2500, checked against PRIZE_VALUES directly. A negative index is made
			// positive and prize is used unscaled.
			if (targetIndex > -1) {
				target = PRIZE_VALUES[Math.abs(targetIndex)] * 100;
				reached = prize / 100;
			} else {
				target = PRIZE_VALUES[Math.abs(targetIndex)];
				reached = prize;
			}
			int[] comparedValues = {target, prize};
			Object pending = null;
			// Once the offer is closed, the target counts as reached at or above the prize value;
			// before that, at or below it. A miss clears busy, so no slide-in runs.
			if (offerClosed) {
				if (reached >= PRIZE_VALUES[Math.abs(targetIndex)]) {
					targetReached = true;
				} else {
					targetReached = false;
					busy = false;
				}
			} else if (PRIZE_VALUES[Math.abs(targetIndex)] >= reached) {
				targetReached = true;
			} else {
				targetReached = false;
				busy = false;
			}
			clearScreen(this.backGraphics);
			drawBackground(this.backGraphics);
			String title = texts[offerClosed ? 148 : 145];
			font.drawString(this.backGraphics, title, (240 - font.stringWidth(title)) >> 1, 6);
			String subtitle = texts[offerClosed ? 149 : 146];
			font.drawString(this.backGraphics, subtitle, (240 - font.stringWidth(subtitle)) >> 1, 25);
			String amount;
			String formatted = formatWithSeparators(amount = formatAmount(prize));
			bigFont.drawString(this.backGraphics, formatted, (240 - bigFont.stringWidth(formatted)) >> 1, 44);
			if (resultStep == 1) {
				String line1 = texts[151];
				font.drawString(this.backGraphics, line1, (240 - font.stringWidth(line1)) >> 1, 160);
				String line2 = texts[152];
				font.drawString(this.backGraphics, line2, (240 - font.stringWidth(line2)) >> 1, 179);
				if (scorePending) {
					scorePending = false;
					recordScore();
					shiftScoreDigits();
				}
			} else if (resultStep == 2) {
				this.backGraphics.setClip(0, 85, 240, 150);
				clearScreen(this.backGraphics);
				drawBackground(this.backGraphics);
				this.backGraphics.setClip(0, 0, 240, 320);
				if (offerClosed) {
					String offerText = formatAmount(bankOffer);
					font.drawString(this.backGraphics, formatWithSeparators(offerText), (240 - font.stringWidth(offerText)) >> 1, 285);
					String offerLabel = texts[153];
					font.drawString(this.backGraphics, offerLabel, (240 - font.stringWidth(offerLabel)) >> 1, 267);
				}
				paintDialog2(this.backGraphics);
				frameTimer = 21;
			} else if (resultStep == 3 && quickExit) {
				paintDialog2(this.backGraphics);
			}
			if (resultStep >= 2 && offerClosed) {
				String offerText = bankOffer < 100 ? bankOffer + "P"
						: (bankOffer / 100) + "\u00a3";
				font.drawString(this.backGraphics, formatWithSeparators(offerText), (240 - font.stringWidth(offerText)) >> 1, 285);
				String offerLabel = texts[153];
				font.drawString(this.backGraphics, offerLabel, (240 - font.stringWidth(offerLabel)) >> 1, 267);
			}
			if (!quickExit) {
				if (targetReached && !quickExit) {
					// confetti
					for (int burst = 0; burst < 10; burst++) {
						for (int colorIndex = 0; colorIndex < 10; colorIndex++) {
							this.backGraphics.setColor(CONFETTI_COLORS[colorIndex]);
							this.backGraphics.fillArc(Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 320 - 3, 3,
									3, 0, 360);
						}
					}
					paintDialog2(this.backGraphics);
				}
				if (!quickExit) {
					if (targetReached) {
						if (promptBlink < 5) {
							resultSprites.drawFrame(this.backGraphics, 0, 120, 251, 0, 0, 0);
						} else {
							resultSprites.drawFrame(this.backGraphics, 1, 120, 251, 0, 0, 0);
						}
					} else {
						if (currentTrack != 11) {
							playTrack(11);
						}
						resultSprites.drawFrame(this.backGraphics, 2, 120, 251, 0, 0, 0);
					}
				}
				if (!quickExit && !revealStarted) {
					// The prompt shows while the old count is 0 to 4 and hides for 5 to 10, then
					// restarts: 5 frames on, 6 off.
					if (promptBlink++ < 5) {
						String prompt = texts[48];
						font.drawString(this.backGraphics, prompt, (240 - font.stringWidth(prompt)) >> 1, 303);
					} else if (promptBlink > 10) {
						promptBlink = 0;
					}
					if (!targetReached) {
						paintDialog2(this.backGraphics);
					}
				}
				if (!quickExit && revealStarted) {
					if (targetReached && busy) {
						// slideX moves 10 px per step from -65 to -5, then 5 is clamped to 0 after
						// seven steps. Arriving clears busy, which lets the lips and message box
						// draw.
						if (frameTimer++ > 1) {
							slideX += 10;
						}
						if (slideX >= 0) {
							slideX = 0;
							busy = false;
						}
					}
					if (targetReached) {
						hostSprites.drawFrame(this.backGraphics, 26, slideX, 150, 0, 0, 0);
						if (!busy) {
							this.backGraphics.setClip(38, 165, 42, 43);
							hostSprites.drawSubFrame(this.backGraphics, 28, lipFrame, 0, 150, 0, 0, 0);
							advanceLipFrame();
							this.backGraphics.setClip(0, 0, 240, 320);
						}
					} else {
						busy = false;
					}
					if (!busy) {
						// The message is wrapped once and kept until messageLines is set to null,
						// as checkReset does when the reveal starts.
						if (messageLines == null) {
							if (!offerClosed) {
								messageLines = textFont.wrapText(texts[169], 214);
							} else {
								String amountText;
								formatCurrency(formatWithSeparators(amountText = formatAmount(prize)));
								messageLines = textFont.wrapText(texts[170], 214);
							}
							lineOffset = 0;
							visibleLines = messageLines.length;
						}
						// 16 px per line plus 6, with the box bottom kept at y 146: 2 lines give a
						// height of 41 starting at y 105.
						int boxHeight = visibleLines * 16 + 6;
						drawLines(this.backGraphics, messageLines, 13, 150 - boxHeight - 4 - 3, 214, boxHeight + 3);
						if (promptBlink++ < 5) {
							String prompt = texts[48];
							font.drawString(this.backGraphics, prompt, (240 - font.stringWidth(prompt)) >> 1, 303);
						} else if (promptBlink > 10) {
							promptBlink = 0;
						}
					}
				}
			}
		} catch (Exception e) {}
		if (!quickExit && targetReached && currentTrack != 1) {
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
		// Integer division drops the pence: 12345 gives "123£".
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
			// A digit followed by P becomes pounds with a comma: "5P" gives "0,05£" and "50P"
			// gives "0,50£". A leading pound sign is moved to the end.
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
		// Text must not be empty or a lone pound sign, since both ends are read with charAt. The
		// result is also stored in currentText, which formatCurrency reads.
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
			// The second insert index comes from the unmodified text, and positions left of the
			// first dot do not move, so "1234567" becomes "1234.567" and then "1.234.567".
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

	private void checkReset() {
		// The first call after a reached target starts the reveal and clears messageLines, so
		// paintResult wraps the new text.
		if (!quickExit && busy && !revealStarted && targetReached) {
			messageLines = null;
			visibleLines = 2;
			revealStarted = true;
			return;
		}
		// Precedence makes this (exitTimer >= 12 && !quickExit && !busy) || keyAction > 0, so any
		// key press ends the game whatever the timer says.
		if (exitTimer >= 12 && !quickExit && !busy || keyAction > 0) {
			releaseSound();
			shutdownGame();
		}
	}

	private void shutdownGame() {
		nextScreen = -1;
		savedScore = savedState;
		// References are dropped before System.gc so the sprites and back buffer can be reclaimed
		// before gameOver is set. keyAction is cleared so the key that ended the game is not read
		// again.
		clearReferences();
		System.gc();
		gameOver = true;
		keyAction = -1;
		needsRepaint = true;
	}

	private void clearReferences() {
		backgroundImage = null;
		logoSprites = null;
		backBuffer = null;
		phoneSprites = null;
		popup = null;
		// Result-screen state is reset too, so the next game starts from the initial step, slide
		// position and flags.
		resultStep = 0;
		revealStarted = false;
		slideX = -65;
		frameTimer = 0;
		finalRound = false;
		introCounter = 0;
		skipIntro = false;
		quickExit = false;
		logoSprites = null;
		boardSprites = null;
		resultSprites = null;
		counterSprites = null;
		phoneSprites = null;
		bigFont = null;
		arrowSprites = null;
		frameSprites = null;
		iconSprites = null;
		panelSprites = null;
		caseSprites = null;
		hostSprites = null;
		returnState = 12;
	}
}
