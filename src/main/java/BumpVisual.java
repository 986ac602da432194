/*
 * Runs a fixed pool of six pooled ball sprites through an integer state machine: appearing on a
 * paddle slot, orbiting it, being launched, flying, bouncing off the slot ring or monsters, and
 * being removed. init must run before obtain, which hands out the next free pool entry. updateAll
 * packs dead entries past activeCount so live ones stay in the front. The static flags
 * (launchPending, grabbed, splitPending, flashPending, canTrack, resetPending) act as events
 * shared by every live sprite during one update pass. drawAll draws the bodies and drawOverlay
 * draws the trails and tracking markers.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BumpVisual extends Body
{
    // --- Animation sequences ---

    private static final byte[] JUMP_SEQ  = { 2, 3, 4 };
    private static final byte[] HIT_SEQ   = { 5, 6, 7 };
    private static final byte[] IDLE_SEQ  = { 0, 1, 2, 3 };
    /**
     * Nine entries, so spawn and startFlee leave states 0 and 4 on the ninth update: frameIndex
     * goes 1..8, then reaches 9 and wraps.
     */
    private static final byte[] FULL_SEQ  = { -1, 0, 1, 2, 3, 4, 5, 6, 7 };
    /**
     * Indexed by trail position; drawEffects picks the lit set while the sprite is glowing.
     */
    private static final byte[] SHADOW_FRAMES     = { 1, 1, 1, 1 };
    private static final byte[] SHADOW_FRAMES_LIT = { 8, 8, 8, 8 };

    /**
     * drawEffects walks this from the end, so the first trail image uses 8. Example: velocityX 42
     * and baseSpeed 42 give 42*8/336 = 1 pixel behind for 8, and 5 pixels for 44.
     */
    private static final int[] TRAIL_OFFSETS = { 44, 30, 18, 8 };
    /**
     * Added to the two split copies' paddleOffset; the loop runs i=1 then i=0, so the copies get
     * +4 then -4.
     */
    private static final int[] SPLIT_OFFSETS = { -4, 4 };

    // --- Static resources ---

    public static TileSprite smallSheets;
    public static TileSprite largeSheets;
    public static TileSprite shadowSheet;
    /**
     * Shared by all sprites; updateAll advances it once per pass, and its value is the tile of the
     * tracking marker.
     */
    public static FrameSequence trailPlayer;

    // --- Static pool ---

    private static BumpVisual[] pool = new BumpVisual[6];
    /**
     * ballCount rises in spawn and once for each split copy. It falls only when a lost sprite
     * finishes state 11.
     */
    public static int activeCount, ballCount;

    // --- Static events ---

    public static boolean bossMode;
    /**
     * launchPending lasts a single pass, because updateAll clears it at the end. resetPending is
     * cleared only by resetAll, and while it is set every jumping sprite moves to state 12.
     */
    public static boolean launchPending, resetPending;
    /**
     * splitPending is used up by the first launch that sees it. grabbed holds airborne sprites
     * still in state 1 and turns slot catches into orbits instead of relaunches.
     */
    public static boolean splitPending, grabbed;
    /**
     * flashPending is used up by updateFlash. canTrack is copied into chasing at each launch.
     */
    public static boolean flashPending, canTrack;

    // --- Instance state ---

    public int state;
    /**
     * Set to -1 by resetVelocity and incremented by each launch, so 0 after the first launch.
     * isAirborne and resetBaseSpeed read it.
     */
    public int airTime;
    public int coins;
    public int flashTimer;
    /**
     * A slot index. paddleOffset is the angle from that slot, kept within plus or minus
     * game.paddleHalfWidth by placeAt and the orbit code.
     */
    public int paddle;
    public int paddleOffset;
    public int direction;
    public int targetId;
    /**
     * Counts updates since the last launch, catch or score; drawEffects draws at most this many
     * trail images, up to four.
     */
    public int hitTimer;
    /**
     * While positive, slot collisions in states 2 and 10 are skipped. It is decremented at the end
     * of update.
     */
    public int cooldown;
    public Monster knockSource;
    /**
     * arcAngle stays in 0..255. arcStep is ±8 and grows in size each update. arcFrames is the
     * remaining distance to knockSource and shrinks by 6 per update.
     */
    public int arcAngle;
    public int arcStep;
    public int arcFrames;
    public byte[] frames;
    public int frameIndex;
    public boolean glowing;
    public boolean chasing;
    public boolean dying;

    // --- Static methods ---

    public static void init(GameScreen game)
    {
        // Shared by every Body through the static field, so this must run before any sprite is
        // obtained or updated.
        Body.game = game;

        int i = pool.length;
        while (--i >= 0) {
            pool[i] = new BumpVisual();
        }

        trailPlayer = new FrameSequence();
        // play with no loop limit, so the marker sequence repeats for as long as trailPlayer is
        // advanced.
        trailPlayer.play(IDLE_SEQ);
    }

    public static BumpVisual obtain()
    {
        // state is not cleared here, so callers such as spawn must set it before the next
        // updateAll.
        BumpVisual sprite = pool[activeCount++];
        sprite.resetVelocity();
        return sprite;
    }

    public static BumpVisual peekPool()
    {
        return activeCount > 0 ? pool[0] : null;
    }

    public static void resetAll()
    {
        ballCount = 0;
        activeCount = 0;
        resetFlags();
        resetPending = false;
    }

    public static void resetFlags()
    {
        canTrack = false;
        flashPending = false;
        grabbed = false;
        splitPending = false;
    }

    public static void updateAll()
    {
        trailPlayer.advance();
        // Iterating downward means the entry swapped in from the end has already been updated this
        // pass. Example: with activeCount 3 and pool[1] dead, pool[1] takes pool[2], the dead one
        // moves to slot 2, and activeCount becomes 2.
        for (int i = activeCount; --i >= 0; ) {
            BumpVisual sprite = pool[i];
            sprite.update();
            if (sprite.dead) {
                pool[i] = pool[--activeCount];
                pool[activeCount] = sprite;
            }
        }
        launchPending = false;
    }

    private static void requestLaunch()
    {
        launchPending = true;
    }

    public static void launchAll()
    {
        // Sets the same flag once per live sprite, so the effect equals one set when activeCount >
        // 0 and nothing when it is 0.
        for (int i = activeCount; --i >= 0; ) {
            requestLaunch();
        }
    }

    public static void drawAll(Graphics g)
    {
        for (int i = activeCount; --i >= 0; ) {
            pool[i].drawBody(g);
        }
    }

    public static void drawOverlay(Graphics g)
    {
        for (int i = activeCount; --i >= 0; ) {
            pool[i].drawEffects(g);
        }
    }

    public static void loadImages(GameScreen resources)
        throws IOException
    {
        smallSheets = resources.loadSprite(9, 9);
        smallSheets.centre();

        largeSheets = resources.loadSprite(27, 27);
        largeSheets.centre();

        // Shares an existing GameScreen tile sheet instead of loading a new one.
        shadowSheet = resources.itemTiles[2];
    }

    // --- Constructor (pooled) ---

    private BumpVisual()
    {
        width = height = 66;
        offsetX = offsetY = 30;
    }

    // --- Helpers ---

    public final void resetVelocity()
    {
        // Besides Body's motion reset, this clears per-flight fields. airTime -1 marks a sprite
        // that has not been launched yet.
        super.resetVelocity();
        flashTimer = 0;
        coins = 0;
        airTime = -1;
        dying = chasing = glowing = false;
        frameIndex = 0;
        frames = null;
    }

    public final boolean isAirborne()
    {
        return airTime >= 0;
    }

    private void setFrames(byte[] seq)
    {
        // With null frames, drawBody uses frameIndex itself as the tile, and update never raises
        // "last".
        frames = seq;
        frameIndex = 0;
    }

    public final void spawn()
    {
        paddle = game.findClosestSlot();
        // init true sets direction from offset 0, which gives 1.
        placeAt(paddle, 0, true);
        setFrames(FULL_SEQ);
        updateScreen();
        ballCount++;
        state = 0;
    }

    public final void startFlee()
    {
        setFrames(FULL_SEQ);
        state = 4;
    }

    // --- Placement ---

    private void placeAt(int paddle, int offset, boolean init)
    {
        // Example: with halfWidth 20, offset 25 becomes 20 and offset -25 becomes -20.
        if (offset >= game.paddleHalfWidth) {
            offset = game.paddleHalfWidth;
        } else if (-offset >= game.paddleHalfWidth) {
            offset = -game.paddleHalfWidth;
        }

        this.paddle = paddle;
        paddleOffset = offset;
        hitTimer = 0;

        // The slot angle plus the offset, placed at distance 736, the same figure update passes to
        // bounceOff and findTargetIndex.
        int pos = offset + game.getAngle(paddle);
        x = game.scaleX(pos, 736);
        y = -game.scaleY(pos, 736);

        // Starts the orbit moving back toward the slot centre: a positive offset gives -1.
        if (init) direction = offset > 0 ? -1 : 1;
    }

    // --- Update ---

    private void update()
    {
        // True only on the update where the frame index wraps; states 0, 4, 7, 11 and 12 wait for
        // it.
        boolean last = false;
        if (frames != null) {
            if (++frameIndex >= frames.length) {
                frameIndex = 0;
                last = true;
            }
        }

        switch (state) {
            case 0:  // Appearing
                placeAt(paddle, paddleOffset, false);
                if (last) {
                    setFrames(null);
                    game.clearHint();
                    state = 1;
                }
                break;

            case 1:  // Orbiting
                placeAt(paddle, paddleOffset, false);
                updateFlash();

                // A sprite that has already flown relaunches at once unless grabbed. Setting the
                // shared flag also launches lower-index sprites that are orbiting later in this
                // same pass.
                if (!grabbed && airTime >= 0) {
                    launchPending = true;
                }
                if (launchPending) {
                    launch(null);
                    break;
                }

                if (grabbed && airTime >= 0) break;

                // Example: halfWidth 10, offset 9 and direction 1 give 11, which clamps to 10 and
                // reverses direction.
                paddleOffset += direction * 2;
                if (paddleOffset >= game.paddleHalfWidth) {
                    paddleOffset = game.paddleHalfWidth; direction = -1;
                }
                else if (-paddleOffset >= game.paddleHalfWidth) {
                    paddleOffset = -game.paddleHalfWidth; direction = 1;
                }
                break;

            case 2:  // Jumping
                if (resetPending) {
                    setFrames(JUMP_SEQ);
                    state = 12;
                    break;
                }

                // Aims the velocity straight at the target slot's offset, and applyMaxSpeed then
                // rescales that raw difference.
                if (chasing) {
                    int targetX = game.getOffsetX(targetId);
                    int targetY = game.getOffsetY(targetId);
                    velocityX = targetX - x; velocityY = targetY - y;
                    applyMaxSpeed();
                }

                // A monster hit calls knockBackFrom (state 6), so this skips moving for this
                // update.
                if (Monster.tryAttack(this)) break;

                if (cooldown == 0) {
                    // bounceOff sets hit, pushX and pushY, which the catch test below reads.
                    bounceOff(0, 0, 736);

                    if (hit) {
                        // A slot at the pushed position catches the sprite; with no slot there it
                        // goes into free flight (state 10).
                        int dest = game.findTargetIndex(x + pushX, y + pushY,
                                                         736, 3);
                        if (dest >= 0) {
                            updateFlash();
                            x += pushX; y += pushY;
                            paddle = dest;
                            int pos = game.angleFromVector(x, y, 736);
                            // The offset is recomputed from the sprite's real angle, so the
                            // relaunch heading matches the point of contact.
                            paddleOffset = game.angleDiff(pos, dest);
                            if (grabbed) {
                                placeAt(paddle, paddleOffset, false);
                                state = 1;
                            } else {
                                launch(null);
                            }
                            hitTimer = 0;
                            break;
                        }
                        state = 10;
                        break;
                    }
                }

                move();
                decayBoost();
                hitTimer++;

                // A sprite marked dying still moves but cannot score.
                if (dying) break;
                if (bossMode) {
                    GameEngine.checkHit(this);
                    break;
                }

                if (Actor.scanFrom(this)) {
                    game.showBonusScore(coins);
                    // Glowing sprites clear coins after each bonus, while others keep adding to
                    // them until the next launch pays them out.
                    if (glowing) coins = 0;
                    hitTimer = 0;
                    chasing = false;
                }
                break;

            case 4:  // Fleeing
                if (last) {
                    dying = true;
                    setFrames(null);
                    state = 5;
                }
                break;

            case 6:  // Pulled in by monster
                // Spiral in towards the monster
                if (arcStep < 0) arcStep--; else arcStep++;
                arcFrames -= 6;

                // Example: starting 60 away, arcFrames reaches 0 after 10 updates, and the sprite
                // then snaps onto the monster.
                if (arcFrames <= 0) {
                    x = knockSource.x; y = knockSource.y;
                    setFrames(JUMP_SEQ);
                    state = 7;
                    break;
                }

                arcAngle += arcStep;
                // Wraps into the 0..255 range, so the angle can keep turning either way.
                if (arcAngle < 0) arcAngle += 256;
                else if (arcAngle >= 256) arcAngle -= 256;

                // The offset from the monster comes from arcAngle and the shrinking arcFrames, in
                // the same way placeAt uses 736.
                x = knockSource.x + game.scaleX(arcAngle, arcFrames);
                y = knockSource.y - game.scaleY(arcAngle, arcFrames);
                break;

            case 7:  // Caught animation
                if (last) {
                    game.fireShot();
                    dead = true;
                }
                break;

            case 10: // Free flight
                move();
                if (isOutOfBounds()) {
                    // Receives ballCount before this sprite is subtracted, which happens only when
                    // state 11's animation ends. The return also skips the cooldown decrement and
                    // the hit reset for this update.
                    game.onBallLost(ballCount);
                    setFrames(JUMP_SEQ);
                    state = 11;
                    return;
                }
                if (cooldown > 0) break;
                // Turn away from a slot the sprite passes over
                int nearLen = GameScreen.approxLength(x, y);
                int grabIndex;
                if ((grabIndex = game.findTargetIndex(x, y, nearLen, 3)) >= 0) {
                    int angle = game.angleFromVector(x, y, nearLen);
                    paddleOffset = game.angleDiff(angle, grabIndex);
                    // The velocity is set to the position vector and turned 20 one way or the
                    // other, depending on which side of the slot the sprite is. Then comes one
                    // extra move, and a cooldown of 2 so the turn does not fire again next update.
                    if (paddleOffset < 0) {
                        velocityX = x; velocityY = y;
                        rotate(-20);
                    } else {
                        velocityX = x; velocityY = y;
                        rotate(20);
                    }
                    clampSpeed(64);
                    move();
                    cooldown = 2;
                }
                break;

            case 11: // Out of bounds
                if (last) {
                    ballCount--;
                    dead = true;
                }
                break;

            case 12: // Removal after reset
                if (last) dead = true;
                break;
        }

        // Clearing hit here stops a collision flag from carrying into the next update.
        if (cooldown > 0) cooldown--;
        updateScreen();
        hit = false;
    }

    // --- Monster pull ---

    public final void knockBackFrom(Monster monster)
    {
        knockSource = monster;
        int dx = x - monster.x;
        int dy = y - monster.y;
        // The cross product's sign picks the spiral's direction. Example: monster at the origin,
        // sprite at (10,0) moving (0,5): cross = 50, so arcStep stays +8.
        int cross = velocityY * dx - velocityX * dy;
        arcStep = 8;
        if (cross < 0) {
            arcStep = -arcStep;
        }
        arcFrames = GameScreen.approxLength(dx, dy);
        arcAngle = game.angleFromVector(dx, dy, arcFrames);
        state = 6;
    }

    // --- Bouncing ---

    public final void reflect(int vx, int vy, int scale, int flipX, int flipY, boolean absorb)
    {
        // Shifts the position by (scale*v>>8) - v. scale 256 leaves it unchanged; scale 128 with
        // vx 10 moves x by -5.
        x += (scale * vx >> 8) - vx;
        y += (scale * vy >> 8) - vy;
        if (flipX != 0) {
            vx = -vx;
        }
        if (flipY != 0) {
            vy = -vy;
        }

        int absX = vx > 0 ? vx : -vx;
        int absY = vy > 0 ? vy : -vy;

        // Add a random sideways nudge to near-axis bounces
        if (flipX != 0 && absX > absY * 5) {
            absX = (absX >> 3) + Dice.nextInt(absX >> 4);
            int sign = Dice.nextBoolean() ? -1 : 1;
            if (vy < 0) {
                vy -= absX;
            } else if (vy > 0) {
                vy += absX;
            } else {
                vy += absX * sign;
            }
        }
        if (flipY != 0 && absY > absX * 5) {
            int nudge = (absY >> 3) + Dice.nextInt(absY >> 4);
            int sign = Dice.nextBoolean() ? -1 : 1;
            if (vx < 0) {
                vx -= nudge;
            } else if (vx > 0) {
                vx += nudge;
            } else {
                vx += nudge * sign;
            }
        }
        velocityX = vx;
        velocityY = vy;

        // Absorbing resets the speed from airTime and checks it against the slot ring. If
        // bounceRatio>>8 is below 10, baseSpeed becomes baseSpeed*ratio/2560: ratio 1280 with base
        // 50 gives 25, raised to 33. Boost and decay are cleared.
        if (absorb) {
            resetBaseSpeed();
            applyMaxSpeed();
            bounceOff(0, 0, 736);
            if (bounceRatio >> 8 < 10) {
                baseSpeed = bounceRatio * baseSpeed / 2560;
                if (baseSpeed < 33) {
                    baseSpeed = 33;
                }
                applyMaxSpeed();
            }
            decayRate = 0;
            boost = 0;
            return;
        }

        int speed;
        // A bounce faster than baseSpeed, capped at 60, becomes the new base with a decaying
        // boost. Example: speed 70 and base 42 give base 60 and boost 18.
        if ((speed = GameScreen.approxLength(vx, vy)) > baseSpeed) {
            if (speed > 60) {
                speed = 60;
            }
            boost = speed - baseSpeed;
            baseSpeed = speed;
            decayRate = 3;
        }
        applyMaxSpeed();
    }

    public final void launchAt(int heading, boolean fast)
    {
        if (fast) {
            baseSpeed = 50;
            boost = 32;
            decayRate = 4;
        } else {
            baseSpeed = 42;
            boost = 24;
            decayRate = 3;
        }
        setHeading(heading);
        state = 2;
    }

    // --- Flash ---

    private void updateFlash()
    {
        if (flashPending) {
            flashPending = false;
            glowing = true;
            setFrames(HIT_SEQ);
        }
        else if (glowing && flashTimer > 0) {
            glowing = false;
            setFrames(null);
        }
        flashTimer = 0;
    }

    // --- Launch ---

    private void launch(BumpVisual source)
    {
        // Faces the slot angle plus half of the 256-unit turn, minus 1.25 times the offset.
        // Example: offset 8 gives angle+118, and offset -8 gives angle+138.
        int heading = game.getAngle(paddle) + 128 - (paddleOffset + (paddleOffset >> 2));
        airTime++;
        // Uses the incremented airTime: the first launch gives 42, and airTime 6 or more caps at
        // 54.
        resetBaseSpeed();
        boost = 24; decayRate = 3;
        setHeading(heading);
        // Keeps the slot it just left from catching the sprite on the next update.
        cooldown = 2;

        chasing = canTrack;
        if (chasing) targetId = GameScreen.otherPaddle(paddle);

        if (source != null && source.glowing) {
            glowing = true;
            setFrames(HIT_SEQ);
        }

        // Split into two copies
        if (splitPending) {
            // Cleared before the copies launch, so their own launch calls do not split again. The
            // copies are added past this pass's range in updateAll, so each is updated here once,
            // directly.
            splitPending = false;
            for (int i = 2; --i >= 0; ) {
                BumpVisual copy = obtain();
                copy.placeAt(paddle, paddleOffset, false);
                copy.paddleOffset += SPLIT_OFFSETS[i];
                copy.launch(this);
                copy.update();
                ballCount++;
            }
        }

        dying = false;
        // Pays out for the current slot, the flight count and the collected coins, then resets
        // coins for the next flight.
        game.rewardBounce(paddle, airTime, coins);
        coins = 0;
        state = 2;
    }

    private void resetBaseSpeed()
    {
        baseSpeed = 42 + (airTime << 1);
        if (baseSpeed > 54) baseSpeed = 54;
    }

    // --- Drawing ---

    private void drawBody(Graphics g)
    {
        int frame = frameIndex;
        if (frames != null) frame = frames[frame];

        // Only states 0 and 4 use the large sheet.
        if (state != 0 && state != 4) {
            smallSheets.drawTile(g, screenX, screenY, frame);
        } else {
            largeSheets.drawTile(g, screenX, screenY, frame);
        }
    }

    private void drawEffects(Graphics g)
    {
        // Trail while flying
        boolean moving = state == 2 || state == 10;
        if (moving) {
            byte[] shadowFrames = glowing ? SHADOW_FRAMES_LIT : SHADOW_FRAMES;
            int i = TRAIL_OFFSETS.length;
            // Draws min(hitTimer, 4) images, starting at the nearest offset, so the trail grows
            // back after each catch or score.
            for (int d = 0; d < hitTimer && --i >= 0; d++) {
                int sx = screenX - velocityX * TRAIL_OFFSETS[i] / (baseSpeed << 3);
                int sy = screenY - velocityY * TRAIL_OFFSETS[i] / (baseSpeed << 3);
                smallSheets.drawTile(g, sx, sy, shadowFrames[i]);
            }
        }

        // Tracking marker
        if (chasing) {
            shadowSheet.drawTile(g, screenX, screenY, trailPlayer.value);
        }
    }
}
