/*
 * Runs the game screen: a loop on its own thread reads keys, holds frames to about ten a second,
 * and branches on a numeric state (0 play, 1 and 2 level intro and ring spin, 20 slide message, 30
 * and 31 records and name entry, 50 to 52 level pick and results, 80 pause, 91 staged loading, 92
 * next stage). Play turns two paddles around a ring of 256 angle units while static helpers
 * (Actor, BumpVisual, GameEngine, SlotTimer, Effect, Monster), bound to this screen in the
 * constructor, are ticked from updateGame and drawn from paintGame. Menu picks reach handleCommand
 * and soft-key actions reach onCommand, and both move between states. Progress, records and
 * settings go to record 0 as a fixed run of DataOutputStream fields, read in the constructor and
 * written when the loop ends.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends StarMapCanvas, whose inherited members (labels, setState, playCue, loadSprite,
 * readRecord and others) are used throughout; as a Runnable it runs the loop in run on the thread
 * made by startThread.
 */
public final class GameScreen extends StarMapCanvas implements Runnable {

	/**
	 * Read from the MIDlet-Version property the first time loadTexts runs, then reused on later
	 * text reloads.
	 */
	private static String appVersion = null;
	/**
	 * Splash images, paired by index with imageDelay (milliseconds); loadResources step 1 shows
	 * one per pass until both arrays run out.
	 */
	private static final String[] imagePaths = { "/gf.png", "/rsg.png", "/title.png" };
	private static final int[] imageDelay = { 2000, 2000, 4000 };
	private static String defaultFontName = "font-default_8x6.cf";
	/**
	 * Tile sizes, by index, of the five item sprites that loadResources step 6 loads into
	 * itemTiles.
	 */
	private static final int[] spriteWidths = { 40, 56, 29, 18, 25 };
	private static final int[] spriteHeights = { 40, 56, 29, 18, 25 };
	/**
	 * Offsets added to the lane backdrop position in drawLane; only index 0 is ever read.
	 */
	private static final int[] spriteOffsetX = { 0 };
	private static final int[] spriteOffsetY = { 0 };
	/**
	 * One entry per sound loaded from /s.bin; its length also caps soundTestCue in handleCommand,
	 * so six cues give the range 0..5.
	 */
	private static final int[] soundTypes = { 0, 0, 0, 0, 0, 1 };
	/**
	 * Indexed by menu id: the label shown as the menu title, or -1 for none.
	 */
	private static final int[] menuTitleIds = { 23, 22, 6, 10, 7, 24, 32, 26,
			30, 10, -1 };

	/**
	 * Indexed by menu id: a label shown as a message when the menu opens, or -1 for none.
	 */
	private static final int[] menuMessageIds = { -1, -1, -1, -1, -1, 25, 33, 27,
			31, -1, -1 };
	/**
	 * Label ids offered by each menu; showMenu may drop or swap some of them depending on save,
	 * debug and setting flags.
	 */
	private static final int[][] menuLabelIds = { { 2, 3, 4, 5, 6, 7, 8 },
			{ 3, 5, 10, 23 }, { 9, 10, 11, 12 }, { 28, 13, 15, 34 },
			{ 17, 18, 19, 20, 21 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 },
			{ 13, 14 } };
	/**
	 * Indexed by menu id: whether the back command (handleCommand 5) is honoured.
	 */
	private static final boolean[] menuHasBack = { false, false, true, true,
			true, false, false, false, false, false, false };

	public static final int[] planetNameIds = { 5, 6, 7, 8, 9, 10 };
	public static final int[] planetTextIds = { 16, 17, 18, 19, 20, 21 };
	public static final int[] ruleTextIds = { -1, 24, -1, 23, -1, 25 };
	public static final int[] difficultyTextIds = { 44, 45, 46, 47, 48, 49 };
	public static final int[] powerUpTextIds = { 52, 53, 54, 55, 56, 57, 58 };
	public static final int[] laneRuleIds = { 64, 65 };
	public static final int[] slotRuleIds = { 66, 67, 68, 69, 70, 71, 72 };

	private static final int[] scrollTitleIds = { 5, 11, 12 };
	private static final int[] infoTextIds = { 1, 2, 3 };

	/**
	 * Starting time per level for normal stages, in the packed form traced in updateGame (500
	 * counts down 499, 459, 458 ...).
	 */
	private static final int[] stageTimeLimits = { 500, 430, 400, 330, 330,
			330 };
	private static final int[] bossTimeLimits = { 300, 300, 300, 300, 400, 500 };
	/**
	 * Points given by addBonusScore for a stage clear; levelBonusGoals holds the larger boss-clear
	 * amounts.
	 */
	private static final int[] levelScoreGoals = { 500, 500, 500, 1000, 1000,
			2500 };
	private static final int[] levelBonusGoals = { 1500, 3500, 7500, 8500,
			13000, 17500 };
	/**
	 * Paired with comboPenalties: the highest threshold reached by pendingScore picks how much is
	 * drained from it each frame.
	 */
	private static final int[] comboThresholds = { 0, 10, 100, 1000 };
	private static final int[] comboPenalties = { 5, 10, 50, 500 };
	/**
	 * Paddle half-width in angle units for each paddleSize 0..3; updateGame eases paddleHalfWidth
	 * one unit per frame toward the chosen entry.
	 */
	private static final int[] paddleHalfWidths = { 6, 9, 12, 18 };
	/**
	 * Angle units the ring turns per frame for each magnitude of tilt, so holding a key speeds up
	 * from 1 to 12.
	 */
	private static final int[] tiltSteps = { 0, 1, 3, 5, 8, 12 };

	/**
	 * Frame patterns for itemAnims, by item index; entry 0 is null, so item 0 is handed a null
	 * pattern.
	 */
	private static final byte[][] patternTables = { null, { 0, 1, 2, 3, 4, 5 },
			{ -1, -1, -1, 0, 1, 2, 3 },
			{ 0, 0, 1, 0, 1, 2, 3, 2, 0, 0, 2, 0, 1 },
			{ 0, 1, 2, 3 }
	};

	/**
	 * Frame paths given to spriteAnim1 and spriteAnim2 in initLevel; spriteAnim1 picks the lane
	 * backdrop and spriteAnim2 the edge tile frame.
	 */
	private static final byte[] pathA = { 0 };
	private static final byte[] pathB = { 0, 0, 0, 1, 2, 3, 3, 2, 1 };

	private Main midlet;
	/**
	 * state is the current screen state; loadStep is the stage of loadResources; nextState is the
	 * state to go back to after pause.
	 */
	public int state, loadStep, nextState;
	/**
	 * Milliseconds since the previous frame, set by updateTiming and fed to tick, update and the
	 * timed helpers.
	 */
	private int elapsedMs;

	private Thread gameThread;
	// set by destroyApp: the host ends the MIDlet itself, the loop only saves
	volatile boolean destroyed;
	/**
	 * pauseRequested is set by requestPause and pendingTransition by any key in the pause state;
	 * both are consumed at the top of the next loop pass. freshStart, once true, makes saveGame do
	 * nothing.
	 */
	private boolean loopRunning, pauseRequested, pendingTransition,
			freshStart = false;
	private static int[] scaleTable;

	private boolean hasControls = false, debugMenuEnabled = false,
			skipPending = false, bossTestMode;

	/**
	 * loadIndex starts at -1 so the first increment in loadResources step 1 shows splash 0;
	 * loadProgress counts sounds loaded in step 4.
	 */
	private int soundTestCue, loadIndex = -1, loadProgress;

	private String langPrefix;
	private int langIndex;
	private String[] langPrefixes;

	private static String[] langNames = null;
	public static String[] langCodes = null;
	public static boolean langChosen = false;
	public static int langDefault = -1;

	/**
	 * hasSave marks a stored run that had passed its first stage; canResume allows the resume
	 * entry in the main menu; inGame tells menus whether play sits behind them.
	 */
	private boolean hasSave, canResume, inGame;

	/**
	 * savedLives and savedScore are the snapshot taken at each stage clear and restored by
	 * initLevel, so a retried stage starts from them.
	 */
	private int levelIndex, stageIndex, savedLives, savedScore;

	private boolean lastLevel, allDone;

	/**
	 * Per-level flags for the six levels, saved and loaded with the records.
	 */
	private boolean[] levelUnlocked = new boolean[6],
			levelCleared = new boolean[6];
	private int[] recordScores = new int[6];
	private String[] recordNames = { "", "", "", "", "", "", "" };

	/**
	 * Lowest level index opened by the last unlockLevels call, or -1 if none, shown on the results
	 * screen.
	 */
	private int newlyUnlocked;

	/**
	 * A 14 by 14 grid of block types read by loadLevel; negative bytes are empty cells.
	 */
	public byte[] mapBytes = new byte[196];

	private boolean justStarted, bossMode;
	private int exitCountdown;
	private int livesLeft;
	/**
	 * score is the true total; pendingScore is the part not yet shown, since the panel draws score
	 * minus pendingScore.
	 */
	private int score, pendingScore;
	private boolean timerRunning;
	/**
	 * timeLeft is the packed time shown; tickCounter counts frames between timer ticks;
	 * secondTicks tracks the low two digits.
	 */
	private int timeLeft, tickCounter, secondTicks;

	/**
	 * Milliseconds during which updateGame does nothing, used after resuming from pause or a menu.
	 */
	private int pauseTimer;

