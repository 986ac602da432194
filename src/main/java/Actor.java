import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite on the playfield, built on {@link Body}.
 *
 * <p>The static part keeps a pooled array of all sprites and handles their
 * per-tick update, the collision scan against the player and drawing.
 */
public final class Actor extends Body {

    // Per-column sizes, indexed by column.
    // Passed to the sheet loader.
    public static final int[] TILE_WIDTHS  = { 10, 20, 20, 10 };
    /**
     * Each size is one eighth of the matching BODY_WIDTHS or BODY_HEIGHTS entry, for example 10
     * against 80 for column 0.
     */
    public static final int[] TILE_HEIGHTS = { 10, 20, 10, 20 };

    // Body width and height
    public static final int[] BODY_WIDTHS  = { 80, 160, 160, 80 };
    public static final int[] BODY_HEIGHTS = { 80, 160, 80, 160 };

    // Body offset from the position
    public static final int[] BODY_OFFSET_X = { 40, 80, 80, 40 };
    /**
     * Each offset is half the body size, so a sprite's x, y is the centre of its box and its left
     * edge is x - BODY_OFFSET_X[column].
     */
    public static final int[] BODY_OFFSET_Y = { 40, 80, 40, 80 };

    // First sheet frame of each sprite type
    private static final int[] FIRST_FRAMES = { 0, 8, 12, 17, 25, 28, 32, 34, 39, 47, 53, 54, 57 };

    // Frame playback orders for the animations
    private static final byte[] IDENTITY_SEQ         = { 0, 1, 2, 3, 4, 5, 6, 7 };  // 8 frames
    // Lane of each column
    private static final int[] LANE_INDEX = { 2, 0, 1, 1 };
    // Size of each column's range of placement codes
    public static final int[] CELL_SPANS = { 20, 8, 8, 8, 8 };
    // (dx, dy) pairs of side-by-side spawn offsets
    public static final int[] OFFSET_X = { -40, 0, 40, 0 };
    // (dx, dy) pairs of stacked spawn offsets
    public static final int[] OFFSET_Y = { 0, -40, 0, 40 };
    // Unit directions: up, down, right, left
    public static final int[] DIR_DX = { 0, 0, 1, -1 };
    /**
     * Indices 0-3 match in both tables; the type-11 burst walks them from 3 down to 0.
     */
    public static final int[] DIR_DY = { -1, 1, 0, 0 };
    private static final byte[] ANIM_SHORT       = { 1, 2, 3 };                  // 3 frames
    private static final byte[] ANIM_MID      = { 2, 3, 4 };                  // 3 frames
    private static final byte[] ANIM_BLINK        = { 0, 0, 0, 1, 2, 1 };         // 6 frames (mostly frame 0)
    private static final byte[] ANIM_FAST_PULSE  = { 2, 6, 2, 6, 2, 6, 2, 6 };  // 8 frames
    private static final byte[] ANIM_SLOW_PULSE   = { 2, 3, 2, 3, 2, 3, 2, 3 };  // 8 frames
    private static final byte[] ANIM_WOBBLE = { 1, 2, 3 };                  // 3 frames
    private static final byte[] ANIM_FULL_SEQ    = { 0, 1, 2, 3, 4, 5, 6, 7 };  // 8 frames
    private static final byte[] ANIM_PARTIAL_SEQ      = { 0, 1, 2, 3, 4, 5 };         // 6 frames
    private static final byte[] ANIM_FLASH = { 0, 0, 0, 0, 0, 1, 2, 1 };   // 8 frames (mostly frame 0)
    /**
     * State 5 plays this once, and when it wraps the sprite goes back to state 0.
     */
    private static final byte[] ANIM_FALL   = { 3, 2, 2, 2, 3, 2, 2, 3, 2, 3, 2, 3, 1, 0 }; // played when the wait timer runs out

    // pool of all sprites; the first spriteCount entries are live
    private static Actor[] ALL_SPRITES = new Actor[64];
    /**
     * Entries at or above spriteCount are dead or unused, and acquire hands them out again.
     */
    public static int spriteCount;                                                   // number of live sprites
    public static int bonusCount;                                                   // number of clearable sprites placed
    /**
     * release lowers this for every removed sprite; when it reaches 0 after a release, the
     * removing touch spawns effect 5.
     */
    public static int liveCount;                                                   // clearable sprites not yet removed
    public static int removedCount;                                              // number of sprites removed during the last tick

