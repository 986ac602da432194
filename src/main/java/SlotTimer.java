/*
 * Pooled homing objects that fly outward from where they start and turn toward the position of the
 * index that game.findNearestIndex returns. They die either after triggering a power-up on a
 * target or on reaching the edge. setup must run first: it sets the shared game reference, fills a
 * pool of four and starts the two shared animations. Each frame, updateAll advances those
 * animations, moves every active entry through decide and swaps dead ones past poolSize; renderAll
 * draws a trail, a shadow and the body tile. pickIndex separately chooses one of seven kinds, with
 * weights that depend on amount relative to total.
 */
import javax.microedition.lcdui.Graphics;

public final class SlotTimer extends Body {

    public static final int[] targetMap = {-1, -1, -1, -1, -1, -1, 4};
    public static final int[] forcedSequence = null;
    public static final int[] durations = {0, 0, 200, 200, 1, 1, 200};
    public static final int[] weights = {2, 3, 6, 3, 2};
    public static final int[][] table = {{3, 2, 1, 0, 0}, {1, 1, 1, 1, 1}, {1, 2, 3, 3, 3}, {3, 3, 3, 3, 3}, {3, 3, 3, 2, 1}, {3, 3, 3, 2, 1}, {1, 2, 3, 3, 3}};
    private static final byte[] pathA = {0, 1, 2, 1};
    private static final byte[] pathB = {0, 1, 2, 3, 4};
    private static SlotTimer[] pool = new SlotTimer[4];
    private static int poolSize;
    public static TileSprite bodySprite;
    public static TileSprite shadowSprite;
    public static TileSprite trailSprite;
    private static FrameSequence animA;
    private static FrameSequence animB;
    private static int seqIndex;
    public int variant;
    public int historyCount;
    public int[] historyX = new int[3];
    public int[] historyY = new int[3];

    public static int pickIndex(int[] counts, int total, int amount) {
        if (forcedSequence != null) {
            int forced = forcedSequence[seqIndex];
            if (++seqIndex >= forcedSequence.length) {
                seqIndex = 0;
            }
            return forced;
        }

        // A kind is available only when none of it exists yet. A kind named in targetMap is also
        // excluded while its mapped kind has a count, so any kind 6 present excludes kind 4.
        boolean[] available = new boolean[7];

        for (int k = 7; --k >= 0; ) {
            available[k] = counts[k] == 0;
        }

        for (int j = 7; --j >= 0; ) {
            if (counts[j] > 0 && targetMap[j] >= 0) {
                available[targetMap[j]] = false;
            }
        }

        // amount/total is taken in sixteenths, and the weights, which sum to 16, are subtracted
        // from the last band down. amount equal to total ends at band 0, and a quarter (4) ends at
        // band 3.
        int remaining = (amount << 4) / total;
        int band = weights.length;

        while ((remaining -= weights[--band]) > 0) {
        }

        int weightSum = 0;
        for (int t = 0; t < 7; ++t) {
            if (available[t]) {
                weightSum += table[t][band];
            }
        }

        // The roll is spent across the available kinds in order, subtracting each kind's weight
        // for the band until it goes negative, and that kind is returned.
        int roll = Dice.nextInt(weightSum);

        int index = 0;
        while (!available[index] || (roll -= table[index][band]) >= 0) {
            ++index;
        }
        return index;
    }

    public final void init(int variant) {
        super.resetVelocity();
        this.variant = variant;
    }

    public final void start() {
        // The starting position becomes the velocity direction, so the object heads away from the
        // origin at baseSpeed + boost; at the origin a random heading is used instead.
        velocityX = x;
        velocityY = y;
        historyCount = 0;

        baseSpeed = 18;
        boost = 18;
        decayRate = 3;

        if (velocityX == 0 && velocityY == 0) {
            setHeading(Dice.nextInt(256));
            return;
        }

        applyMaxSpeed();
    }

    private void decide() {
        recordHistory();
        move();
        updateScreen();
        decayBoost();

        int dist;
        // At 880 world units from the origin the object dies. From 720 units it tries
        // game.findTargetIndex and, on success, applies its variant there as a power-up.
        if ((dist = GameScreen.approxLength(x, y)) >= 880) {
            dead = true;
            return;
        }

        int target;
        if (dist >= 720 && (target = game.findTargetIndex(x, y, dist, 4)) >= 0) {
            game.applyPowerUp(variant, target);
            dead = true;
        } else {

            int nearest = game.findNearestIndex(x, y);
            int offsetX = game.getOffsetX(nearest);
            int offsetY = game.getOffsetY(nearest);
            int dx = offsetX - x;
            int dy = offsetY - y;
            // The sign of the cross product of the velocity and the offset to the nearest point
            // tells which side that point lies on, and so chooses a turn of +4 or -4.
            if ((velocityX * dy) - (velocityY * dx) > 0) {
                rotate(4);
            } else {
                rotate(-4);
            }
        }
    }

    private void recordHistory() {
        // Keeps the last three screen positions, newest first; the trail is drawn at the oldest
        // only once all three are filled.
        if (historyCount < historyX.length) {
            historyCount++;
        }
        for (int i = historyCount; --i > 0; ) {
            historyX[i] = historyX[i - 1];
            historyY[i] = historyY[i - 1];
        }

        historyX[0] = screenX;
        historyY[0] = screenY;
    }

    private void render(Graphics graphics) {
        if (historyCount == 3) {
            trailSprite.drawTile(graphics, historyX[2], historyY[2],
                    animB.value);
        }

        shadowSprite.drawTile(graphics, screenX, screenY, animA.value);
        bodySprite.drawTile(graphics, screenX, screenY, variant);
    }

    public static void setup(GameScreen game) {
        Body.game = game;

        for (int i = 4; --i >= 0; ) {
            pool[i] = new SlotTimer();
        }

        animA = new FrameSequence();
        animA.play(pathA, 2);

        animB = new FrameSequence();
        animB.play(pathB, 1);
    }

    public static SlotTimer acquire() {
        return pool[poolSize++];
    }

    public static void resetPool() {
        poolSize = 0;
        seqIndex = 0;
    }

    public static void updateAll() {
        animA.advance();
        animB.advance();

        int i = poolSize;
        while (--i >= 0) {
            SlotTimer enemy;
            (enemy = pool[i]).decide();

            if (enemy.dead) {
                // Swapping the dead entry past poolSize frees it for acquire, and the downward
                // walk means the entry moved into slot i was already updated.
                pool[i] = pool[--poolSize];
                pool[poolSize] = enemy;
            }
        }
    }

    public static void renderAll(Graphics graphics) {
        for (int i = poolSize; --i >= 0; ) {
            pool[i].render(graphics);
        }
    }
}
