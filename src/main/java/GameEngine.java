/*
 * Runs the scripted stages: each level loads up to eight 28×28 tile sheets, and a per-level phase
 * script moves up to four tracks, each one sheet placed by a tween. A ball is tested against
 * per-sheet collision overlays. A collision sets highlightTimer, and two updates later registerHit
 * counts the hit if targetType equals targetGroup, throws debris and advances the wave once enough
 * hits land. After the last wave, recount tallies the cells still shown and update strips them in
 * timed rounds until allRemoved. All state is static: call init once, loadLevel per level, then
 * update and paint each frame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** Level scripting, tile grids and debris particles for the scripted stages. */
public final class GameEngine {
  public static final int[] order = {0, 3, 4, 1, 2, 5, 6};
  /**
   * Hits needed per wave, indexed [level][wave]; a row's length is that level's wave count, and
   * loadLevel sums the row into hitsNeeded.
   */
  private static final int[][] waveHits = {
      {3, 3, 2, 2, 2, 1, 1, 2},
      {2, 1, 2, 1, 2, 1, 1, 1, 1},
      {2, 1, 2, 1, 2, 1},
      {2, 2, 2, 1, 8},
      {3, 3, 3},
      {1, 1, 1, 1, 1, 2, 2, 2, 2, 8},
      {1},
  };
  /**
   * finalWave turns true once wave reaches this value; a 0 makes it true as soon as the first wave
   * ends.
   */
  private static final int[] levelTargets = {2, 4, 3, 0, 0, 0, 0};
  /**
   * Sheets loadLevel reads per level; baseGrid has room for eight.
   */
  private static final int[] sheetCounts = {2, 2, 4, 6, 6, 3, 1};
  private static final byte[] overlayCounts = {1, 1, 3, 2, 2, 1, 0};
  /**
   * Sheets per level that come with a loaded wave-tag grid; later sheets get an all -1 grid, and
   * registerHit skips them.
   */
  private static final byte[] lockCounts = {2, 2, 2, 6, 1, 3, 0};
  /**
   * Overlay grid used by each sheet, indexed [level][sheet]; -1 means that sheet can never be hit
   * and shows no cursor.
   */
  private static final byte[][] overlayIndex = {
      {0, 0},
      {0, 0},
      {0, 0, 1, 2},
      {0, 0, 0, 0, 1, 1},
      {0, 0, -1, -1, 1, 1},
      {0, 0, 0},
      {-1},
  };
  /**
   * Offset given to track 0 by loadLevel through startTrack.
   */
  private static final int[] levelStartDelay = {0, 0, 0, 0, 5, 0, 0};
  private static final byte[] zeroFrame = {0};
  private static final byte[] frameSeq = {0, 1};
  /**
   * Frame list that idleAnim loops; its value picks the cursor tile drawn on hittable cells.
   */
  private static final byte[] gridOffsets = {
      -1, -1, -1, -1, 0, 0, 1, 2, 3, 3, 4, 4, 3, 3, 2, 1, 0, 0
  };
  /**
   * Tile remap used by paintTrack while finalWave is set; a null row leaves tiles unchanged.
   */
  private static final int[][] levelPalettes = {
      {0, 0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 3},
      {3, 1, 2, 2, 4, 5, 6, 7, 0, 9, 10, 11, 12},
      {5, 1, 1, 2, 4, 7, 6, 0, 8, 6, 10, 11, 12},
      null, null, null, null,
  };
  private static final int[] colorTable = {
      -5437177, -2335654, -2256293, -2241699,
      -14183893, -9052581, -14695700, -10845472,
      -4891939, -2204788, -7171182, -5723223,
      -2894893, -12961222,
  };
  /**
   * Updates between rounds of leftover removal, indexed by round number and held at the last entry
   * after that.
   */
  public static final int[] waveDurations = {5, 4, 3, 2, 2, 2, 1};
  /**
   * Level 3 x targets, one for each of phases 1 to 8.
   */
  private static final int[] swayX = {125, 250, 125, 0, -125, -250, -125, 0};
  /**
   * Level 3 arc height and move duration, both indexed by wave.
   */
  private static final int[] dropY = {-150, -200, -275, -350};
  private static final int[] speedSteps = {10, 12, 14, 16};
  /**
   * Level 3 phase 9 jump targets, paired with spawnY by index.
   */
  private static final int[] spawnX = {-250, -160, -160, 250, 160, 160};
  private static final int[] spawnY = {0, -160, 160, 0, -160, 160};
  /**
   * Level 4 lane count, lane x and lane speed, all indexed by wave.
   */
  private static final int[] columnCount = {3, 2, 1};
  private static final int[] laneX = {43, 128, 213};
  private static final int[] laneSpeed = {8, 10, 12};
  /**
   * Level 5 move radius, pace and post-move cooldown, indexed by stage (frames[0].offset).
   */
  private static final int[] targetDist = {300, 350, 400};
  private static final int[] delayFrames = {35, 45, 55};
  private static final int[] shotDelay = {30, 25, 20};
  /**
   * Level 5 bonus spawns: position and an Actor direction index for each of six monsters.
   */
  private static final int[] bonusX = {-112, 80, -64, 32, -64, 32};
  private static final int[] bonusY = {-64, -64, -112, -112, -16, -16};
  private static final int[] bonusDir = {3, 2, 0, 0, 1, 1};
  private static final byte[] bonusPath = {
      8, 0, 8, -8, 8, 0, 0, -16, 8, 0, 16, -8, 0
  };
  private static GameScreen canvas;
  private static int level;
  private static int phase;
  private static int pauseTimer;
  private static int cooldown;
  private static int counter;
  /**
   * Tile kind per cell, 784 = 28×28 row-major; a negative value is an empty cell.
   */
  private static byte[][] baseGrid = new byte[8][784];
  /**
   * Each cell holds the target type that collides there, compared against targetType.
   */
  private static byte[][] overlayGrids = new byte[8][784];
  /**
   * Wave tag per cell: a cell tagged s is drawn while wave <= s, and a negative tag means it stays
   * until leftover removal, which tags it waveCount - 1 so it hides once wave equals waveCount.
   */
  private static byte[][] stateGrid = new byte[8][784];
  /**
   * Track t is active[t], with frames[t] choosing its sheet through current() and movers[t]
   * holding its position and per-update delta.
   */
  private static boolean[] active = new boolean[4];
  private static FrameSequence[] frames = new FrameSequence[4];
  private static Tween[] movers = new Tween[4];
  /** Number of accepted hits in the current level. */
  public static int hitCount;
  /** Sum of the hits needed over all waves of the current level. */
  public static int hitsNeeded;
  /** True when all waves of the current level are done. */
  public static boolean levelDone;
  /** True once no cells remain to be removed. */
  public static boolean allRemoved;
  /**
   * Accepted hits in the current wave; reset when the wave advances.
   */
  private static int shotTick;
  private static int wave;
  private static int waveCount;
  /**
   * Set by every registerHit, counted or not; the level scripts consume and clear it.
   */
  private static boolean triggered;
  private static boolean waveJustEnded;
  private static boolean moving;
  private static boolean finalWave;
  /**
   * Overlay value that currently collides, -1 for none; a hit only counts when it equals
   * targetGroup.
   */
  private static int targetType;
  private static int targetGroup;
  private static int moveSpeed;
  private static int sweepX;
  private static int sweepStep;
  /**
   * Raised by setRequested and consumed by level 1 phase 4.
   */
  private static boolean requested;
  private static Monster effect;
  /**
   * flashTimer counts down to -1; while it is k >= 0, bit k of flashMask decides whether tracks
   * are drawn.
   */
  private static int flashTimer;
  private static int flashMask;
  /**
   * Enables the shadow pass in paintTrack; only level 5 sets it.
   */
  private static boolean showAll;
  /**
   * particles[0..activeCount) are live; the rest are a reusable pool.
   */
  public static int activeCount;
  private static Body[] particles = new Body[64];
  private static int waveIndex;
  /**
   * Leftover cells owned by each track; recount makes their sum equal remaining, which placeRandom
   * relies on to pick a track.
   */
  private static int[] countPerTrack = new int[4];
  private static int remaining;
  /**
   * sectionIndex, sectionLimit and sectionCountdown schedule the large removal bursts in update.
   */
  private static int sectionIndex;
  private static int sectionLimit;
  private static int sectionCountdown;
  /**
   * Set to 2 by a collision; while positive the tracks are drawn as solid white, and reaching zero
   * calls registerHit.
   */
  private static int highlightTimer;
  private static int waveTimer;
  public static TileSprite tileRenderer;
  public static TileSprite cursorRenderer;
  private static FrameSequence idleAnim = new FrameSequence();
  /**
   * Must run before loadLevel or update: builds the four frame sequences, the tweens bound to the
   * canvas, and the fixed pool of 64 particle bodies that is reused for the rest of the run.
   */
  public static void init(GameScreen canvas) {
    GameEngine.canvas = canvas;
    int t = 4;
    while (--t >= 0) {
      frames[t] = new FrameSequence();
      movers[t] = new Tween(canvas);
    }
    int p = 64;
    while (--p >= 0) {
      particles[p] = new Body();
    }
  }