    // live sprites per slot (0-6)
    private static int[] slotCounts = new int[7];

    // live sprites per lane
    private static int[] laneCounts = new int[4];

    /**
     * 7 means no occupied slot. setup only lowers it, and release rescans slotCounts 0-6 to raise
     * it.
     */
    public static int minSlot;                                                     // lowest occupied slot
    /**
     * LANE_INDEX maps column 0 to lane 2, column 1 to lane 0, and columns 2 and 3 to lane 1. 3
     * means no occupied lane.
     */
    public static int minLane;                                                  // lowest occupied lane
    public static TileSprite[] sheets = new TileSprite[4];
    /**
     * tick reveals entries 0 to spriteCount-1 from here, so assignDrawOrder must run after the
     * sprites are placed.
     */
    private static Actor[] drawOrder = new Actor[64];                            // randomized reveal order

    // the last type-9 sprite that was set up
    public static Actor focus;
    /**
     * While false, tick only reveals sprites; it neither sweeps nor updates them.
     */
    public static boolean drawOrderReady;
    private static int orderCursor;
    /**
     * A hit on type 6 sets this and only resetAll clears it. While set, each type-7 sprite in
     * state 0 or 4 starts its wobble.
     */
    private static boolean specialPending;
    /**
     * scanFrom resets this before its touch pass, and each removing or pulsing touch adds one.
     */
    private static int pushCount;                                                   // sprites hit during the current scan
    /**
     * sweepX only advances while this is 0.
     */
    public static int spawnTimer;                                                   // ticks until the next sweep starts

    /**
     * A sprite is in the sweep band when sweepX <= x + y < sweepX + 80.
     */
    public static int sweepX;

    // sprite behaviour flags
    public static boolean lockSlot;
    public static boolean lockLane;
    public static boolean splitBlocks;

    // --- per-sprite instance fields ---

    public int column;
    public int type;

    /**
     * -1 for column-0 types 1-12; only slots 0-6 are counted.
     */
    public int slot;
    /**
     * States 10 and above are skipped by both collision scans.
     */
    public int state;
    /**
     * checkMove raises this after its type switch, so the switch sees the count from before the
     * current hit.
     */
    public int actionCount;
    private byte[] frameSeq;
    private int frameCursor;
    private int delayTicks;
    private int waitTicks;
    private boolean linedUp;
    private boolean drawable;                                                // set once the sprite may be drawn

    // Places a sprite described by a placement code at grid cell (col, row).
    // The code is split into a column and a type within that column.
    public final void placeAt(int col, int row, int startPos) {
        // Cells are 80 units apart starting at -560, so col 7 gives x = 0. This is the box's
        // top-left corner until the offset is added below.
        x = -560 + col * 80;
        y = -560 + row * 80;
        this.type = startPos;

        column = 0;
        // Column 0 takes codes 0-19 and each later column the next 8. Code 25 passes the 20 of
        // column 0 and leaves column 1, remainder 5.
        while (type >= CELL_SPANS[column]) {
            type -= CELL_SPANS[column++];
        }

        // Column-0 codes 8-19 become types 1-12 with no slot. Every other code becomes type 0 with
        // the remainder as its slot.
        if (column == 0 && type >= 8) {
            type -= 7;
            slot = -1;
        } else {
            slot = type;
            type = 0;
        }

        // setup stores the corner; adding the half-size offsets then moves x, y to the box centre,
        // for example -560 + 40 = -520.
        setup(column, type, slot, x, y);
        x += offsetX;
        y += offsetY;
    }
    /**
     * Runs on reused pool actors. It adds this sprite to the slot, lane and clearable counters,
     * which release later takes back.
     */
    private void setup(int col, int type, int slot, int px, int py) {
        super.resetVelocity();
        column = col;
        this.type = type;
        this.slot = slot;
        x = px;
        this.y = py;

        // Set hitbox dimensions for this column
        width = BODY_WIDTHS[col];
        height = BODY_HEIGHTS[col];
        offsetX = BODY_OFFSET_X[col];
        offsetY = BODY_OFFSET_Y[col];

        // default animation: frame 0, no sequence, state 0
        frameCursor = 0;
        frameSeq = null;
        state = 0;

        // type-specific initialization and animation selection
        switch (type) {
            case 0:
                // With no sequence the frame is the slot itself, so slots 0-6 draw tiles 0-6.
                frameCursor = slot;                // pick animation frame by slot index
                break;
            case 3:
                frameSeq = IDENTITY_SEQ;
                break;
            case 4:
            case 5:
                frameSeq = ANIM_BLINK;
                break;
            case 8:
                frameSeq = ANIM_FULL_SEQ;
                state = 10;
                break;
            case 9:
                frameSeq = ANIM_PARTIAL_SEQ;
                state = 11;
                // When several type-9 sprites are set up, the last one stays in focus.
                focus = this;
                break;
            case 11:
                frameSeq = ANIM_FLASH;
                break;
        }

        // update slot counts
        if (slot >= 0 && slot < 7) {
            slotCounts[slot]++;
            if (slot < minSlot) {
                minSlot = slot;
            }
        }
        // This only lowers the minimum; raising it is left to release.
        laneCounts[LANE_INDEX[col]]++;
        if (LANE_INDEX[col] < minLane) {
            minLane = LANE_INDEX[col];
        }

        // types in the 0x18bd mask must be cleared
        if (((1 << type) & 0x18bd) > 0) {
            // The mask holds bits 0, 2, 3, 4, 5, 7, 11 and 12, so those types count as clearable.
            // All bits lie below bit 31, so the > 0 test works.
            bonusCount++;
            liveCount++;
        }

        // reset timers and drawing flag
        delayTicks = 0;
        waitTicks = 0;
        actionCount = 0;
        // Sprites start hidden until tick's reveal pass or a split sets drawable.
        drawable = false;
    }