	public int playerCount;
	/**
	 * Angle offsets of the two paddles from ringAngle; initLevel puts them 128 apart, on opposite
	 * sides of the ring.
	 */
	public int[] playerX = new int[2];
	private int[] shotCooldown = new int[2], targetFlash = new int[2];

	/**
	 * ringAngle stays in 0..255 during play; tilt ranges -5..5 and indexes tiltSteps by magnitude;
	 * paddleSize indexes paddleHalfWidths.
	 */
	public int ringAngle, tilt, paddleHalfWidth, paddleSize;
	/**
	 * recoilLeft is the spin still to do when a stage starts; hitCooldown is the number of frames
	 * in which onPlayerHit does not shrink the paddle.
	 */
	private int recoilLeft, hitCooldown;
	/**
	 * Clamped to -4..4, it drives the motion trail count in paintGame.
	 */
	public int tiltSmooth;

	private int slideTextId;
	/**
	 * Frames left on each power-up kind, indexed like SlotTimer.durations.
	 */
	private int[] itemCounts = new int[7];
	private int spawnTimer;
	private boolean hintShown;

	private MultiTapInput nameInput = new MultiTapInput();
	private String lastRecordName = "", hintText;

	/**
	 * Lane backdrop images indexed by spriteAnim1's value; the B set is drawn while a paddle's
	 * shotCooldown is positive.
	 */
	private Image[][] frameImagesA, frameImagesB;

	private TileSprite shapeA, shapeB;
	public TileSprite[] itemTiles = new TileSprite[5];
	public FrameSequence[] itemAnims = new FrameSequence[5];
	private FrameSequence spriteAnim1, spriteAnim2;

	/**
	 * Loads the save before anything else; if there is none and writing a fresh one fails,
	 * freshStart turns off all later saving. Then it enters the loading state 91 and binds every
	 * static helper to this screen, so they must not be used before construction ends.
	 */
	public GameScreen(Main midlet, Display display) {
		super(midlet);
		this.midlet = midlet;
		resetProgress(false);

		if (!loadSave() && !saveGame())
			freshStart = true;
		onStateChanged(91);

		BumpVisual.init(this);
		Actor.bindContext(this);
		SlotTimer.setup(this);
		Effect.initPool();
		Monster.init(this);
		GameEngine.init(this);
	}

	public final void startThread() {
		// Only one loop thread is made; stopThread clears the field, so a later call can start a
		// new one.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public final void stopThread() {
		this.clearInput();
		// Ends the loop after the current pass; run then saves and ends the MIDlet.
		this.loopRunning = false;
		this.gameThread = null;
	}

	public final void markFrameTime() {
		this.frameTime = System.currentTimeMillis();
	}

	public final void requestPause() {
		this.pauseRequested = true;
	}

	public final void run() {
		// Each pass reads input, paces the frame, applies pending pause and resume requests, runs
		// the state's logic, and loops until loopRunning goes false.
		this.loopRunning = true;

		while (this.loopRunning) {
			this.readKeys();
			this.flushKeys();
			this.updateTiming();

			// A pause asked from another thread only takes effect in states below 80, which keeps
			// the pause screen and the loader from pausing themselves; the state left is kept in
			// nextState.
			if (pauseRequested) {
				pauseRequested = false;
				this.clearInput();

				if (running && state < 80) {
					nextState = state;
					this.releaseKeys();
					setState(80);
				}
			}

			// Resume from the pause screen: menu state 60 and scroll state 61 get their input mode
			// back, and a return to play adds 400 ms of freeze so the player can get ready.
			if (pendingTransition) {
				pendingTransition = false;
				if (nextState == 60) {
					inputMode = 1;
					setState(60);
				} else if (nextState == 61) {
					inputMode = 2;
					setState(61);
				} else {
					setState(nextState);
					if (state == 0) {
						pauseTimer = 400;
					}
				}
			}

			tick(elapsedMs);

			this.handleInput();

			this.update(state, elapsedMs);

			switch (state) {
			case 0:
				updateGame();
				break;

			case 1:
				// Waits until Actor reports the draw order ready, then shows the stage intro
				// message (27); confirming it moves to state 2.
				if (Actor.drawOrderReady) {
					showMessage(27);
					break;
				}
				Actor.tick();
				break;

			case 2:
				updateGame();
				// Ring spin at stage start: once recoilLeft drops to zero or below, its negative
				// overshoot is added back so the total turn is exact, e.g. 100 turns as 8 steps of
				// 14 (112) then back 12.
				if (recoilLeft <= 0) {
					ringAngle += recoilLeft;
					setState(0);
					spawnTimer = 5;
				}
				if (ringAngle >= 256) {
					ringAngle -= 256;
				}
				break;

			case 20:
				// Slide message 0 is the "next stage" message; its end goes to state 92, where
				// initLevel builds the stage that commitLevel advanced to.
				switch (slideTextId) {
				case 0:
					setState(92);
					break;
				}
				break;

			case 31: {
				int[] keys;
				// The confirm and delete soft keys are offered only once a name has been typed.
				if (nameInput.length > 0)
					keys = new int[] { 1, 4 };
				else
					keys = new int[0];
				setSoftKeys(keys);
				nameInput.tick(elapsedMs);
				break;
			}

			case 91:
				this.loadResources();
				break;

			case 92:
				this.initLevel();
				break;
			}
		}

		this.saveGame();
		if (!destroyed)
			midlet.notifyDestroyed();
	}

	/**
	 * Sets elapsedMs, pausing so frames last about 100 ms; with no previous frame the value is
	 * taken as 100.
	 */
	private void updateTiming() {
		long currentTimeMillis = System.currentTimeMillis();
		if (this.frameTime == 0L) {
			this.elapsedMs = 100;
		} else {
			// E.g. 30 ms since the last frame gives n = 70, a 60 ms sleep, and elapsedMs near 90
			// once measured again.
			this.elapsedMs = (int) (currentTimeMillis - this.frameTime);
		}

		int n = 100 - this.elapsedMs;

		// cap the frame rate at roughly ten frames a second
		if (this.state <= 80 && n > 10) {
			try {
				Thread.sleep(n - 10);
			} catch (Exception ex) {
			}

			currentTimeMillis = System.currentTimeMillis();
			if (this.frameTime > 0L) {
				this.elapsedMs = (int) (currentTimeMillis - this.frameTime);
			}
		}

		// Storing the time after any sleep makes the next frame's elapsed time start from here.
		this.frameTime = currentTimeMillis;
	}