  /**
   * Activates a track with a fresh frame sequence, stores delay in the sequence's offset field,
   * and resets its tween.
   */
  private static void startTrack(int track, byte[] frames, int firstFrame, int delay) {
    active[track] = true;
    GameEngine.frames[track].play(frames, firstFrame);
    GameEngine.frames[track].offset = delay;
    movers[track].reset();
  }

  /**
   * Per-frame step in this order: particles, flash, animations, delayed hit registration, the
   * level script, then leftover removal, which only runs after recount has set waveTimer.
   */
  public static void update() {
    int i = activeCount;
    while (--i >= 0) {
      Body particle = particles[i];
      // A dead particle is swapped with the last live one; walking downward means the body moved
      // into slot i was already stepped this frame.
      if (--particle.life <= 0) {
        particles[i] = particles[--activeCount];
        particles[activeCount] = particle;
      } else {
        // Gravity of 16 per frame on the y velocity.
        particle.accelerate(0, 16);
        particle.move();
        particle.updateScreen();
      }
    }
    if (flashTimer >= 0) {
      flashTimer--;
    }
    if (!levelDone) {
      int t = 4;
      while (--t >= 0) {
        if (active[t]) {
          frames[t].advance();
        }
      }
      idleAnim.advance();
    }
    // The hit was found two updates earlier in hitTrack.
    if (highlightTimer > 0 && --highlightTimer <= 0) {
      registerHit();
    }
    if (!levelDone) {
      runScript();
    }
    if (waveTimer > 0 && --waveTimer <= 0) {
      // A small round (0) runs while remaining >= sectionLimit and either sectionCountdown is not
      // yet negative or remaining < 2·sectionLimit + 10. Otherwise a burst (1) runs. With limit
      // 15, remaining 100 and countdown -1: 100 >= 15, but -1 < 0 and 100 >= 40, so 15 cells are
      // removed in one burst.
      int action = remaining >= sectionLimit
          && (sectionCountdown >= 0 || remaining < (sectionLimit << 1) + 10) ? 0 : 1;
      boolean allowOverflow = false;
      if (action != 0) {
        // The last burst takes every remaining cell and gives its debris the longer 28-frame life.
        if (sectionLimit >= remaining) {
          sectionLimit = remaining;
          allowOverflow = true;
        }
        int n = sectionLimit;
        int interval = 3;
        while (--n >= 0) {
          // Every third removal in a burst also spawns an effect.
          boolean setHighlight = --interval <= 0;
          placeRandom(false, allowOverflow, setHighlight);
          if (setHighlight) {
            interval = 3;
          }
        }
        canvas.playBreakCue(true);
        sectionIndex++;
        sectionLimit += 5;
        // Each burst raises the next limit by 5 and shortens the small-round allowance by 5
        // removals, since tryPlace decrements the countdown.
        sectionCountdown = 40 - sectionIndex * 5;
      } else {
        int budget = 5;
        // Each small round removes about five cells: placeRandom also clears the four neighbours,
        // and the cells it removed are taken from the budget.
        while (budget > 0 && remaining > 0) {
          budget -= placeRandom(true, false, true);
        }
      }
      if (remaining == 0) {
        allRemoved = true;
      } else {
        if (waveIndex < waveDurations.length) {
          waveTimer = waveDurations[waveIndex];
        } else {
          waveTimer = waveDurations[waveDurations.length - 1];
        }
        waveIndex++;
      }
    }
  }