    // Returns true when this sprite's hit counts while the player is glowing.
    private boolean isReady() {
        // Consulted only while the player glows. A sprite that is not ready can still be touched,
        // but it never sets the bounce.
        switch (type) {
            case 1:
            case 6:
            case 10:
                return true;
            case 2:                        // only before the first hit
                return actionCount == 0;
            case 7:
            case 12:                          // only while in state 0
                return state == 0;
            default:
                return false;
        }
    }

    // Handles the player touching this sprite while moving in direction (dx, dy).
    // A blocked touch spawns an effect at the player's leading edge; a touch that
    // removes the sprite spawns an effect at the sprite.
    private void onTouched(BumpVisual sprite, int dx, int dy) {
        boolean stop = false;

        boolean moved;                  // true when this touch removes the sprite
        // checkMove always runs first, so its side effects and the actionCount increment happen
        // even when the lock below then blocks the touch.
        boolean blocked = !(moved = checkMove(dx, dy));    // true when the player is blocked
        dead = moved;

        // handle the sprite's specific response based on its type
        switch (type) {
            case 0:
                // wrong slot or lane while locked: block
                if ((lockSlot && slot != minSlot)
                        || (lockLane && LANE_INDEX[column] != minLane)) {
                    // dead, moved and blocked are all overridden, so the sprite stays and the
                    // player is blocked with the stop cue.
                    stop = true;
                    dead = false;
                    moved = false;
                    blocked = true;
                    break;
                }
                if (!splitBlocks || column == 0) {
                    break;
                }
                // spawn a pair of column-0 sprites next to this one
                int[] offsets = null;
                // Column 1 splits into two column-3 halves side by side or two column-2 halves
                // stacked. Columns 2 and 3 split into two column-0 squares.
                int spawnColumn = 0;
                switch (column) {
                    case 1:
                        if (Dice.nextBoolean()) {
                            offsets = OFFSET_X;
                            spawnColumn = 3;
                        } else {
                            offsets = OFFSET_Y;
                            spawnColumn = 2;
                        }
                        break;
                    case 2:
                        offsets = OFFSET_X;
                        break;
                    case 3:
                        offsets = OFFSET_Y;
                        break;
                }
                int idx = 0;
                while (idx < offsets.length) {
                    int dx2 = offsets[idx++];
                    int dy2 = offsets[idx++];
                    // acquire has no bound check, so the pool of 64 must have room for both
                    // pieces. They land past the bounds of the current scan loop, so this scan
                    // does not visit them.
                    Actor spawned = acquire();
                    // The pieces are counted in the slot and lane tables before release runs
                    // below, so the slot and lane stay occupied and the lock minimum does not
                    // move.
                    spawned.setup(spawnColumn, 0, slot, x + dx2, this.y + dy2);
                    spawned.updateScreen();
                    // The pieces are shown at once instead of waiting for the reveal pass.
                    spawned.drawable = true;
                }
                break;
            case 1:
                stop = true;
                break;
            case 4:
                // Types 4 and 5 survive the touch; in state 12 they finish when the pulse sequence
                // wraps.
                dead = false;
                moved = false;
                pushCount++;
                setFrames(ANIM_FAST_PULSE);
                state = 12;
                break;
            case 5:
                dead = false;
                moved = false;
                pushCount++;
                setFrames(ANIM_SLOW_PULSE);
                state = 12;
                break;
            case 7:
                if (state == 3) {
                    stop = true;
                }
                // Type 7 stays in the pool even when this hit releases it from the counters; the
                // state 13 set by checkMove keeps it out of later scans.
                dead = false;
                break;
            case 10:
            case 12:
                // These types slide or fall instead of blocking, so the touch draws no edge
                // effect. With moved false, nothing is released either.
                blocked = false;
                break;
        }

        if (blocked) {
            // effect at the player's leading edge
            int px = sprite.x;
            int py = sprite.y;
            if (dx > 0) {
                // The player's x, y is its centre, and half its size reaches the edge facing the
                // direction of travel.
                px += sprite.width >> 1;
            } else if (dx < 0) {
                px -= sprite.width >> 1;
            } else if (dy > 0) {
                py += sprite.height >> 1;
            } else if (dy < 0) {
                py -= sprite.height >> 1;
            }
            Effect.spawn(0, px, py);
        } else if (moved) {
            release();

            // special effect for the last clearable sprite, else the column's effect
            if (liveCount == 0) {
                // liveCount is read after release, so 0 means this touch removed the last one.
                Effect.spawn(5, x, this.y);
            } else {
                Effect.spawn(Effect.columnEffects[column], x, this.y);
            }
            pushCount++;
        }

        Body.game.playHitEffect(stop);
    }