	/**
	 * One play frame: counts down pauseTimer, eases paddle width, advances spin and cooldowns,
	 * ticks every helper, expires power-ups, drains pendingScore, runs the timer, shows rule
	 * hints, and handles stage exit, ball loss and respawn.
	 */
	private void updateGame() {

		if (pauseTimer > 0) {
			pauseTimer -= elapsedMs;
			return;
		}

		// The width moves one unit per frame, e.g. from 18 to 9 takes nine frames after a hit.
		int target = paddleHalfWidths[paddleSize];
		if (target > paddleHalfWidth) {
			paddleHalfWidth++;
		} else if (target < paddleHalfWidth) {
			paddleHalfWidth--;
		}

		if (recoilLeft > 0) {
			ringAngle += 14;

			recoilLeft -= 14;

			if (++tiltSmooth >= 4) {
				tiltSmooth = 4;
			}
		}
		if (hitCooldown > 0)
			hitCooldown--;

		// During the start spin (state 2) only width, spin and hit cooldown advance; the rest
		// waits until play begins.
		if (state == 2) {
			return;
		}

		{
			int i = 2;
			while (--i >= 0) {
				if (shotCooldown[i] > 0) {
					--shotCooldown[i];
				}
				if (targetFlash[i] >= 0)
					--targetFlash[i];
			}
		}
		{
			int i = 5;
			while (--i >= 0) {
				if (itemAnims[i] != null) {
					itemAnims[i].advance();
				}
			}
		}
		spriteAnim1.advance();
		spriteAnim2.advance();

		Effect.updateAll();
		SlotTimer.updateAll();

		Actor.tick();
		if (bossMode)
			GameEngine.update();
		Monster.updateAll();

		// Each power-up slot counts down here. Kinds 4 and 5 last until BumpVisual clears their
		// flag; other kinds lose one frame per pass only if their duration is positive.
		BumpVisual.updateAll();
		{
			int i = 7;
			while (--i >= 0) {
				int v = SlotTimer.durations[i];

				int c = itemCounts[i];
				if (c > 0) {
					if (i == 4) {
						if (!BumpVisual.splitPending)
							c = 0;
					} else if (i == 5) {
						if (!BumpVisual.flashPending)
							c = 0;
					} else if (v > 0) {
						--c;
					}
					// On expiry the slot is removed and its effect undone; a large paddle (size 3)
					// goes back to 2 but a smaller one is left alone.
					if (c <= 0) {
						this.removeSlot(i);
						switch (i) {
						case 2:
							BumpVisual.grabbed = false;
							break;
						case 3:
							if (paddleSize == 3)
								paddleSize = 2;
							break;
						case 6:
							BumpVisual.canTrack = false;
							break;
						}
					} else {
						// In the last 30 frames of a timed power-up its slot is marked to bounce.
						if (v > 1 && c <= 30)
							this.markSlotBounce(i);
					}
					itemCounts[i] = c;
				}
			}
		}
		// the pending score drains towards zero in steps that shrink with its size
		if (pendingScore != 0) {
			// Thresholds are checked from the highest down, e.g. 1200 loses 500 to 700, then 50 a
			// frame while at least 100; a negative value moves toward zero the same way.
			int i = comboThresholds.length;
			while (--i >= 0) {
				if (pendingScore >= comboThresholds[i]) {
					pendingScore -= comboPenalties[i];
					break;
				} else if (-pendingScore >= comboThresholds[i]) {
					pendingScore += comboPenalties[i];
					break;
				}
			}
		}
		// The timer ticks once every 10 frames. timeLeft is packed: when the low two digits pass
		// zero, 40 more is taken off and secondTicks resets to 59, so 400 goes to 399 then 359.
		if (timerRunning && --tickCounter <= 0) {

			if (--timeLeft < 0) {
				// Running out of time shows message 32, which onCommand treats like a loss and
				// sends to finishLevel.
				showMessage(32);
				timeLeft = 0;
			} else if (--secondTicks < 0) {
				timeLeft -= 100 - 60;
				secondTicks = 60 - 1;
			}
			tickCounter = 10;
		}
		// After clearHint, a lane or slot rule hint fills labelsB[63] whenever no other message is
		// up; dismissHint clears it only if it is still the shown message.
		if (!hintShown && messageText == null && !bossMode) {
			hintText = null;
			if (Actor.lockLane) {
				if (Actor.minLane < laneRuleIds.length)
					hintText = labelsB[laneRuleIds[Actor.minLane]];
			} else if (Actor.lockSlot && Actor.minSlot < slotRuleIds.length) {
				hintText = labelsB[slotRuleIds[Actor.minSlot]];
			}
			if (hintText != null) {
				hintText = replace(labelsB[63], "%rule%", hintText);

				showMessageEx(hintText, 2, 0, false);
			}
		}

		// A normal stage ends 20 frames after its last live block; a boss ends 1 frame after
		// GameEngine reports done, all removed and none active. Stopping the timer here keeps the
		// time from running out during the exit.
		if (exitCountdown == 0) {
			if (bossMode) {
				if (GameEngine.levelDone) {
					BumpVisual.resetPending = true;

					timerRunning = false;
					if (GameEngine.allRemoved && GameEngine.activeCount == 0) {
						exitCountdown = 1;
					}
				}
			} else if (Actor.liveCount == 0) {
				BumpVisual.resetPending = true;

				timerRunning = false;
				exitCountdown = 20;
			}
		}

		// Stage clear: commitLevel saves lives and score and moves stageIndex on before message 30
		// is shown.
		if (exitCountdown > 0 && --exitCountdown <= 0) {
			playCue(2, 1);
			commitLevel();
			showMessage(30);
		} else if (BumpVisual.ballCount == 0 && spawnTimer <= 0) {
			livesLeft--;
			spawnTimer = 10;
			{
				int i = 7;
				while (--i >= 0)
					itemCounts[i] = 0;
			}
			this.clearSlots();

			BumpVisual.resetFlags();
			paddleSize = 2;
		}

		if (spawnTimer > 0) {
			if (--spawnTimer <= 0) {
				// livesLeft goes below zero only when a ball is lost with none in reserve, so a
				// start with 3 lives allows four balls before game over.
				if (livesLeft < 0) {

					playCue(3, 1);
					showMessage(33);
					return;
				}
				BumpVisual ships = BumpVisual.obtain();
				ships.spawn();
				playCue(70, 1);
			}
		}
	}

	/**
	 * Sets the soft keys and texts for the new state, where keys slots of -1 mean no soft key,
	 * then calls refresh when the state is unchanged or enter when it is new.
	 */
	public final void onStateChanged(int newState) {

		int oldState = state;
		state = newState;
		int[] keys = { -1, -1 };
		int k = 0;

		// Bumps viewX by 2; drawFrame takes one off each frame until it reaches zero.
		viewX += 2;

		switch (state) {
		case 0:
			keys[0] = 3;
			break;
		case 20:
			if (slideTextId != 0)
				keys[0] = 0;
			break;
		case 30:
			topText = labels[9];
			keys[0] = 2;
			break;
		case 31:
			topText = labelsB[39];
			keys[0] = 1;
			break;
		case 50:
			musicStartTime = -1L;
			this.playCue(1, 0);
			if (bossTestMode) {
				topText = labels[20];
			} else {
				topText = labelsB[4];
			}
			bottomText = labelsB[planetNameIds[selectedSlot]];
			// A locked level shows the locked message and puts the back key in slot 0; an open one
			// adds confirm first, moving back to slot 1.
			if (levelUnlocked[selectedSlot]) {
				k++;
				keys[0] = 0;
			} else {
				showMessage(labelsB[38]);
			}
			keys[k] = 2;
			break;
		case 51:
			topText = labelsB[26];
			keys[0] = 1;
			keys[1] = 2;
			break;
		case 52:
			topText = labelsB[31];
			keys[0] = 1;
			break;

		// The menu case sets the opening message and keys, then falls through to the shared title
		// lookup used by states 62 and 63.
		case 60: {
			if (!inGame && menuId != 6) {
				musicStartTime = -1L;
				this.playCue(0, 0);
			}

			int id;
			if ((id = menuMessageIds[menuId]) >= 0)
				showMessage(this.labels[id]);
			keys[0] = 0;
			if (backAllowed) {
				keys[1] = 2;
			}
		}

		case 62:
		case 63: {
			int id;
			if ((id = menuTitleIds[menuId]) >= 0)
				topText = labels[id];
			break;
		}

		case 61:
			topText = labels[scrollTitleIds[scrollTextId]];
			keys[0] = 2;
			break;

		// State 72 adds a confirm key, then shares state 70's music restart.
		case 72:
			keys[0] = 1;

		case 70:
			musicStartTime = -1L;
			playCue(0, 0);
			break;
		}
		setSoftKeys(keys);
		// Reentering the same state only refreshes it.
		if (oldState == state) {
			refresh();
			return;
		}
		enter();
	}