  /**
   * Applies a delayed hit. Only a counted hit feeds shotTick, spawns debris from the cells tagged
   * with the current wave, and, once shotTick reaches waveHits[level][wave], ends the wave.
   */
  public static void registerHit() {
    triggered = true;
    // Uncounted hits still set triggered, so the scripts react, but nothing is scored.
    if (targetType != targetGroup) {
      canvas.playHitEffect(false);
      return;
    }
    ++hitCount;
    boolean levelUp = ++shotTick >= waveHits[level][wave];
    int t = 4;
    while (--t >= 0) {
      int pattern;
      // Sheets at or past lockCounts have no wave tags to burst.
      if (!active[t] || (pattern = frames[t].current()) >= lockCounts[level]) {
        continue;
      }
      byte[] grid = stateGrid[pattern];
      int count = 0;
      int sx = 0;
      int sy = 0;
      int maxY = 0;
      int idx = 0;
      // Gathers the count, column and row sums, and the lowest row of the cells that vanish when
      // this wave ends.
      for (int y = 0; y < 28; y++) {
        for (int x = 0; x < 28; x++) {
          if (grid[idx] == wave) {
            sx += x;
            sy += y;
            if (y > maxY) {
              maxY = y;
            }
            ++count;
          }
          idx++;
        }
      }
      if (count == 0) {
        continue;
      }
      // Centroid in world units measured from the grid centre: cells are 32 wide, +16 reaches a
      // cell's middle, and -448 = -14·32 centres the 28-cell grid.
      int burstX = sx * 32 / count + 16 - 448;
      int burstY = sy * 32 / count + 16 - 448;
      int avgX = sx / count;
      int perTile = 1;
      // Smallest per-cell multiple giving at least 8 particles; e.g. 3 cells give perTile 3, so 9
      // particles.
      while (count * perTile < 8) {
        perTile++;
      }
      idx = 0;
      for (int y = 0; y < 28; y++) {
        for (int x = 0; x < 28; x++) {
          if (grid[idx] == wave) {
            for (int n = 0; n < perTile; n++) {
              Body p;
              if ((p = spawnParticle(t, x, y, false, false)) != null) {
                int offX = x - avgX;
                // offY is zero or negative, so higher cells are thrown up harder; x spreads
                // outward from the average column.
                int offY = y - maxY;
                p.velocityX = offX * 6 + Dice.nextInt(48) - 24;
                p.velocityY = -40 + offY * 12 + Dice.nextInt(offY * -4);
              }
            }
          }
          idx++;
        }
      }
      if (levelUp) {
        Effect.spawn(6, burstX, burstY);
      }
    }
    canvas.playHitEffect(false);
    if (!levelUp) {
      return;
    }
    wave++;
    shotTick = 0;
    waveJustEnded = true;
    // For levels whose target is 0 this turns true as soon as the first wave ends.
    finalWave = wave >= levelTargets[level];
    levelDone = wave >= waveCount;
    if (levelDone) {
      // The final wave switches the engine into leftover removal.
      recount();
    }
    if (level < 6) {
      canvas.addBonusScore(levelDone);
    }
  }