    // Applies the type-specific effect of a hit from direction (dx, dy).
    // Returns true when the hit removes this sprite.
    private boolean checkMove(int dx, int dy) {
        boolean ok = true;
        switch (type) {
            case 1:
                ok = false;
                break;
            case 2:                       // removed only on a later hit
                // The first hit only changes the frame; the second hit, with actionCount at 1,
                // removes the sprite.
                if (actionCount == 0) {
                    state = 0;
                    frameCursor = 1;
                    frameSeq = null;
                    ok = false;
                }
                break;
            case 3:
                SlotTimer enemy = Body.game.createItem();
                enemy.setPosition(x, y);
                enemy.start();
                break;
            case 6:
                frameCursor = 1;
                // Every type-7 sprite picks this up in update.
                specialPending = true;
                ok = false;
                break;
            case 7:
                // Type 7 becomes removable only after its wobble has reached state 3.
                if (state == 3) {
                    state = 13;
                    frameCursor = 4;
                } else {
                    ok = false;
                }
                break;
            case 10:                             // slide away in the direction of the hit
                // Only the sign matters and only one axis gets speed. bump passes the position
                // difference, so a neighbour pushes the sprite away from itself.
                if (dx > 0) {
                    velocityX = 56;
                } else if (dx < 0) {
                    velocityX = -56;
                } else if (dy > 0) {
                    velocityY = 56;
                } else if (dy < 0) {
                    velocityY = -56;
                }
                baseSpeed = 16;
                boost = 40;
                decayRate = 4;
                // In state 6 the sprite moves each tick until it meets another sprite or leaves
                // bounds.
                state = 6;
                ok = false;
                break;
            case 11:                             // launch 4 pieces outward in all directions
                int dir = 4;
                // This makes four pieces, 50 units out along up, down, right and left, each moving
                // outward at 50.
                while (--dir >= 0) {
                    Body body = Monster.obtain(1);
                    body.setPosition(x + DIR_DX[dir] * 50,
                            y + DIR_DY[dir] * 50);
                    body.velocityX = DIR_DX[dir] * 50;
                    body.velocityY = DIR_DY[dir] * 50;
                    body.updateScreen();
                }
                break;
            case 12:
                if (state == 0) {
                    frameCursor = 2;
                    state = 4;
                    // After 40 ticks, state 4 switches to the fall sequence in state 5. That ends
                    // back in state 0, where the next hit rearms it.
                    waitTicks = 40;             // ticks before the fall animation
                    ok = false;
                }
                break;
        }
        actionCount++;
        return ok;
    }