	/**
	 * Loads one stage per call, and the loop calls it once a frame while in state 91. An exception
	 * skips the ++loadStep at the end, so the same stage runs again next frame; a stage number
	 * with no case just moves on.
	 */
	private void loadResources() {
		try {
			int id;
			switch (loadStep) {
			case 0:

				{
					try {
						// language.bin holds a count line, then that many names, then that many
						// codes, one per line; CR and LF runs before each entry are skipped.
						InputStream is = getClass().getResourceAsStream("language.bin");
						int c;
						StringBuffer sb = new StringBuffer(10);
						while ((c = is.read()) == 10 || c == 13);
						while (c != -1 && c != '\n' && c != '\r')
						{
							sb.append((char) c);
							c = is.read();
						}
						int count = Integer.parseInt(sb.toString());
						langNames = new String[count];
						langCodes = new String[count];
						for (id = 0; id < count; id++)
						{
							sb = new StringBuffer(10);
							while ((c = is.read()) == 10 || c == 13);
							while (c != -1 && c != '\n' && c != '\r')
							{
								sb.append((char) c);
								c = is.read();
							}
							String s = sb.toString();
							langNames[id] = s;
						}
						for (id = 0; id < count; id++)
						{
							sb = new StringBuffer(10);
							while ((c = is.read()) == 10 || c == 13);
							while (c != -1 && c != '\n' && c != '\r')
							{
								sb.append((char) c);
								c = is.read();
							}
							String s = sb.toString();
							langCodes[id] = s;
						}
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				try {
					// The JAD or manifest property default-lang, if present and numeric, picks a
					// language and suppresses the language menu.
					String tmp = midlet.getAppProperty("default-lang");
					if (tmp != null)
						langDefault = Integer.parseInt(tmp);

				} catch (Throwable th) {
				}

				textFont = new BitmapFont(defaultFontName);
				loadCoreAssets();

				this.setBackground(-1);

				// The language menu (10) is offered only when there is more than one language,
				// none is stored in the save and no default is set.
				if (langNames.length > 1 && !langChosen && langDefault == -1) {
					showMenu(10);
				}
				break;

			case 1:
				// Splash stage: returns without advancing loadStep until every splash image has
				// been shown, freeing the previous image before loading the next.
				loadIndex++;
				mapImage = null;

				releaseMemory();
				if (loadIndex >= imageDelay.length) {
					loadStep++;
					return;
				}
				mapImage = Image.createImage(imagePaths[loadIndex]);
				initMap(loadIndex,
						imageDelay[loadIndex]);
				return;

			case 2:
				loadTexts();
				// Menu 9 asks whether to play sound; its pick sets soundLevel and goes back to
				// state 91 to resume loading.
				showMenu(9);
				break;

			case 4:

				if (loadProgress < soundTypes.length) {

					// Sounds load one per call; the --loadStep cancels the ++ at the end so this
					// stage repeats until all are loaded.
					if (dataStream == null)
						openStream("/s.bin");
					loadSounds(soundTypes, loadProgress, 1);
					if (++loadProgress < soundTypes.length) {
						--loadStep;
						break;
					}
					endLoad();
				}
				break;

			case 5:
				loadUiAssets();

				break;

			case 6:
			{
				// res.bin must be read in this exact order: a skipped int, the table used by
				// fastSqrt, the two lane backdrop images, then every sprite sheet in sequence.
				openStream("/res.bin");
				this.dataStream.readInt();
				scaleTable = this.readIntArray();

				this.frameImagesA = new Image[1][1];
				this.frameImagesB = new Image[1][1];

				for (int j = 0; j < 1; ++j) {
					for (int q = 0; q < 1; ++q) {
						this.frameImagesA[0][0] = this.readImage();
						this.frameImagesB[0][0] = this.readImage();
					}
				}
				this.shapeA = loadSprite(8, 8);
				this.shapeA.centre();

				this.shapeB = loadSprite(8, 8);
				this.shapeB.centre();

				for (int q = 0; q < 5; ++q) {
					this.itemTiles[q] = loadSprite(spriteWidths[q], spriteHeights[q]);
					this.itemTiles[q].centre();

					this.itemAnims[q] = new FrameSequence();
					this.itemAnims[q].play(patternTables[q]);
				}

				this.spriteAnim1 = new FrameSequence();
				this.spriteAnim2 = new FrameSequence();

				BumpVisual.loadImages(this);
				Actor.loadSheets(this);

				GameEngine.tileRenderer = this.loadSprite(4, 4);
				GameEngine.cursorRenderer = this.loadSprite(4, 4);
				for (int i = 0; i < 7; i++) {
					Effect.sprites[i] = this.loadSprite(Effect.widths[i], Effect.heights[i]);
					Effect.sprites[i].centre();
				}
				SlotTimer.shadowSprite = this.loadSprite(19, 19);
				SlotTimer.shadowSprite.centre();
				SlotTimer.bodySprite = this.loadSprite(9, 9);
				SlotTimer.bodySprite.centre();

				SlotTimer.trailSprite = this.loadSprite(14, 14);
				SlotTimer.trailSprite.centre();

				for (int i = 0; i < 3; i++) {
					Monster.sprites[i] = this.loadSprite(Monster.tileWidths[i], Monster.tileHeights[i]);
					Monster.sprites[i].centre();
				}

				endLoad();
				break;
			}

			case 7:
				// Loading is finished: running tells later calls (such as a language change) to
				// reload texts in place rather than restart loading.
				this.running = true;
				this.showMenu(0);
				break;
			}
			++loadStep;
		} catch (Exception ex) {
		}
		// Runs after each stage except the splash stage, which returns early.
		releaseMemory();
	}

	/**
	 * Loads the menu, misc and end texts for the current language, then fills in the version and,
	 * when controls exist, the controls text.
	 */
	private void loadTexts() {
		// The old text arrays are dropped and memory released before loading so the old and new
		// sets are not held together.
		stageTexts = null;
		labelsB = null;
		labels = null;
		releaseMemory();
		try {
			// A configured default wins until the player has picked a language in the menu or
			// through a loaded save.
			if (langDefault != -1 && !langChosen)
				this.langIndex = langDefault;

			this.labels = loadFile("/" + langCodes[langIndex]
					+ "/menu.bin");

			this.labelsB = loadFile("/" + langCodes[langIndex]
					+ "/misc.bin");
			this.stageTexts = loadFile("/" + langCodes[langIndex]
					+ "/end.bin");

			this.titleFont = new BitmapFont("/font-selected_8x6.cf");
			this.bodyFont = new BitmapFont("/font-header_16x14.cf");

			this.textFont = new BitmapFont("/font-default_8x6.cf");
		} catch (IOException ex) {
		}

		if (appVersion == null) {
			appVersion = midlet.getAppProperty("MIDlet-Version");
		}
		labelsB[2] = replace(labelsB[2], "%version%", appVersion);
		String str = (hasControls ? labelsB[43] : "");

		labelsB[1] = replace(labelsB[1], "%ctrls%", str);
	}

	/**
	 * Builds the blocks for levelIndex and stageIndex. Stage 8 is the boss, loaded by GameEngine
	 * from the file chosen by GameEngine.order; other stages read one chunk of the level's file.
	 */
	private void loadLevel() throws IOException {

		Actor.resetAll();

		if (stageIndex == 8) {
			int boss = GameEngine.order[levelIndex];
			this.openStream("/boss" + boss + ".bin");
			GameEngine.loadLevel(this, boss);

			this.endLoad();

			return;
		}

		this.openStream("/lvs" + levelIndex + ".bin");

		// Stages are stored one after another, so stage n skips n chunks; level 0 skips one more
		// chunk at its start.
		this.skipChunks(stageIndex);

		if (levelIndex == 0)
			this.skipChunks(1);

		this.dataStream.readInt();

		this.readBytes(this.mapBytes);

		int minX = 1120, minY = 1120, maxX = -1120, maxY = -1120,
				curX_tile = 0, cur_slot = 0, curX, curY;

		// the map is a 14 column grid; track the bounds of all placed blocks
		for (int i = 0; i < 196; i++) {
			byte type;
			if ((type = this.mapBytes[i]) >= 0) {
				final Actor block = Actor.acquire();
				block.placeAt(curX_tile, cur_slot, type);
				curX = block.x - block.offsetX;
				curY = block.y - block.offsetY;

				if (curX < minX) {
					minX = curX;
				}
				if (curY < minY) {
					minY = curY;
				}
				if (curX + block.width >= maxX) {
					maxX = curX + block.width - 1;
				}

				if (curY + block.height >= maxY) {
					maxY = curY + block.height - 1;
				}
			}

			if (++curX_tile >= 14) {

				curX_tile = 0;
				++cur_slot;
			}
		}

		// Moves every block by minus the centre of the bounds so the layout is centred on the
		// origin, e.g. blocks from x 10 to 49 shift by -29.
		Actor.nudgeAll(-(maxX + minX >> 1), -(maxY + minY >> 1));

		this.endLoad();
	}

	/**
	 * Clears every level's cleared flag; keepAll2 opens every level, otherwise only levels whose
	 * unlock count is zero stay open.
	 */
	private void resetProgress(final boolean keepAll2) {
		int i = 6;
		while (--i >= 0) {
			levelCleared[i] = false;
			levelUnlocked[i] = keepAll2 || unlockCounts[i] == 0;
		}
	}

	/**
	 * go true restarts the current stage with fresh lives; false starts at stage 0, or at the boss
	 * stage 8 in boss test mode. Both begin with 3 lives and no score.
	 */
	private void startLevel(boolean go) {
		if (!go) {
			this.stageIndex = bossTestMode ? 8 : 0;
		}

		savedLives = 3;
		savedScore = 0;
		this.initLevel();
	}

	/**
	 * Resets all per-stage state from the saved lives and score, loads the map, and enters state
	 * 1. Helpers are reset before loadLevel fills Actor.
	 */
	private void initLevel() {

		this.bossMode = (this.stageIndex == 8);
		this.centerText = null;
		livesLeft = savedLives;
		score = savedScore;
		pendingScore = 0;
		if (bossMode) {
			timeLeft = bossTimeLimits[levelIndex];
		} else {
			timeLeft = stageTimeLimits[levelIndex];
		}
		// Seeds the low two digits of the packed time, e.g. 430 gives 30.
		secondTicks = (this.timeLeft % 100);
		tickCounter = 0;
		timerRunning = false;

		this.tilt = 0;
		this.paddleSize = 2;

		// Later stages spin the ring on from where it stopped; the spin is kept between 64 and 192
		// units, e.g. ringAngle 220 gives 36, raised to 164.
		if (this.stageIndex != 0 && !this.hasSave && !this.bossTestMode) {
			recoilLeft = 256 - ringAngle;
			if (recoilLeft < 64) {
				recoilLeft += 128;
			} else if (recoilLeft > 192) {
				recoilLeft -= 128;
			}
		} else {

			ringAngle = 0;
			recoilLeft = 0;

			paddleHalfWidth = paddleHalfWidths[paddleSize];
		}

		this.playerCount = 2;

		this.playerX[0] = 128;
		this.playerX[1] = 0;
		int i = 2;
		while (--i >= 0) {

			shotCooldown[i] = 0;
			targetFlash[i] = -1;
		}

		this.hitCooldown = 0;

		this.tiltSmooth = 0;

		this.spriteAnim1.play(pathA);
		this.spriteAnim2.play(pathB);

		BumpVisual.resetAll();

		BumpVisual.bossMode = bossMode;
		spawnTimer = 0;

		hintShown = true;
		SlotTimer.resetPool();
		{
			i = 7;
			while (--i >= 0)
				itemCounts[i] = 0;
		}
		Effect.reset();
		Monster.resetAll();
		this.clearSlots();
		this.setBackground(levelIndex);

		try {
			this.loadLevel();
		} catch (Exception ex) {
		}

		Actor.assignDrawOrder();

		// Levels 1, 3 and 5 each turn on one Actor rule; the lane and slot rules are the ones
		// updateGame turns into hints.
		switch (levelIndex) {
		case 1:
			Actor.lockLane = true;
			break;

		case 3:
			Actor.lockSlot = true;
			break;

		case 5:
			Actor.splitBlocks = true;

			break;
		}

		pauseTimer = 0;
		justStarted = true;
		exitCountdown = 0;
		lastLevel = false;
		allDone = false;
		this.setState(1);
		inGame = true;
		canResume = true;

		// The save has been used, so a later stage start spins the ring instead of resetting it.
		hasSave = false;
	}

	/**
	 * Marks this level cleared and opens any level whose unlock count is now reached. The loop
	 * runs downward, so newlyUnlocked ends at the lowest level opened.
	 */
	private void unlockLevels() {
		levelCleared[levelIndex] = true;
		newlyUnlocked = -1;
		int s = 0;

		int i = 6;
		while (--i >= 0)
			if (levelCleared[i]) {
				s++;
			}

		i = 6;
		while (--i >= 0) {

			if (!levelUnlocked[i] && s >= unlockCounts[i]) {
				newlyUnlocked = i;
				levelUnlocked[i] = true;
			}
		}

		lastLevel = (levelIndex == 5);
		allDone = true;
	}

	/**
	 * Called on stage clear: moves to the next stage and keeps lives and score as the restart
	 * point for it.
	 */
	private void commitLevel() {
		this.pendingScore = 0;
		this.stageIndex++;

		savedLives = livesLeft;
		savedScore = score;
	}

	/**
	 * Leaves play: a new record goes to name entry first; else the last level goes to the main
	 * menu, a finished level to level select, and a lost stage to the retry menu (6).
	 */
	private void finishLevel() {

		inGame = false;
		canResume = false;
		if (score > recordScores[levelIndex]) {
			nameInput.setText(lastRecordName);
			this.setState(31);
			return;
		}
		if (lastLevel) {
			stageIndex = 0;
			this.showMenu(0);
			return;
		}
		if (allDone) {
			stageIndex = 0;
			this.showSlotSelect(false, 1);
			return;
		}
		showMenu(6);
	}

	public final void showBonusScore(int hits) {
		this.addScore(5 * hits);

		String str = labelsB[60];
		str = replace(str, "%n%", hits);

		str = replace(str, "%s%", 5);

		showMessageEx(str, 1, 15, false);
	}

	/**
	 * Each bounce blocks the paddle's backdrop swap for 2 frames; with hits, 20 points per rally
	 * step are added, e.g. rally 3 gives 60 and a message.
	 */
	public final void rewardBounce(int paddle, int rally, int hits) {
		shotCooldown[paddle] = 2;

		this.playCue(40, 1);
		if (hits > 0) {
			this.addScore(20 * rally);
			if (rally > 1) {
				String str = labelsB[59];
				str = replace(str, "%n%", rally);

				str = replace(str, "%s%", 20);
				this.showMessageEx(str, 1, 15, false);
			}
		}
	}

	public final void addBonusScore(boolean bossBeaten) {
		int bonus;
		String str;
		if (bossBeaten) {
			bonus = levelBonusGoals[levelIndex];
			str = labelsB[62];
		} else {
			bonus = levelScoreGoals[levelIndex];
			str = labelsB[61];
		}
		this.addScore(bonus);
		if (str != null) {
			str = replace(str, "%pts%", bonus);
			showMessageEx(str, 1, 30, false);
		}
	}

	public final void clearHint() {
		if (hintShown) {

			if (justStarted) {
				this.showMessage(labelsB[50]);
			}
			hintShown = false;
		}
	}

	public final void onBallLost(int ballCount) {
		if (ballCount == 1) {
			this.playCue(80, 1);
			this.vibrate(200);
		}
	}

	/**
	 * In boss mode the shot is only passed to GameEngine; otherwise a ball starts at Actor.focus
	 * toward paddle 0's angle.
	 */
	public final void fireShot() {
		if (bossMode) {

			GameEngine.setRequested();
			return;
		}

		int ang = getAngle(0);
		Body p = Actor.focus;

		BumpVisual s = BumpVisual.obtain();
		s.setPosition(p.x, p.y);
		s.launchAt(ang, false);
	}

	/**
	 * Returns the paddle whose arc covers the vector's angle within its half-width plus margin,
	 * checking the highest index first, or -1 if none.
	 */
	public final int findTargetIndex(final int x, final int y, final int length, final int margin) {

		final int targetAngle = angleFromVector(x, y, length);
		int r = -1;
		final int angleDiffLimit = this.paddleHalfWidth + margin;

		int i = this.playerCount;
		while (--i >= 0) {
			int d = angleDiff(targetAngle, i);

			if (-d <= angleDiffLimit && d <= angleDiffLimit) {
				r = i;
				break;
			}
		}
		return r;
	}

	public final void onPlayerHit(int x, int y) {
		// The effect always plays; the shrink is skipped while hitCooldown runs. A large paddle
		// (3) drops to 1 in one hit, since it is first clamped to 2.
		Effect.spawn(6, x, y);
		if (this.hitCooldown > 0) {
			return;
		}

		if (paddleSize > 2)
			paddleSize = 2;
		if (paddleSize > 0)
			--paddleSize;

		this.hitCooldown = 5;
	}

	// signed difference between an angle and a player's angle, wrapped to -128..128
	public final int angleDiff(final int angle, final int slot) {
		// E.g. angle 250 against a paddle at 0 gives 250, wrapped to -6.
		int d = angle - (this.ringAngle + this.playerX[slot]);
		if (-d > 128) {
			d += 256;
		} else if (d > 128) {
			d -= 256;
		}
		return d;
	}

	public final int getAngle(final int slot) { return this.ringAngle + this.playerX[slot]; }

	/**
	 * Returns the paddle nearest angle 128, by absolute wrapped difference; ties keep the lower
	 * index.
	 */
	public final int findClosestSlot() {

		int max = -1;
		int maxDiff = 0;
		int i = 0;
		while (i < this.playerCount) {
			int d = this.ringAngle + this.playerX[i] - 128;
			if (-d > 128) {
				d += 256;
			} else if (d > 128) {
				d -= 256;
			}
			if (d < 0) {
				d = -d;
			}
			if (max < 0 || d < maxDiff) {
				max = i;
				maxDiff = d;
			}
			i++;
		}
		return max;
	}

	public static int otherPaddle(final int paddle) { return 1 - paddle; }

	/**
	 * Paddle position at radius 760 through the inherited scaleX and scaleY, with Y negated so
	 * that up is negative on screen.
	 */
	public final int getOffsetX(int i) {
		return this.scaleX(this.ringAngle + this.playerX[i], 760);
	}

	public final int getOffsetY(int i) {
		return -this.scaleY(this.ringAngle + this.playerX[i], 760);
	}

	/**
	 * Picks the paddle whose point at radius 760 is nearest, by approxDistance; ties keep the
	 * lower index.
	 */
	public final int findNearestIndex(final int posX, final int posY) {

		int nearest = -1;
		int maxDist = 0;

		int i = 0;
		while (i < this.playerCount) {
			int d = approxDistance(this.scaleX(this.ringAngle + this.playerX[i], 760) - posX, -this.scaleY(this.ringAngle + this.playerX[i], 760) - posY);
			if (nearest < 0 || d < maxDist) {

				nearest = i;
				maxDist = d;
			}
			i++;
		}
		return nearest;
	}

	/**
	 * Adding to both keeps the shown total (score minus pendingScore) still while updateGame
	 * drains the pending part.
	 */
	private void addScore(int points) {
		this.pendingScore += points;
		this.score += points;
	}

	/**
	 * Kind 0 gives 500 points and kind 1 a life up to 5; other kinds add their duration to
	 * itemCounts, so a repeat pickup stacks time and shakes its slot instead of adding another.
	 */
	public final void applyPowerUp(int kind, final int paddle) {
		this.playCue(90, 1);
		int restartAnim = -1;
		if (kind == 0) {
			this.addScore(500);
		} else if (kind == 1) {
			if (this.livesLeft < 5) {
				this.livesLeft++;
			}
		} else {
			final int duration = SlotTimer.durations[kind];
			if (itemCounts[kind] == 0) {
				this.addSlot(kind);
			} else {
				this.markSlotShake(kind);
			}
			switch (kind) {
			case 2:
				BumpVisual.grabbed = true;
				break;
			case 3:
				// Only the normal size grows; a paddle already shrunk by a hit stays small.
				if (this.paddleSize == 2) {

					this.paddleSize = 3;
				}
				break;
			case 4:
				BumpVisual.splitPending = true;
				break;
			case 5:
				BumpVisual.flashPending = true;
				restartAnim = 1;
				break;
			case 6:
				BumpVisual.canTrack = true;
				break;

			}

			this.itemCounts[kind] += duration;
		}
		int textId;
		if ((textId = powerUpTextIds[kind]) >= 0) {
			showMessageEx(labelsB[textId], 0, 20, false);
		}
		if (restartAnim >= 0)
			itemAnims[restartAnim].restart();
		// Makes the paddle's pickup flash run for five frames.
		this.targetFlash[paddle] = 5;
	}

	public final SlotTimer createItem() {
		// The kind is chosen by SlotTimer from the active counts and the bonus and live block
		// totals, then set on a pooled item.
		int kind = SlotTimer.pickIndex(this.itemCounts, Actor.bonusCount, Actor.liveCount);
		SlotTimer s;
		(s = SlotTimer.acquire()).init(kind);
		return s;
	}

	public final void playBreakCue(final boolean shake) {
		if (shake) {

			this.vibrate(500);
		}
		this.playCue(100, 1);
	}

	public final void playHitEffect(final boolean solid) {
		if (solid) {

			this.playCue(60, 1);
			return;
		}
		this.playCue(50, 1);
	}

	public final void dismissHint() {
		if (messageText == hintText) {
			messageText = null;
		}
	}

	/**
	 * Clears the 240 by 300 screen, draws the view for the current state, and lets the base class
	 * paint its layers; viewX and inputCooldown count down once per drawn frame.
	 */
	public final void drawFrame(final Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 240, 300);

		g.setClip(0, 0, 240, 300);

		switch (this.state) {
		case 0:
		case 2:
			this.paintGame(g);
			break;
		case 1:
		case 20:
		case 21:
			this.paintGame(g);
			this.drawTitle(g, this.state);
			break;

		case 30:
			this.drawList(g, recordNames, recordScores);
			break;
		case 31: {
			String str = labelsB[41];
			str = replace(str, "%s%", score);
			this.drawMessage(g, nameInput.getText(), labelsB[40], str, nameInput.cursor);
			break;
		}

		case 51:

			this.drawInfo(g, this.levelIndex, recordNames[this.levelIndex], recordScores[this.levelIndex]);
			break;

		case 52: {
			boolean bRecord = score > recordScores[levelIndex];
			this.drawPlanet(g, levelIndex, score, this.newlyUnlocked, bRecord);
			break;
		}

		case 80:
			this.drawBackground(g);
			this.textFont.drawString(g, labelsB[42], 120, 150, 3);
			break;

		case 91:
			if (labelsB != null) {
				this.drawBackground(g);
				this.textFont.drawString(g, labelsB[0], 120, 150, 3);
			}
			break;
		}

		paint(g, state);

		g.setClip(0, 0, 240, 300);

		if (viewX > 0) {
			--viewX;
		}

		if (inputCooldown > 0)
			--inputCooldown;
	}

	/**
	 * Draws backdrop, panel, blocks or boss, lanes with motion trail, then monsters, balls,
	 * effects and items, so later helpers appear on top.
	 */
	private void paintGame(final Graphics g) {

		this.drawBackground(g);

		if (this.bossMode)
			this.drawPanel(g, this.score - this.pendingScore, this.timeLeft, this.livesLeft,
					GameEngine.hitCount, GameEngine.hitsNeeded);

		else
			this.drawPanel(g, this.score - this.pendingScore, this.timeLeft, this.livesLeft, 0, 0);

		BumpVisual.drawOverlay(g);
		if (bossMode) {

			GameEngine.paint(g);
		} else {

			Actor.drawAll(g);
		}

		// while turning, draw the lanes several times as a motion trail
		int clipT = 0, clipSC = 1;
		// With tiltSmooth 3, lanes are drawn four times at ringAngle-6, -4, -2 and 0; only the
		// last pass, at the real angle, is drawn in full.
		if (this.tiltSmooth > 0) {
			clipT = 1;
			clipSC = 1 + this.tiltSmooth;
		} else if (this.tiltSmooth < 0) {
			clipT = -1;
			clipSC = 1 - this.tiltSmooth;
		}

		int clipSC0 = clipSC;
		int curX = this.ringAngle - (this.tiltSmooth << 1);
		while (--clipSC0 >= 0) {
			int i = this.playerCount;
			while (--i >= 0) {
				this.drawLane(g, i, curX + this.playerX[i], this.paddleHalfWidth, clipSC0 != 0);
			}
			curX += clipT << 1;
		}

		Monster.drawAll(g);

		BumpVisual.drawAll(g);

		Effect.drawAll(g);
		SlotTimer.renderAll(g);
	}

	/**
	 * Draws one paddle around centre (120, 150) at radius 97: p0 is its middle and p1 and p2 its
	 * two edges.
	 */
	private void drawLane(final Graphics g, int i, final int angle, final int halfWidth, final boolean isTrail) {
		final int angleMinus = angle - halfWidth;
		final int anglePlus = angle + halfWidth;
		int p0x = 120 + this.scaleX(angle, 97);
		int p0y = 150 - this.scaleY(angle, 97);
		int px1 = this.scaleX(angleMinus, 97);
		int py1 = -this.scaleY(angleMinus, 97);
		int px2 = this.scaleX(anglePlus, 97);
		int py2 = -this.scaleY(anglePlus, 97);

		int p1x = 120 + px1;
		int p1y = 150 + py1;

		int p2x = 120 + px2;
		int p2y = 150 + py2;

		// Absolute edge offsets decide, for each edge, whether it lies nearer the horizontal or
		// the vertical axis.
		int x0 = px1 < 0 ? -px1 : px1;
		int y0 = py1 < 0 ? -py1 : py1;
		int x1 = px2 < 0 ? -px2 : px2;
		int y1 = py2 < 0 ? -py2 : py2;

		int clipLeft = 18, clipTop = 48;

		int clipRight = 222, clipBottom = 252;

		// clip to the region between the lane's two edges
		if (x0 >= y0 && x1 >= y1) {
			if (p1x < 120) {
				clipRight = 120;
			} else {
				clipLeft = 120;
			}
		} else if (x0 <= y0 && x1 <= y1) {
			if (p1y < 150) {
				clipBottom = 150;
			} else {
				clipTop = 150;
			}
		}

		// Each edge then pulls in one side of the clip to its own coordinate, so the backdrop
		// shows only between the edges.
		if (x0 > y0) {
			if (p1y < p2y) {
				clipTop = p1y;
			} else {
				clipBottom = p1y;
			}
		} else if (p1x < p2x) {
			clipLeft = p1x;
		} else {
			clipRight = p1x;
		}

		if (x1 > y1) {
			if (p2y < p1y) {
				clipTop = p2y;
			} else {
				clipBottom = p2y;
			}
		} else if (p2x < p1x) {
			clipLeft = p2x;
		} else {
			clipRight = p2x;
		}

		if (BumpVisual.canTrack) {
			itemTiles[2].drawTile(g, p1x, p1y, itemAnims[2].value);
			itemTiles[2].drawTile(g, p2x, p2y, itemAnims[2].value);
		}

		g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);

		// Trail passes skip the backdrop; a recent bounce (shotCooldown) swaps to the B frames.
		final Image[] frame = isTrail ? null
				: this.shotCooldown[i] > 0 ? this.frameImagesB[this.spriteAnim1.value]
						: this.frameImagesA[this.spriteAnim1.value];
		if (frame != null) {
			int indexS = 1;
			while (--indexS >= 0) {

				Image prev = frame[indexS];
				int rpx = 18 + spriteOffsetX[indexS];
				int rpy = 48 + spriteOffsetY[indexS];

				if (rpx + prev.getWidth() > clipLeft && rpy + prev.getHeight() > clipTop
						&& rpx < clipRight && rpy < clipBottom) {
					g.drawImage(prev, rpx, rpy, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		int idxC = this.spriteAnim2.value;
		int idxC2 = this.spriteAnim2.value;
		if (isTrail) {
			idxC2 = idxC = 0;
		} else {

			// Tilting picks edge tile frames, e.g. tilt -4 sets the first edge to 2 and tilt 5 the
			// second to 3, each at least 1.
			if (this.tilt < 0) {
				idxC = -(this.tilt + 2);
				if (idxC < 1)
					idxC = 1;

			} else if (this.tilt > 0) {
				idxC2 = this.tilt - 2;
				if (idxC2 < 1)
					idxC2 = 1;
			}
		}
		TileSprite of = isTrail ? shapeB : shapeA;
		of.drawTile(g, p1x, p1y, idxC);

		of.drawTile(g, p2x, p2y, idxC2);

		if (isTrail) {
			return;
		}

		if (this.targetFlash[i] >= 0) {
			this.itemTiles[0].drawTile(g, p0x, p0y, this.targetFlash[i]);
		}

		if (BumpVisual.splitPending) {

			this.itemTiles[4].drawTile(g, p0x, p0y, this.itemAnims[4].value);
		}

		if (BumpVisual.flashPending) {

			this.itemTiles[1].drawTile(g, p0x, p0y, this.itemAnims[1].value);
		}

		if (BumpVisual.grabbed) {
			this.itemTiles[3].drawTile(g, p1x, p1y, this.itemAnims[3].value);
			this.itemTiles[3].drawTile(g, p2x, p2y, this.itemAnims[3].value);
		}
	}

	/**
	 * Shows the info text for the given index as scroll text; a negative index passes null text.
	 */
	private void setSelectedItem(final int index) {
		String str = null;
		if (index >= 0) {
			str = labelsB[infoTextIds[index]];
		}
		this.setItemText(index, str, this.textLayout, 200, 14);
		this.openScrollText();
	}

	/**
	 * Builds and slides in a menu. Menu 10 lists language names; others copy label references from
	 * menuLabelIds, skipping entries the current flags hide and swapping toggles to their off
	 * label.
	 */
	private void showMenu(final int id) {
		if (id == 10) {

			this.menuItems = langNames;

			itemAdjustable = new boolean[this.menuItems.length];
		} else {
			int[] opt = menuLabelIds[id];
			int selIdx = 0;
			int[] sels = new int[opt.length];

			for (int i = 0; i < opt.length; i++) {
				int sel = opt[i];

				switch (sel) {
				case 2:
					if (!this.hasSave) {
						continue;
					}
					break;
				case 3:
					if (id == 0 && !this.canResume) {
						continue;
					}
					break;
				case 7:
					if (!this.debugMenuEnabled) {
						continue;
					}
					break;
				case 13:
					if (this.soundLevel <= 0 && id == 3) {
						sel = 14;
					}
					break;
				case 15:
					if (!this.vibrationOn) {
						sel = 16;
					}
					break;
				case 28:
					if (!this.hasControls) {
						continue;
					}
					if (!rumbleOn) {
						sel = 29;
					}
					break;
				}
				sels[selIdx++] = sel;
			}
			this.menuItems = new String[selIdx];

			itemAdjustable = new boolean[selIdx];

			for (int i = 0; i < selIdx; i++) {
				int itemId;
				if ((itemId = sels[i]) == 17)
					this.menuItems[i] = replace(labels[itemId], "%n%", soundTestCue);
				else {
					this.menuItems[i] = labels[itemId];
				}
				// Menu 3 entries and the sound test entry react to left and right.
				itemAdjustable[i] = (id == 3 || itemId == 17);
			}
		}
		this.backAllowed = menuHasBack[id];
		this.setMenu(id, this.menuItems);
		// Menus 5 and 7 open with the second entry selected.
		if (id == 5 || id == 7) {
			this.menuIndex = 1;
		}

		this.slideInMenu();
	}

	/**
	 * Shows a centred slide message; slideTextId records which, so the loop and onCommand know
	 * what to do when it ends.
	 */
	private void showMessage(int textId) {
		this.centerText = this.labelsB[textId];
		this.slideTextId = textId;
		switch (textId) {
		case 27:
			if (bossMode) {
				if (levelIndex == 5) {
					this.centerText = labelsB[29];
					break;
				}
				this.centerText = labelsB[28];
				break;
			}
			// The stage intro names level and stage counting from 1.
			this.centerText = replace(this.centerText, new String[] { "%w%", "%s%" }, new int[] { levelIndex + 1, stageIndex + 1 });
			break;
		}

		this.startSlide();
	}

	/**
	 * Carries out menu input: 0 and 1 only debounce, 2 and 3 step the sound test or act as select,
	 * 4 selects, 5 goes back, 8 closes scroll text, 9 toggles the debug menu.
	 */
	public final void handleCommand(final int command, int arg) {
		int o = -1;
		switch (command) {
		case 0:
		case 1:
			this.inputCooldown = 2;
			break;
		case 2:
		case 3:

			if (this.menuId == 4 && arg == 0) {
				if (command == 2) {
					if (--this.soundTestCue < 0) {
						this.soundTestCue = 0;
					} else
						this.menuItems[0] = replace(labels[17], "%n%", soundTestCue);
				} else {

					if (++this.soundTestCue >= soundTypes.length) {
						this.soundTestCue = soundTypes.length - 1;
					} else
						this.menuItems[0] = replace(labels[17], "%n%", soundTestCue);
				}
			} else {

				this.handleCommand(4, 0);
			}
			this.inputCooldown = 2;
			break;
		case 4:
			this.releaseKeys();
			// most menus are keyed by the label id of the chosen entry
			if (menuId != 4 && menuId != 10) {
				String str = menuItems[menuIndex];
				arg = this.labels.length;
				while (--arg >= 0 && str != labels[arg]);
			}
			switch (this.menuId) {
			case 0:
				switch (arg) {
				case 2:
					if (this.hasControls) {
						this.showMenu(8);
					} else {
						this.clearInput();
						this.initLevel();
					}
					break;

				case 3:

					this.inGame = true;
					this.pauseTimer = 400;

					this.clearInput();
					this.setState(0);
					break;
				case 4:
					this.bossTestMode = false;
					// With neither a save nor a run to resume, a new game starts at once;
					// otherwise menu 5 asks first.
					if (!this.hasSave && !this.canResume) {
						if (hasControls)
							showMenu(8);
						else
							this.showSlotSelect(false, 0);
					} else {
						this.showMenu(5);
					}
					break;
				case 5:
					this.setSelectedItem(0);
					break;
				case 6:
					this.showMenu(2);
					break;
				case 7:
					this.showMenu(4);
					break;
				case 8:
					this.showMenu(7);
					break;
				}
				break;
			case 1:
				switch (arg) {
				case 3:
					this.pauseTimer = 400;
					this.setState(0);
					break;
				case 5:
					this.setSelectedItem(0);
					break;

				case 10:
					this.showMenu(3);
					break;
				case 23:
					this.inGame = false;
					this.showMenu(0);
					break;
				}
				break;
			case 2:
				switch (arg) {

				case 9:
					this.setState(30);
					break;
				case 10:
					this.showMenu(3);
					break;

				case 11:
					this.setSelectedItem(1);
					break;
				case 12:
					this.setSelectedItem(2);
					break;
				}
				break;
			case 3:
				switch (arg) {

				// Each toggle sets o to the opposite label, which is written over the chosen entry
				// after the switch.
				case 13:
					o = 14;

					this.soundLevel = 0;
					this.clearInput();
					if (!this.inGame) {
						this.stopMusic();
					}
					break;
				case 14:
					o = 13;
					this.soundLevel = 30;
					if (this.inGame) {
						this.playCue(110, 1);
					} else {
						this.resumeMusic();
					}
					break;
				case 15:
					o = 16;
					this.vibrationOn = false;
					break;
				case 16:
					o = 15;
					this.vibrationOn = true;
					this.vibrate(100);
					break;
				case 28:
					o = 29;
					rumbleOn = false;
					break;
				case 29:
					o = 28;
					rumbleOn = true;
					break;
				case 34:
					this.showMenu(10);
					break;
				}
				break;
			case 4:

				switch (arg) {
				case 0:

					this.playCue(this.soundTestCue, 1);
					this.inputMode = 1;
					break;

				case 1:

					this.resetProgress(true);
					this.showMenu(0);
					break;
				case 2:

					this.skipPending = true;
					this.showMenu(0);
					break;
				case 3:

					this.canResume = false;
					this.hasSave = false;
					this.bossTestMode = true;

					this.showSlotSelect(true, 0);
					break;
				case 4:
					lastLevel = true;

					this.startEnding();
					break;
				}
				break;
			case 5:
				switch (arg) {
				case 0:

					this.bossTestMode = false;
					this.canResume = false;
					this.hasSave = false;
					if (this.hasControls) {
						this.showMenu(8);
					} else {
						this.showSlotSelect(false, 0);
					}

					break;

				case 1:
					this.showMenu(0);
					break;
				}
				break;

			case 6:
				switch (arg) {
				case 0:

					this.startLevel(true);
					break;
				case 1:
					this.stageIndex = 0;
					this.showMenu(0);
					break;
				}
				break;
			case 7:
				switch (arg) {
				case 0:
					stopThread();
					break;

				case 1:
					this.showMenu(0);
					break;
				}
				break;
			case 8:
				switch (arg) {
				case 0:
					rumbleOn = true;
					break;
				case 1:
					rumbleOn = false;
					break;
				}
				if (this.hasSave) {
					this.clearInput();
					this.initLevel();
				} else {
					this.showSlotSelect(false, 0);
				}
				break;
			case 9:
				switch (arg) {
				case 13:
					this.soundLevel = 30;
					break;
				case 14:
					this.soundLevel = 0;
					break;
				}
				this.setState(91);
				break;
			case 10:
				// The language pick reloads texts in place once loading is done; before that it
				// restarts the loader.
				if (this.langPrefixes != null && this.langPrefixes.length < arg)
					this.langPrefix = langPrefixes[arg];
				this.langIndex = arg;

				if (this.running) {
					langChosen = true;
					this.loadTexts();
					this.showMenu(2);
				} else
					this.setState(91);

				break;
			}
			break;
		case 5:
			// Back is ignored in menus whose menuHasBack entry is false.
			if (!this.backAllowed)
				return;
			switch (this.menuId) {
			case 2:
			case 4:

				this.showMenu(0);

				break;
			case 3:
				if (this.inGame) {
					this.showMenu(1);
				} else
					this.showMenu(2);
				break;
			}
			break;

		case 6:
		case 7:
			this.inputCooldown = 2;
			break;

		case 8:
			this.releaseKeys();
			switch (this.scrollTextId) {
			case 0:
				if (this.inGame) this.showMenu(1);
				else this.showMenu(0);
				break;
			case 1: this.showMenu(2); break;
			case 2: this.showMenu(2); break;
			}
			break;

		case 9:
			this.debugMenuEnabled = !this.debugMenuEnabled;
			this.showMenu(0);
			break;
		}
		if (o >= 0) {

			this.menuItems[this.menuIndex] = this.labels[o];
			this.inputMode = 1;
		}
	}

	/**
	 * In play, held keys turn the ring; in level select they slide between slots. Queued key
	 * presses are then handled for the current state.
	 */
	private void handleInput() {
		if (this.state == 0) {
			int dir = 0;

			if ((keyState & KEY_LEFT) > 0) {
				dir = 1;
			} else if ((keyState & KEY_RIGHT) > 0) {
				dir = -1;
			}
			if (dir > 0) {

				// Reversing direction restarts at speed 1; holding steps tilt up to 5, e.g. three
				// frames turn 1+3+5 = 9 units.
				if (this.tilt <= 0) {
					this.tilt = 1;
					this.tiltSmooth = 1;
				} else {

					if (++this.tilt >= tiltSteps.length) {
						this.tilt = tiltSteps.length - 1;
					}
					if (++this.tiltSmooth >= 4) {
						this.tiltSmooth = 4;
					}
				}
			} else if (dir < 0) {

				if (this.tilt >= 0) {
					this.tilt = -1;
					this.tiltSmooth = -1;
				} else {

					if (--this.tilt <= -tiltSteps.length) {
						this.tilt = 1 - tiltSteps.length;
					}
					if (--this.tiltSmooth <= -4) {
						this.tiltSmooth = -4;
					}
				}
			} else {

				// With no key, turning stops at once while the trail fades one step a frame.
				this.tilt = 0;
				if (this.tiltSmooth > 0) {
					--this.tiltSmooth;
				} else if (this.tiltSmooth < 0) {
					++this.tiltSmooth;
				}
			}
			if (this.tilt > 0) {
				this.ringAngle += tiltSteps[this.tilt];
			} else if (this.tilt < 0) {
				this.ringAngle -= tiltSteps[-this.tilt];
			}
			if (this.ringAngle < 0) {
				this.ringAngle += 256;
			} else if (this.ringAngle >= 256) {
				this.ringAngle -= 256;
			}
		} else if (this.state == 50) {

			if ((keyState & KEY_LEFT) > 0) {
				this.slideSlot(-1);
			} else if ((keyState & KEY_RIGHT) > 0) {
				this.slideSlot(1);
			}
		}
		int key;
		while ((key = this.pollKey()) != 0) {

			switch (this.state) {

			case 0:
				if (key == KEY_FIRE) {

					// The first fire also starts the stage timer and clears the intro message.
					BumpVisual.launchAll();
					if (this.justStarted) {
						this.timerRunning = true;
						this.clearMessage();
						this.justStarted = false;
					}
				}
				// With debug skipping on, key 1 clears a normal stage at once or recounts a boss.
				if (key == 1 && this.skipPending) {
					if (this.bossMode) {
						GameEngine.recount();
						continue;
					}

					this.commitLevel();
					this.showMessage(30);
				}
				break;

			case 20:
				if (key == KEY_FIRE)
					this.onCommand(0);
				break;

			case 31:

				this.nameInput.pressKey(key);

				break;
			case 80:

				if (key != 0) {
					this.pendingTransition = true;
				}
				break;
			}
		}
	}

	/**
	 * Soft-key actions: 0 confirms, 1 goes on, 2 goes back, 3 opens the pause menu, 4 deletes a
	 * letter in name entry.
	 */
	public final void onCommand(final int command) {
		switch (command) {
		case 0:
			if (this.state == 50) {
				this.levelIndex = this.selectedSlot;
				this.setBackground(this.levelIndex);
				this.setState(51);
				return;
			}
			if (this.state == 20) {
				switch (this.slideTextId) {
				case 27:
					setState(2);
					return;
				case 30:
					this.clearInput();
					if (this.bossTestMode) {
						break;
					}
					// After stage 8, the boss, stageIndex is 9: the level is complete and results
					// follow; earlier stages show message 0, which leads to the next stage.
					if (this.stageIndex >= 9) {
						this.unlockLevels();
						this.setState(52);
						return;
					}
					this.showMessage(0);
					return;
				case 32:
				case 33:
					break;
				default:
					return;
				}
				this.finishLevel();
				return;
			}
			break;

		case 1:
			if (this.state == 51) {
				this.clearInput();
				this.startLevel(false);
				return;
			}
			if (this.state == 52) {
				if (this.lastLevel) {
					this.startEnding();
					return;
				}
				this.finishLevel();
				return;
			}
			if (this.state == 31) {

				this.lastRecordName = nameInput.getText();

				// With the record stored, finishLevel's score check no longer sends back to name
				// entry.
				recordScores[levelIndex] = score;
				recordNames[levelIndex] = lastRecordName;
				this.score = 0;

				this.finishLevel();
				return;
			}
			if (this.state == 72) {
				this.finishLevel();
				return;
			}
			break;
		case 2:
			if (this.state == 50) {
				this.clearInput();
				this.showMenu(0);
				return;
			}
			if (this.state == 51) {
				this.showSlotSelect(false, 0);
				return;
			}
			if (this.state == 30) {
				this.showMenu(2);
				return;
			}
			break;
		case 3:
			this.showMenu(1);
			return;

		case 4:
			this.nameInput.backspace();
			break;
		}
	}

	/**
	 * Reads record 0 in the same order saveGame writes it. Any read error leaves the values read
	 * so far and returns false; success also marks the language as chosen.
	 */
	private boolean loadSave() {
		boolean lvl = false;
		byte[] data;
		if ((data = readRecord(0)) == null)
			return false;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		try {

			levelIndex = dis.readInt();
			this.stageIndex = dis.readInt();
			savedLives = dis.readInt();
			savedScore = dis.readInt();
			hasSave = this.stageIndex > 0;
			for (int i = 0; i < 6; i++) {
				levelUnlocked[i] = dis.readBoolean();
				levelCleared[i] = dis.readBoolean();
				recordScores[i] = dis.readInt();
				recordNames[i] = dis.readUTF();
			}
			lastRecordName = dis.readUTF();
			this.soundLevel = dis.readInt();
			this.vibrationOn = dis.readBoolean();
			langIndex = dis.readInt();
			langChosen = true;
			lvl = true;
		} catch (Exception e) {
		}
		return lvl;
	}

	/**
	 * Writes progress, records and settings to record 0. The field order must match loadSave
	 * exactly; fields added here must be added there in the same place.
	 */
	private boolean saveGame() {
		if (freshStart)
			return false;
		byte[] data = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeInt(this.levelIndex);
			dos.writeInt(this.stageIndex);
			dos.writeInt(this.savedLives);
			dos.writeInt(this.savedScore);
			for (int i = 0; i < 6; i++) {
				dos.writeBoolean(this.levelUnlocked[i]);
				dos.writeBoolean(this.levelCleared[i]);
				dos.writeInt(this.recordScores[i]);
				dos.writeUTF(this.recordNames[i]);
			}
			dos.writeUTF(this.lastRecordName);
			dos.writeInt(this.soundLevel);
			dos.writeBoolean(this.vibrationOn);
			dos.writeInt(this.langIndex);
			data = baos.toByteArray();
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return writeRecord(0, data);
	}

	// integer square root through a lookup table, scaled by the input's magnitude
	public static int fastSqrt(final int x) {
		int r;
		if (x >= 65536) {
			if (x >= 16777216) {
				if (x >= 268435456) {
					if (x >= 1073741824) {
						r = GameScreen.scaleTable[x >> 24] << 4;
					} else {
						r = GameScreen.scaleTable[x >> 22] << 3;
					}
				} else if (x >= 67108864) {
					r = GameScreen.scaleTable[x >> 20] << 2;
				} else {
					r = GameScreen.scaleTable[x >> 18] << 1;
				}
			} else if (x >= 1048576) {
				if (x >= 4194304) {
					r = GameScreen.scaleTable[x >> 16];
				} else {
					r = GameScreen.scaleTable[x >> 14] >> 1;
				}
			} else if (x >= 262144) {
				r = GameScreen.scaleTable[x >> 12] >> 2;
			} else {
				r = GameScreen.scaleTable[x >> 10] >> 3;
			}
		} else if (x >= 256) {
			if (x >= 4096) {
				if (x >= 16384) {
					r = GameScreen.scaleTable[x >> 8] >> 4;
				} else {
					r = GameScreen.scaleTable[x >> 6] >> 5;
				}
			} else if (x >= 1024) {
				r = GameScreen.scaleTable[x >> 4] >> 6;
			} else {
				r = GameScreen.scaleTable[x >> 2] >> 7;
			}
		} else if (x >= 0) {
			r = GameScreen.scaleTable[x] >> 8;
		} else {
			r = -1;
		}
		return r;
	}

	// approximate distance: longer side plus 5/16 of the shorter one
	public static int approxDistance(int i, int b) {
		if (i < 0)
			i = -i;
		if (b < 0)
			b = -b;
		if (b < i) {
			int w = i;
			i = b;
			b = w;
		}
		return (b + (5 * i >> 4));
	}

	public static int approxLength(final int a, final int b) {
		return fastSqrt((a * a) + (b * b));
	}

	/**
	 * A language prefix is joined to the first path part, e.g. prefix p turns /xx/menu.bin into
	 * /p_xx/menu.bin.
	 */
	public final String[] loadFile(String s) throws IOException {
		if (langPrefix != null) {
			s = "/" + langPrefix + "_" + s.substring(1);
		}
		return super.loadFile(s);
	}

	public final int getIconSize() {
		return 19;
	}

	/**
	 * Draws the 19 pixel shadow centred on x and, 5 pixels down, a 9 pixel body frame picked by
	 * moving the sheet up 9 pixels per frame; 20 is TOP|LEFT, and the caller's clip is restored
	 * after each part.
	 */
	public final void drawPowerUpIcon(Graphics g, int frame, int x, int y) {

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int left = x - 9;
		g.clipRect(left, y, 19, 19);
		g.drawImage(SlotTimer.shadowSprite.image, left, y, 20);

		g.setClip(clipX, clipY, clipWidth, clipHeight);
		int bodyX = x - 4;
		int bodyY = y + 9 - 4;
		g.clipRect(bodyX, bodyY, 9, 9);
		g.drawImage(SlotTimer.bodySprite.image, bodyX, bodyY - 9 * frame, 20);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