  /**
   * Advances every active tween, unless cooldown freezes them, then runs the current level's phase
   * machine; most phases wait for the tweens to finish (moving false) or for a hit (triggered).
   */
  private static void runScript() {
    moving = false;
    int t = 4;
    while (--t >= 0) {
      if (!active[t]) {
        continue;
      }
      // During cooldown the tweens stand still with zero delta, so hitTrack sees no track motion
      // and no shadow is drawn.
      if (cooldown > 0) {
        movers[t].deltaX = 0;
        movers[t].deltaY = 0;
      } else {
        movers[t].step();
      }
      moving = !movers[t].finished || moving;
    }
    if (cooldown > 0) {
      cooldown--;
    }
    BumpVisual p = BumpVisual.peekPool();
    Tween track0 = movers[0];
    // True when no ball is in the pool or the ball's approxDistance exceeds 640; levels 4 and 5
    // use it.
    boolean hunting = true;
    if (p != null) {
      int dist = GameScreen.approxDistance(p.x, p.y);
      hunting = dist > 640;
    }
    if (pauseTimer > 0) {
      --pauseTimer;
    } else if (level == 0) {
      switch (phase) {
        case 0:
          moveSpeed = 35;
          targetType = 0;
          targetGroup = 0;
          startTrack(0, frameSeq, 4, 0);
          phase++;
          return;
        case 1:
          if (!moving || triggered) {
            moveTrack(0, -240, 0);
            triggered = false;
            phase++;
          }
          return;
        case 2:
          if (!moving || triggered) {
            moveTrack(0, 240, 0);
            triggered = false;
            if (finalWave) {
              moveSpeed = 45;
              phase++;
            } else {
              phase = 1;
            }
          }
          return;
        case 3:
          if (!moving || triggered) {
            moveTrack(0, 0, 0);
            triggered = false;
            phase++;
          }
          return;
        case 4:
          if (!moving) {
            moveTrack(0, 0, -200);
            triggered = false;
            phase++;
          }
          return;
        case 5:
          if (!moving || triggered) {
            moveTrack(0, 0, 200);
            triggered = false;
            phase++;
          }
          return;
        case 6:
          if (!moving || triggered) {
            moveTrack(0, 0, 0);
            triggered = false;
            phase++;
          }
          return;
        case 7:
          if (!moving) {
            moveTrack(0, -240, 0);
            triggered = false;
            phase = 2;
          }
          return;
        default:
          return;
      }
    } else if (level == 1) {
      switch (phase) {
        case 0:
          targetGroup = 0;
          targetType = 0;
          startTrack(0, frameSeq, 4, 0);
          phase++;
          return;
        case 1:
          if (p == null || !p.isAirborne()) {
            return;
          }
          // fall through
        case 2:
          moveTrackTo(0, -350, 100, 32);
          phase++;
          return;
        case 3:
          if (!moving) {
            pauseTimer = 10;
            phase++;
          }
          return;
        case 4:
          if (!moving) {
            // Alternate ends; any start position other than 350 heads to 350.
            int dest = track0.posX == 350 ? -350 : 350;
            track0.start(track0.posX, track0.posY, dest, 100, 16);
            track0.setSway(0, -400);
          } else if (track0.posY == -300) {
            if (effect == null) {
              if (triggered) {
                effect = Monster.obtain(2);
                effect.x = 0;
                effect.y = 300;
                triggered = false;
              }
            } else if (requested) {
              BumpVisual decoy;
              effect.kill();
              effect = null;
              (decoy = BumpVisual.obtain()).startFlee();
              decoy.setPosition(0, -200);
              pauseTimer = 10;
              cooldown = 24;
              if (finalWave) {
                // Final-wave sweep: blocker headings step by 16 from one end to the other.
                // Starting at 80, the headings are 80, 96 … 160, sweepX reaches 176 after six
                // blockers, and the ball then launches at 176.
                if (Dice.nextBoolean()) {
                  sweepX = 80;
                  sweepStep = 1;
                } else {
                  sweepX = 176;
                  sweepStep = -1;
                }
                // No overlay cell can match -1, so the track can't be hit during the sweep.
                targetType = -1;
                phase = 5;
              } else {
                sweepX = 80 + Dice.nextInt(96);
                phase = 6;
              }
              requested = false;
            }
          }
          return;
        case 5:
          Body blocker;
          (blocker = Monster.obtain(0)).setPosition(p.x, p.y);
          blocker.baseSpeed = 70;
          blocker.setHeading(sweepX);
          sweepX += sweepStep * 16;
          if (sweepX == 80 || sweepX == 176) {
            phase++;
          }
          return;
        case 6:
          p.launchAt(sweepX, true);
          targetType = 0;
          triggered = false;
          phase++;
          return;
        case 7:
          if (!moving) {
            phase = 4;
          }
          return;
        default:
          return;
      }
    } else if (level == 2) {
      switch (phase) {
        case 0:
          targetType = Dice.nextInt(4);
          targetGroup = 4;
          startTrack(0, frameSeq, 2, 0);
          phase++;
          moveSpeed = 32;
          moveTrack(0, -300, 0);
          return;
        case 1:
          if (triggered) {
            targetType = -1;
            moveTrack(0, 0, 0);
            triggered = false;
            phase++;
          } else if (!moving) {
            int nextX = movers[0].posX == 300 ? -300 : 300;
            moveTrack(0, nextX, 0);
          }
          return;
        case 2:
          if (!moving) {
            if (Dice.nextBoolean()) {
              startTrack(1, zeroFrame, 0, 2);
              // Track 1 slides from x = ±160 to the centre over 12 frames; the offset 2 or 3
              // follows its side.
              movers[1].start(160, 0, 0, 0, 12);
              phase = 3;
            } else {
              startTrack(1, zeroFrame, 0, 3);
              movers[1].start(-160, 0, 0, 0, 12);
              phase = 4;
            }
            targetType = 4;
            counter = 60;
          }
          return;
        case 3:
          if (triggered || --counter <= 0) {
            triggered = false;
            targetType = -1;
            moveTrackTo(1, 160, 0, 12);
            phase = 5;
          }
          return;
        case 4:
          if (triggered || --counter <= 0) {
            triggered = false;
            targetType = -1;
            moveTrackTo(1, -160, 0, 12);
            phase = 5;
          }
          return;
        case 5:
          if (!moving) {
            targetType = Dice.nextInt(4);
            active[1] = false;
            phase = 1;
          }
          return;
        default:
          return;
      }
    } else if (level == 3) {
      switch (phase) {
        case 0:
          targetGroup = 0;
          targetType = 0;
          startTrack(0, zeroFrame, 0, 0);
          track0.start(0, 0, 0, 50, 6);
          track0.setSway(0, dropY[0]);
          phase++;
          return;
        case 9:
          if (!moving) {
            targetGroup = 1;
            targetType = 1;
            int slot = Dice.nextInt(spawnX.length);
            moveTrackTo(0, spawnX[slot], spawnY[slot], 50);
          }
          return;
        default:
          if (!moving) {
            // phase runs 1 to 8 here, matching swayX's eight entries.
            int x = swayX[phase - 1];
            track0.start(track0.posX, 50, x, 50, speedSteps[wave]);
            track0.setSway(0, dropY[wave]);
            if (++phase > 8) {
              phase = 1;
            }
          }
          if (waveJustEnded) {
            // Waves 0 to 3 are covered by dropY and speedSteps; past them the script moves to
            // phase 9.
            if (wave > 3) {
              frames[0].play(frameSeq, 4);
              frames[0].offset = 4;
              track0.start(track0.posX, track0.posY, 0, 50, 8);
              track0.setSway(0, -400);
              phase = 9;
            } else {
              frames[0].offset++;
            }
            waveJustEnded = false;
          }
          return;
      }
    } else if (level == 4) {
      switch (phase) {
        case 0:
          targetGroup = 1;
          startTrack(0, frameSeq, 3, 4);
          phase++;
          return;
        case 1:
          if (triggered) {
            targetType = -1;
          } else if (hunting) {
            targetType = 0;
          }
          if (moving) {
            return;
          }
          if (triggered) {
            flashMask = 874;
            flashTimer = 10;
            phase = 3;
            triggered = false;
            return;
          }
          track0.start(0, 0, 0, 120, 30);
          track0.setSway(0, -240);
          phase++;
          return;
        case 2:
          if (triggered) {
            targetType = -1;
          } else if (hunting) {
            targetType = 0;
          }
          if (!moving) {
            track0.start(0, 120, 0, 0, 4);
            phase = 1;
          }
          return;
        case 3:
          if (flashTimer < 0) {
            // One random lane gets offset 0 and the others 2; phase 5 uses offset 0 to find that
            // lane.
            int hot = Dice.nextInt(columnCount[wave]);
            int c = columnCount[wave];
            while (--c >= 0) {
              int mode = c == hot ? 0 : 2;
              startTrack(c, frameSeq, 3, mode);
              movers[c].setCell(0, laneX[c]);
              movers[c].setSpeed(20, 260, 0, 0);
            }
            phase++;
          }
          return;
        case 4:
          if (!moving) {
            targetType = 1;
            int c = columnCount[wave];
            while (--c >= 0) {
              movers[c].setSpeed(0, 0, laneSpeed[wave], 1024);
            }
            phase++;
          }
          return;
        case 5:
          if (triggered) {
            cooldown = 0;
            targetType = -1;
            // If this hit ended the wave, wave has already advanced, so the lanes set up under the
            // previous wave are used.
            int lanes = waveJustEnded ? wave - 1 : wave;
            int c = columnCount[lanes];
            while (--c >= 0) {
              // After a finished wave, the offset-0 lane is dropped at once and the others pull
              // back up.
              if (!waveJustEnded || frames[c].offset != 0) {
                movers[c].setSpeed(-20, -260, 0, 0);
              } else {
                active[c] = false;
              }
            }
            phase++;
          } else if (!moving) {
            targetType = -1;
            int c = columnCount[wave];
            while (--c >= 0) {
              // On a timeout with no hit, the offset-0 lane is relabelled 2 and every lane pulls
              // back up.
              if (frames[c].offset == 0) {
                frames[c].offset = 2;
              }
              movers[c].setSpeed(-20, -260, laneSpeed[wave], 0);
            }
            phase++;
          }
          return;
        case 6:
          if (!moving) {
            startTrack(0, frameSeq, 0, 4);
            active[1] = false;
            active[2] = false;
            flashMask = 293;
            flashTimer = 8;
            phase++;
          }
          return;
        case 7:
          if (flashTimer < 0) {
            // Raising every tag of sheet 0 in step with wave keeps sheet 0 showing the same cells
            // it showed before the wave ended; it is the only level 4 sheet with tags.
            if (waveJustEnded) {
              byte[] grid0 = stateGrid[0];
              int cell = 784;
              while (--cell >= 0) {
                if (grid0[cell] >= 0) {
                  grid0[cell]++;
                }
              }
            }
            waveJustEnded = false;
            triggered = false;
            phase = 1;
          }
          return;
        default:
          return;
      }
    } else if (level == 5) {
      // Level 5: a hit disarms the target, moves to a later stage after waves 5 and 9, and sets
      // moving false so the move branch runs this update.
      if (triggered) {
        targetType = -1;
        if (waveJustEnded && (wave == 5 || wave == 9)) {
          frames[0].offset++;
        }
        counter = 0;
        waveJustEnded = false;
        triggered = false;
        moving = false;
      }
      if (targetType < 0 && cooldown <= 0) {
        targetType = 0;
      }
      // Stage indexes targetDist, delayFrames and shotDelay, so it must stay within 0 to 2.
      int stage = frames[0].offset;
      switch (phase) {
        case 0:
          targetGroup = 0;
          showAll = true;
          phase++;
          return;
        case 1:
          if (p == null || !p.isAirborne()) {
            return;
          }
          // fall through
        case 2:
          if (!moving) {
            // At stage 2, every third move returns to the centre, which leads to the bonus path in
            // phase 3.
            if (stage == 2 && ++counter >= 3) {
              counter = 0;
              moveTrackTo(0, 0, 0, delayFrames[stage]);
              phase = 3;
              return;
            }
            int limit = targetDist[stage];
            int angle;
            if (track0.posX == 0 && track0.posY == 0) {
              angle = Dice.nextInt(256);
            } else {
              // Off-centre, the new angle is offset from the current direction by at least 64, so
              // the track does not turn straight back.
              angle = canvas.angleFromVector(track0.posX, track0.posY, limit) + 64
                  + Dice.nextInt(128);
            }
            int dest = canvas.scaleX(angle, limit);
            int dy = -canvas.scaleY(angle, limit);
            moveTrackTo(0, dest, dy, delayFrames[stage]);
            int dx = dest - track0.posX;
            dy = dy - track0.posY;
            int ax = dx < 0 ? -dx : dx;
            int ay = dy < 0 ? -dy : dy;
            int midX = track0.posX + (dx >> 1);
            int midY = track0.posY + (dy >> 1);
            int sx = 0;
            int sy = 0;
            // The arc bends along the minor axis, with a sign opposite to the midpoint's and a
            // size of half of 760 plus the midpoint's distance. For a mostly horizontal move with
            // midY = 100, sy = -(860) >> 1 = -430.
            if (ax > ay) {
              sy = midY > 0 ? -(760 + midY) >> 1 : 760 - midY >> 1;
            } else {
              sx = midX > 0 ? -(760 + midX) >> 1 : 760 - midX >> 1;
            }
            track0.setSway(sx, sy);
            int pause = sx + sy;
            if (pause < 0) {
              pause = -pause;
            }
            // moveSpeed holds the pace just set by moveTrackTo; e.g. a 430 arc at stage 0 adds 430
            // / 35 = 12 frames.
            track0.extendDuration(pause / moveSpeed);
            phase = 3;
          }
          return;
        case 3:
          if (!moving) {
            if (track0.posX == 0 && track0.posY == 0) {
              track0.setOffsets(bonusPath, null);
              phase = 4;
            } else {
              // The cooldown freezes the tween between moves.
              cooldown = shotDelay[stage];
              phase = 2;
            }
          }
          return;
        case 4:
          if (!moving) {
            // Six monsters at 45 units per frame along their directions, then the script pauses
            // for 20 updates.
            int slot = 6;
            while (--slot >= 0) {
              Body b;
              (b = Monster.obtain(1)).setPosition(bonusX[slot], bonusY[slot]);
              b.velocityX = Actor.DIR_DX[bonusDir[slot]] * 45;
              b.velocityY = Actor.DIR_DY[bonusDir[slot]] * 45;
              b.updateScreen();
            }
            pauseTimer = 20;
            phase = 2;
          }
          return;
        default:
          return;
      }
    }
  }