    // Hit from a neighbouring sprite; a removing hit starts a 3-tick delay
    // before the sprite goes away.
    private void bump(Actor other) {
        // The delayTicks check keeps a second bump from restarting a running countdown. The
        // countdown is only served in states 0, 3 and 4.
        if (checkMove(x - other.x, y - other.y) && delayTicks == 0) {
            delayTicks = 3;
        }
    }

    // --- lifecycle: update each frame ---

    // Installs an animation sequence (null for a single frame) and restarts it.
    private void setFrames(byte[] seq) {
        this.frameSeq = seq;
        frameCursor = 0;
    }

    // Per-tick update: advances the animation, drives the state machine and
    // removes the sprite when it is done.
    private void update() {
        if (dead) {
            return;
        }

        // Advance the animation frame
        int wrapped = 0;
        // wrapped is 1 only on the tick the sequence restarts; states 1, 2, 5 and 12 use it to end
        // a one-shot sequence.
        if (frameSeq != null) {
            frameCursor++;
            if (frameCursor >= frameSeq.length) {
                frameCursor = 0;  // wrap around animation cycle
                wrapped = 1;
            }
        }

        boolean finish = false;
        switch (state) {
            case 0:
            case 4:
                // delayTicks is tested before waitTicks, so a pending removal wins over the fall.
                if (delayTicks > 0 && --delayTicks <= 0) {
                    finish = true;
                } else if (waitTicks > 0 && --waitTicks <= 0) {
                    setFrames(ANIM_FALL);
                    state = 5;
                } else {
                    // animate when the diagonal sweep passes over this sprite
                    boolean ready = (type == 1
                            || (type == 2 && actionCount == 0))
                            && (spawnTimer == 0
                            && x + y >= sweepX
                            && x + y < sweepX + 80);

                    // The band is 80 wide and moves 40 per tick, so it covers a sprite for two
                    // ticks. The 3-frame sequences outlast that, so each pass starts them once.
                    if (ready) {
                        frameSeq
                                = (type == 1 ? ANIM_SHORT : ANIM_MID);
                        setFrames(frameSeq);
                        state = 1;
                    }
                }
                // specialPending stays set, but states 2 and 3 fall outside this case, so each
                // type-7 sprite wobbles once.
                if (type == 7 && specialPending) {
                    setFrames(ANIM_WOBBLE);
                    state = 2;
                }
                break;
            case 1:
                if (wrapped != 0) {
                    setFrames(null);
                    state = 0;
                }
                break;
            case 2:
                if (wrapped != 0) {
                    // hold the last frame of the wobble
                    setFrames(null);
                    // The wobble's last entry, 3, becomes the fixed frame.
                    frameCursor = ANIM_WOBBLE[ANIM_WOBBLE.length - 1];
                    state = 3;
                }
                break;
            case 3:
                if (delayTicks > 0) {
                    if (--delayTicks <= 0) {
                        finish = true;
                    }
                }
                break;
            case 5:
                if (wrapped != 0) {
                    setFrames(null);
                    state = 0;
                }
                break;
            case 6:
                bounceOff(0, 0, 760);
                // After a hit the sprite moves on in state 14, which skips this check.
                if (hit) {
                    int hitIdx = Body.game.findTargetIndex(
                            x + pushX, y + pushY, 760, 3);
                    if (hitIdx >= 0) {
                        Body.game.onPlayerHit(x + pushX, y + pushY);
                    }
                    state = 14;
                    break;
                }
                // fall through
            case 14:
                move();
                decayBoost();
                // stop against another sprite
                if (alignToNeighbor()) {
                    // Back in state 0 the sprite can be hit again.
                    state = 0;
                }
                if (isOutOfBounds()) {
                    dead = true;
                }
                break;
            case 10:
                // Type 8 starts in state 10, so it spawns one Monster on its first update. No case
                // handles state 11, which leaves the sprite idle and out of the scans.
                Monster monster = Monster.obtain(3);
                monster.setPosition(x, y);
                state = 11;
                break;
            case 12:
                if (wrapped != 0) {
                    finish = true;
                }
                break;
        }

        if (finish) {
            release();
            // dead is set before the neighbour loop, so this sprite skips itself.
            dead = true;
            Effect.spawn(6, x, y);
            // types 4 and 5 hit the sprites around them
            if (type == 4 || type == 5) {
                // A type-5 sprite bumps every type-4 and type-5 sprite wherever it is. Bumped ones
                // in state 0 finish 3 ticks later the same way, so the chain spreads one step
                // every 3 ticks.
                int idx = spriteCount;
                while (--idx >= 0) {
                    Actor other = ALL_SPRITES[idx];
                    if (other.dead) {
                        continue;
                    }
                    // type 5 reaches every type-4 and type-5 sprite
                    if (type == 5
                            && (other.type == 4 || other.type == 5)) {
                        other.bump(this);
                        continue;
                    }
                    // Other sprites are bumped only when their boxes overlap or share an edge.
                    if (other.overlaps(this)) {
                        other.bump(this);
                    }
                }
            }
            Body.game.playBreakCue(false);
        }

        // Dead sprites return early above, so only live ones get a new screen position.
        updateScreen();
    }