  /**
   * Moves a track at the pace of the last moveTrackTo call.
   */
  private static final void moveTrack(int t, int x, int y) {
    moveTrackTo(t, x, y, moveSpeed);
  }

  /**
   * Duration is approxDistance divided by pace with integer division; e.g. a distance of 240 at
   * pace 35 gives 6 frames, and a distance shorter than the pace gives 0. Also stores pace in
   * moveSpeed for later moveTrack calls.
   */
  private static final void moveTrackTo(int t, int x, int y, int pace) {
    Tween tw = movers[t];
    int time = GameScreen.approxDistance(x - tw.posX, y - tw.posY) / pace;
    tw.start(tw.posX, tw.posY, x, y, time);
    moveSpeed = pace;
  }

  public static void setRequested() {
    requested = true;
  }

  /**
   * Removes one leftover cell of a track's sheet and returns 1, or returns 0 if the cell is
   * off-grid, empty or already removed. The debris spawns before the tag is written, because
   * spawnParticle skips tagged cells.
   */
  private static int tryPlace(int track, int lx, int ly, boolean spawnFx, boolean keepVisible) {
    int pattern = frames[track].current();
    byte[] sprite = baseGrid[pattern];
    byte[] state = stateGrid[pattern];
    int cell = lx + ly * 28;
    if (lx >= 0 && lx < 28 && ly >= 0 && ly < 28 && sprite[cell] >= 0 && state[cell] < 0) {
      Body p;
      if ((p = spawnParticle(track, lx, ly, true, keepVisible)) != null) {
        if (spawnFx) {
          p.velocityX = -20 + Dice.nextInt(40);
          p.velocityY = -70 + Dice.nextInt(30);
        } else {
          p.velocityX = -35 + Dice.nextInt(70);
          p.velocityY = -120 + Dice.nextInt(40);
        }
      }
      // wave equals waveCount after recount, so this tag hides the cell at once.
      state[cell] = (byte) (waveCount - 1);
      countPerTrack[track]--;
      remaining--;
      sectionCountdown--;
      return 1;
    }
    return 0;
  }

  /**
   * Picks a leftover cell at random across all tracks, weighted by countPerTrack, and removes it,
   * plus its four neighbours when spawnFx is set. Returns how many cells were removed.
   */
  private static int placeRandom(boolean spawnFx, boolean keepVisible, boolean addEffect) {
    if (remaining == 0) {
      return 0;
    }
    int pick = Dice.nextInt(remaining);
    int track = 0;
    // Walks the per-track counts until pick falls inside one track; this needs the counts to add
    // up to remaining.
    for (; pick >= countPerTrack[track]; track++) {
      pick -= countPerTrack[track];
    }
    int pattern = frames[track].current();
    byte[] sprite = baseGrid[pattern];
    byte[] state = stateGrid[pattern];
    int baseX = -448 + movers[track].posX;
    int baseY = -448 + movers[track].posY;
    int placed = 0;
    int cell = 0;
    for (int y = 0; y < 28; y++) {
      for (int x = 0; x < 28; x++) {
        // Skips empty cells and cells already removed, so pick counts only leftovers.
        if (sprite[cell] < 0 || state[cell] >= 0) {
          cell++;
          continue;
        }
        if (--pick <= 0) {
          int screenX = baseX + x * 32 + 16;
          int screenY = baseY + y * 32 + 16;
          if (addEffect) {
            Effect.spawn(6, screenX, screenY);
          }
          placed += tryPlace(track, x, y, spawnFx, keepVisible);
          if (spawnFx) {
            placed += tryPlace(track, x - 1, y, spawnFx, keepVisible);
            placed += tryPlace(track, x + 1, y, spawnFx, keepVisible);
            placed += tryPlace(track, x, y - 1, spawnFx, keepVisible);
            placed += tryPlace(track, x, y + 1, spawnFx, keepVisible);
          }
          return placed;
        }
        cell++;
      }
    }
    return placed;
  }