    // Removes the sprite from the slot, lane and clearable counters and
    // recomputes the lowest occupied slot and lane.
    private void release() {
        // Called once per removal: from a removing touch, or from a finished update.
        liveCount--;
        int oldSlot = minSlot;
        int oldLane = minLane;

        if (slot >= 0 && slot < 7) {
            slotCounts[slot]--;
            minSlot = 0;
            // Only slots 0-6 are scanned, so 7 results when all are empty.
            while (minSlot < 7 && slotCounts[minSlot] <= 0) {
                minSlot++;
            }
        }
        laneCounts[LANE_INDEX[column]]--;
        minLane = 0;
        // Lanes 0-2 are scanned, so 3 results when all are empty.
        while (minLane < 3 && laneCounts[minLane] <= 0) {
            minLane++;
        }
        // The hint is dismissed only when a lock is on and this removal moved its minimum.
        if ((lockSlot && oldSlot != minSlot)
                || (lockLane && oldLane != minLane)) {
            Body.game.dismissHint();
        }
    }

    // Tests whether the two sprites' rectangles overlap or share an edge segment.
    private boolean overlaps(Actor other) {
        // Each value is the overlap on one side using left edges x - offsetX. Two 80-wide boxes
        // with left edges 0 and 80 give dxA 0 and dxB 160.
        int dxA = x + width + other.offsetX - (other.x + offsetX);
        int dxB = other.x + other.width + offsetX - (x + other.offsetX);
        int dyA = y + height + other.offsetY - (other.y + offsetY);
        int dyB = other.y + other.height + offsetY - (y + other.offsetY);

        // One axis must overlap by more than 0 and the other by at least 0, so a shared edge
        // counts but a shared corner alone does not.
        if ((dxA > 0 && dxB > 0 && dyA >= 0 && dyB >= 0)
                || (dxA >= 0 && dxB >= 0 && dyA > 0 && dyB > 0)) {
            return true;
        }
        return false;
    }

    // Draws the current animation frame from this column's sheet.
    private void render(Graphics graphics) {
        int frame = frameCursor;
        if (frameSeq != null) {
            frame = frameSeq[frame];
        }
        // A type-8 sprite at sequence entry 3 draws tile 3 + 39 = 42.
        int tile = frame + FIRST_FRAMES[type];
        sheets[column].drawTile(graphics, screenX, screenY, tile);
    }

    // Stops a sliding sprite flush against the first live sprite it runs into.
    private boolean alignToNeighbor() {
        Body hitBody = null;
        int idx = spriteCount;
        while (--idx >= 0) {
            Actor other = ALL_SPRITES[idx];
            // Dead sprites and those in state 10 or above never stop a slider.
            if (other == this || other.dead || other.state >= 10) {
                continue;
            }
            // collideWith runs on the other sprite, so the result is read from other.hit.
            other.collideWith(this);
            if (other.hit) {
                hitBody = other;
                break;
            }
        }

        if (hitBody != null) {
            // Only the moving axis is snapped. Moving right, the left edge is set to the
            // neighbour's left edge minus this width, so the boxes touch.
            if (velocityX > 0) {
                x = hitBody.x + offsetX
                        - (hitBody.offsetX + width);
            } else if (velocityX < 0) {
                x = hitBody.x + hitBody.width + offsetX
                        - hitBody.offsetX;
            } else if (velocityY > 0) {
                y = hitBody.y + offsetY
                        - (hitBody.offsetY + height);
            } else if (velocityY < 0) {
                y = hitBody.y + hitBody.height + offsetY
                        - hitBody.offsetY;
            }
            velocityX = 0;
            velocityY = 0;
        }
        return hitBody != null;
    }