  /**
   * Takes a body from the pool for a cell's top-left corner, with the cell's tile kind and a life
   * of 28 or 16 updates. Returns null when all 64 are live, the cell is off-grid or empty, or
   * skipErased is set and the cell is already tagged.
   */
  private static Body spawnParticle(int track, int lx, int ly, boolean skipErased, boolean keepVisible) {
    Body p = null;
    if (activeCount < 64) {
      int pattern = frames[track].current();
      byte[] sprite = baseGrid[pattern];
      byte[] state = stateGrid[pattern];
      int baseX = -448 + movers[track].posX;
      int baseY = -448 + movers[track].posY;
      if (lx >= 0 && lx < 28 && ly >= 0 && ly < 28) {
        int cell = lx + ly * 28;
        if (sprite[cell] >= 0 && (!skipErased || state[cell] < 0)) {
          p = particles[activeCount++];
          p.kind = sprite[cell];
          p.x = baseX + lx * 32;
          p.y = baseY + ly * 32;
          p.updateScreen();
          p.life = keepVisible ? 28 : 16;
        }
      }
    }
    return p;
  }

  /**
   * Test a sprite against the collision overlays of all active tracks.
   *
   * @param b sprite to collide with
   * @return true on hit
   */
  public static boolean checkHit(BumpVisual b) {
    boolean hit = false;
    if (targetType >= 0) {
      int t = 4;
      // Stops at the first active track the ball hits; tracks are tried from 3 down to 0.
      while (--t >= 0 && (!active[t] || !(hit = hitTrack(b, t)))) {
        continue;
      }
    }
    return hit;
  }

  /**
   * Swept test in the track's moving frame. The ball's move this update, minus the track's delta,
   * is replayed from its previous position, and the end point is clipped back against each
   * overlapping cell of the current target type. The scan restarts after every clip until a full
   * pass finds no overlap.
   */
  private static boolean hitTrack(BumpVisual b, int t) {
    boolean hit = false;
    int pattern = frames[t].current();
    int overlayId;
    if ((overlayId = overlayIndex[level][pattern]) < 0) {
      return false;
    }
    byte[] overlay = overlayGrids[overlayId];
    int baseX = -448 + movers[t].posX;
    int baseY = -448 + movers[t].posY;
    int dx = b.velocityX - movers[t].deltaX;
    int dy = b.velocityY - movers[t].deltaY;
    int px = b.x - dx;
    int py = b.y - dy;
    int clipX = dx;
    int clipY = dy;
    int hitX = 0;
    int hitY = 0;
    int pushX = 0;
    int pushY = 0;
    for (boolean scanning = true; scanning; ) {
      int cell = 0;
      scanning = false;
      int x = 0;
      int y = 0;
      while (true) {
        if (x >= 28) {
          x = 0;
          y++;
        }
        if (y >= 28) {
          break;
        }
        if (overlay[cell] == targetType) {
          int cx = baseX + x * 32 + 16;
          int cy = baseY + y * 32 + 16;
          int ox = cx - (px + clipX);
          int oy = cy - (py + clipY);
          // Overlap when the clipped end lies within 49 units of a cell centre on both axes.
          scanning = (ox > 0 ? ox : -ox) < 49 && (oy > 0 ? oy : -oy) < 49;
          if (scanning) {
            pushX = 0;
            pushY = 0;
            if (dx > 0) {
              pushX = 49 - ox;
            } else if (dx < 0) {
              pushX = -(49 + ox);
            }
            if (dy > 0) {
              pushY = 49 - oy;
            } else if (dy < 0) {
              pushY = -(49 + oy);
            }
            // fx and fy are the fraction of the move, in 1/256 units, that fits before contact on
            // each axis; the larger one marks the contact axis. E.g. dx = 40, dy = 0, cell 60
            // ahead: ox = 20, pushX = 29, fx = 11·256/40 = 70, and clipX becomes 11, leaving the
            // ball 49 from the cell.
            int fx = dx == 0 ? 0 : (clipX - pushX << 8) / dx;
            int fy = dy == 0 ? 0 : (clipY - pushY << 8) / dy;
            if ((fx > fy) && (dx != 0) || (dy == 0)) {
              clipX -= pushX;
              clipY = dy * fx >> 8;
              pushY = 0;
            } else {
              clipX = dx * fy >> 8;
              clipY -= pushY;
              // Only the contact axis keeps a push, so reflect sees a single-axis normal.
              pushX = 0;
            }
            hit = true;
            hitX = x;
            hitY = y;
            break;
          }
        }
        cell++;
        x++;
      }
    }
    if (hit) {
      b.reflect(dx, dy, 0, pushX, pushY, true);
      b.x = px + clipX;
      b.y = py + clipY;
      b.dying = true;
      // An effect spawns only outside the 8-update cooldown, which limits repeat effects on rapid
      // contacts.
      if (cooldown == 0) {
        Effect.spawn(Effect.columnEffects[0], baseX + hitX * 32 + 16, baseY + hitY * 32 + 16);
      }
      highlightTimer = 2;
      cooldown = 8;
    }
    return hit;
  }

  /**
   * Draw all active tracks and live particles.
   *
   * @param g graphics context
   */
  public static void paint(Graphics g) {
    int t;
    // Tracks are hidden on flash frames whose bit is clear. Shadows are drawn first, then tracks,
    // then debris on top.
    if (flashTimer < 0 || (flashMask >> flashTimer & 1) > 0) {
      for (t = 4; --t >= 0; ) {
        if (active[t]) {
          paintTrack(g, t, true);
        }
      }
      for (t = 4; --t >= 0; ) {
        if (active[t]) {
          paintTrack(g, t, false);
        }
      }
    }
    int p;
    for (p = activeCount; --p >= 0; ) {
      Body bod = particles[p];
      tileRenderer.drawTile(g, bod.screenX, bod.screenY, bod.kind);
    }
  }

  /**
   * Draws one sheet at 4 pixels per cell, scaling world units by 1/8, inside a 240×300 clip. A
   * shadow is a dark copy at the previous position, drawn only when showAll is set and the track
   * moved.
   */
  private static void paintTrack(Graphics g, int t, boolean shadow) {
    if (shadow && !showAll) {
      return;
    }
    int pattern = frames[t].current();
    byte overlay = overlayIndex[level][pattern];
    byte[] sprite = baseGrid[pattern];
    byte[] hit = overlay < 0 ? null : overlayGrids[overlay];
    byte[] state = stateGrid[pattern];
    int px = movers[t].posX;
    int py = movers[t].posY;
    if (shadow) {
      int dx = movers[t].deltaX;
      int dy = movers[t].deltaY;
      if (shadow && dx == 0 && dy == 0) {
        return;
      }
      px -= dx;
      py -= dy;
    }
    int startX = 64 + px / 8;
    int startY = 94 + py / 8;
    g.setClip(0, 0, 240, 300);
    // Highlight and shadow draw solid 4×4 squares in one colour instead of tiles.
    if (highlightTimer > 0 || shadow) {
      if (shadow) {
        g.setColor(0xff202020);
      } else if (highlightTimer > 0) {
        g.setColor(0xffffffff);
      }
    }
    int[] palette = finalWave ? levelPalettes[level] : null;
    int y;
    int idx = 0;
    y = startY;
    for (int py2 = 0; py2 < 28; py2++) {
      int x2 = startX;
      for (int px2 = 0; px2 < 28; px2++) {
        // A cell shows until wave passes its tag, or until leftover removal when it has no tag.
        if (sprite[idx] >= 0 && (state[idx] < 0 || state[idx] >= wave)) {
          if (highlightTimer <= 0 && !shadow) {
            int tile = palette == null ? sprite[idx] : palette[sprite[idx]];
            tileRenderer.drawTile(g, x2, y, tile);
            // Cells that currently collide get the animated cursor tile on top.
            if (targetType >= 0 && hit != null && hit[idx] == targetType) {
              cursorRenderer.drawTile(g, x2, y, idleAnim.value);
            }
          } else {
            g.fillRect(x2, y, 4, 4);
          }
        }
        idx++;
        x2 += 4;
      }
      y += 4;
    }
  }

  /** Marks all waves done and counts the cells that are still left to remove. */
  public static void recount() {
    wave = waveCount;
    levelDone = true;
    remaining = 0;
    int t = 4;
    while (--t >= 0) {
      countPerTrack[t] = 0;
      if (!active[t]) {
        continue;
      }
      // With two tracks on the same sheet, the highest-numbered one owns its count, so tryPlace on
      // one track removes the shared cells.
      int pattern = frames[t].current();
      // tracks showing one sheet share its state grid: its cells are counted once
      int u = 4;
      while (--u > t && (!active[u] || frames[u].current() != pattern)) {
        continue;
      }
      if (u > t) {
        continue;
      }
      byte[] sprite = baseGrid[pattern];
      byte[] state = stateGrid[pattern];
      int cell = 784;
      while (--cell >= 0) {
        if (sprite[cell] >= 0 && state[cell] < 0) {
          countPerTrack[t]++;
          remaining++;
        }
      }
    }
    // Arms the removal schedule so the next update runs the first round, with a burst limit of 15
    // cells and a small-round allowance of 40 removals.
    waveTimer = 1;
    waveIndex = 0;
    sectionIndex = 0;
    sectionLimit = 15;
    sectionCountdown = 40;
    // Cleared so removal draws the normal palette.
    finalWave = false;
  }

  /**
   * Load the tile grids of a level and reset the script state.
   *
   * @param loader reader of the level data
   * @param level level number
   *
   * @throws java.io.IOException on read failure
   */
  public static void loadLevel(Dice loader, int level) throws IOException {
    GameEngine.level = level;
    int sheets = sheetCounts[level];
    // Each grid is preceded by an int that is read and discarded.
    for (int i = 0; i < sheets; i++) {
      loader.dataStream.readInt();
      loader.readBytes(baseGrid[i]);
      if (i < lockCounts[level]) {
        loader.dataStream.readInt();
        loader.readBytes(stateGrid[i]);
      } else {
        // Untagged sheets get a new all -1 grid, so none of their cells vanish by wave.
        stateGrid[i] = new byte[784];
        int cell = 784;
        while (--cell >= 0) {
          stateGrid[i][cell] = -1;
        }
      }
    }
    byte overlays = overlayCounts[level];
    for (int i = 0; i < overlays; i++) {
      loader.dataStream.readInt();
      loader.readBytes(overlayGrids[i]);
    }
    waveCount = waveHits[level].length;
    hitsNeeded = 0;
    int w = waveCount;
    while (--w >= 0) {
      hitsNeeded += waveHits[level][w];
    }
    wave = 0;
    hitCount = 0;
    phase = 0;
    pauseTimer = 0;
    // -1 targets and groups mean nothing collides or counts until the script's phase 0 sets them.
    targetType = -1;
    targetGroup = -1;
    shotTick = 0;
    activeCount = 0;
    waveTimer = 0;
    cooldown = 0;
    highlightTimer = 0;
    requested = false;
    waveJustEnded = false;
    triggered = false;
    allRemoved = false;
    levelDone = false;
    int t = 4;
    while (--t >= 0) {
      active[t] = false;
    }
    finalWave = false;
    // -1 disables the flash, so tracks are always drawn.
    flashTimer = -1;
    moving = false;
    effect = null;
    showAll = false;
    idleAnim.play(gridOffsets);
    // Every level starts with track 0 on zeroFrame; the scripts may restart it with other frames.
    startTrack(0, zeroFrame, 0, levelStartDelay[level]);
  }
}