    // --- static sprite pool manager ---

    // Tests the player sprite against every live sprite, moves the player to the
    // nearest contact and lets the sprites touched there react. Returns true when
    // anything was hit.
    public static boolean scanFrom(BumpVisual sprite) {
        boolean found = false;
        // 256 means no contact chosen yet; reflect runs only when a smaller ratio was taken.
        int bestRatio = 256;                              // nearest contact found
        int bestPushX = 0;                              // x direction at the nearest contact
        int bestPushY = 0;                              // y direction at the nearest contact
        int touching = 0;                              // hit sprites lined up with the player

        int idx = spriteCount;
        while (--idx >= 0) {
            Actor other = ALL_SPRITES[idx];
            if (other.dead || other.state >= 10) {
                // Clearing hit here keeps stale flags from letting skipped sprites into the second
                // pass.
                other.hit = false;
                continue;
            }

            other.collideWith(sprite);
            if (!other.hit) {
                continue;
            }

            // whether the player's centre lies within the sprite across the direction of travel
            int left = other.x - other.offsetX;
            int top = other.y - other.offsetY;
            // pushX 0 means the contact is along y, so lining up is tested on x.
            if (other.pushX == 0) {
                other.linedUp = (sprite.x >= left && sprite.x < left + other.width);
            } else {
                other.linedUp = (sprite.y >= top && sprite.y < top + other.height);
            }
            if (other.linedUp) {
                touching++;
            }

            // a glowing player ignores sprites that are not ready
            if (other.bounceRatio < bestRatio) {
                // While the player glows, only ready sprites may set the bounce. The others still
                // count as found and can still be touched.
                if (other.isReady() || !sprite.glowing) {
                    bestRatio = other.bounceRatio;
                    bestPushX = other.pushX;
                    bestPushY = other.pushY;
                }
            }
            found = true;
        }

        // Reset between the two passes; onTouched adds to it.
        pushCount = 0;

        if (found) {
            if (bestRatio < 256) {
                sprite.reflect(sprite.velocityX, sprite.velocityY,
                        bestRatio, bestPushX, bestPushY, true);
            }

            int idx2 = spriteCount;
            while (--idx2 >= 0) {
                Actor other = ALL_SPRITES[idx2];
                // Touched are the hit sprites nearer than the chosen contact, which a glowing
                // player skipped, and those at exactly that ratio. If any hit sprite is lined up,
                // only lined-up ones at that ratio are touched.
                if (!other.hit) {
                    continue;
                }
                // only sprites at the nearest contact; if some are lined up with
                // the player, only those
                if (other.bounceRatio >= bestRatio
                        && (other.bounceRatio != bestRatio
                        || (touching != 0 && !other.linedUp))) {
                    continue;
                }
                // Every touched sprite gets the chosen contact's direction, not its own.
                other.onTouched(sprite, bestPushX, bestPushY);
            }
        }

        if (pushCount > 0) {
            // Three sprites hit add 3 to flashTimer, and add 3 coins when glowing or 1 otherwise.
            sprite.flashTimer += pushCount;
            // a glowing player gets one per sprite hit, otherwise one in total
            if (sprite.glowing) {
                sprite.coins += pushCount;
            } else {
                sprite.coins++;
            }
        }

        return found;
    }

    // Stores the game reference and fills the pool with new actors.
    public static void bindContext(GameScreen game) {
        Body.game = game;
        // Actors are created only here; acquire and tick just move them around the array.
        int needed = ALL_SPRITES.length;
        while (--needed >= 0) {
            ALL_SPRITES[needed] = new Actor();
        }
    }

    // Hands out the next free actor from the pool.
    public static Actor acquire() {
        // There is no bound check, so spriteCount must stay below the pool's 64 entries.
        return ALL_SPRITES[spriteCount++];
    }

    // Rewinds the pool and clears all counters and flags.
    public static void resetAll() {
        spriteCount = 0;
        bonusCount = 0;
        liveCount = 0;
        removedCount = 0;

        int idx = 7;
        while (--idx >= 0) {
            slotCounts[idx] = 0;
        }
        // 7 and 3 mark no occupied slot or lane, so the first setup lowers them.
        minSlot = 7;

        int idx2 = 4;
        while (--idx2 >= 0) {
            laneCounts[idx2] = 0;
        }
        minLane = 3;

        splitBlocks = false;
        lockLane = false;
        lockSlot = false;

        drawOrderReady = false;
        orderCursor = 0;
        specialPending = false;
        focus = null;
        // The first sweep waits this many ticks once the reveal has finished.
        spawnTimer = 30 + Dice.nextInt(30);
    }

    // Per-tick pool update. Until all sprites are revealed, reveals two per tick
    // in draw order; afterwards advances the sweep and updates every sprite,
    // moving removed ones behind the live ones.
    public static void tick() {
        removedCount = 0;
        if (!drawOrderReady) {
            int budget = 2;
            // Two sprites per tick, so 64 sprites take 32 ticks. With no sprites, drawOrderReady
            // becomes true on the first tick.
            while (--budget >= 0 && orderCursor < spriteCount) {
                Actor sprite = drawOrder[orderCursor];
                sprite.updateScreen();
                sprite.drawable = true;
                orderCursor++;
            }
            // The tick that completes the reveal still returns, so updates begin on the next tick.
            drawOrderReady = (orderCursor == spriteCount);
            return;
        }
        if (spawnTimer > 0) {
            spawnTimer--;
            if (spawnTimer == 0) {
                // The band restarts at -560 and gains 40 a tick, reaching 1680 after 56 ticks,
                // when a new wait is drawn.
                sweepX = -560;
            }
        } else {
            sweepX += 40;
            if (sweepX >= 1680) {
                spawnTimer = 30 + Dice.nextInt(30);
            }
        }

        int idx = spriteCount;
        // Walking down means the entry swapped in from the end was already updated this tick, so
        // it is not updated twice.
        while (--idx >= 0) {
            Actor sprite = ALL_SPRITES[idx];
            sprite.update();
            // Sprites killed by onTouched are compacted here too, since update returns at once for
            // them.
            if (sprite.dead) {
                // swap the dead sprite with the last live slot
                ALL_SPRITES[idx] = ALL_SPRITES[--spriteCount];
                ALL_SPRITES[spriteCount] = sprite;
                removedCount++;
            }
        }
    }

    // Shuffles the live sprites into drawOrder, the order in which tick() reveals them.
    public static void assignDrawOrder() {
        int idx = spriteCount;
        while (--idx >= 0) {
            drawOrder[idx] = null;
        }

        // Places sprites from the last down, each into the (skip + 1)-th empty entry after pos,
        // wrapping at spriteCount. An empty entry exists while remaining > 0.
        int remaining = spriteCount;
        int pos = 0;
        while (remaining > 0) {
            int skip = Dice.nextInt(remaining);
            while (skip >= 0) {
                pos++;
                // pos advances before it is tested, so the first search starts at index 1.
                if (pos >= spriteCount) {
                    pos = 0;
                }
                if (drawOrder[pos] == null) {
                    skip--;
                }
            }
            drawOrder[pos] = ALL_SPRITES[--remaining];
        }
    }

    // Draws every revealed sprite.
    public static void drawAll(Graphics graphics) {
        // Clip to the playfield
        graphics.setClip(0, 0, 240, 300);
        int idx = spriteCount;
        // Drawn from the highest index down, so lower entries end up on top.
        while (--idx >= 0) {
            if (!ALL_SPRITES[idx].drawable) {
                continue;
            }
            ALL_SPRITES[idx].render(graphics);
        }
    }

    // Shifts every live sprite by (dx, dy).
    public static void nudgeAll(int dx, int dy) {
        int idx = spriteCount;
        // Hidden sprites move too, so they are in place when revealed.
        while (--idx >= 0) {
            ALL_SPRITES[idx].nudge(dx, dy);
        }
    }

    // Loads the four column sheets and centres them.
    public static void loadSheets(GameScreen game) throws IOException {
        for (int i = 0; i < 4; i++) {
            // Sheet i serves column i; render picks the sheet by column.
            sheets[i] = game.loadSprite(
                    TILE_WIDTHS[i], TILE_HEIGHTS[i]);
            sheets[i].centre();
        }
    }

}
