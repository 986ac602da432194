/*
 * Keeps a pool of sixteen monsters typed by kind, updated, pruned and drawn in the same
 * swap-remove way as the ball pool. Kinds 0 and 1 move and are removed on reaching a slot at
 * distance 760 (after onPlayerHit) or on leaving the bounds. Kinds 2 and 3 are static traps:
 * tryAttack, called from a jumping ball's update, tests the ball against each one and starts its
 * pull-in spiral. init must run before obtain.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends Body
{
    public static final int[] tileWidths = { 9, 10, 32, 0 };
    public static final int[] tileHeights = { 9, 10, 32, 0 };
    /**
     * Only kind 0 gets a nonzero body size here; every other kind gets 0 width and height from
     * setType.
     */
    private static final int[] widths  = { 66, 0, 0, 0 };
    private static final int[] heights = { 66, 0, 0, 0 };

    // Animations
    private static final byte[] animFrames = { 0, 1, 2 };

    // Static references

    public static GameScreen engine;
    public static TileSprite[] sprites = new TileSprite[3];

    // Static pool

    public static Monster[] pool = new Monster[16];
    public static int activeCount;
    // Animation
    private byte[] frames;
    private int frameIndex;

    // Helpers

    private void setType(int newType)
    {
        super.resetVelocity();
        kind = newType;
        width = widths[newType]; height = heights[newType];
        offsetX = width >> 1; offsetY = height >> 1;
        frames = null; frameIndex = 0;

        // Only kind 2 cycles through animFrames; kind 1 sets frameIndex directly, and other kinds
        // keep frame 0.
        switch (newType) {
            case 2:  frames = animFrames; break;
        }
    }

    // Update

    private void updateMonster()
    {
        if (frames != null) {
            if (++frameIndex >= frames.length) frameIndex = 0;
        }

        switch (kind) {
            case 1:
                // With frames null, drawAll uses this index as the tile: 0 or 1 from the sign of
                // velocityY, otherwise 2 or 3 from velocityX.
                if (velocityY < 0)      frameIndex = 0;
                else if (velocityY > 0) frameIndex = 1;
                else if (velocityX < 0) frameIndex = 2;
                else if (velocityX > 0) frameIndex = 3;
                break;
        }

        // Only types 0 and 1 collide with the slots
        if (kind == 0 || kind == 1) {
            bounceOff(0, 0, 760);

            if (hit) {
                int target = engine.findTargetIndex(x + pushX, y + pushY,
                                                     760, 3);
                if (target >= 0) {
                    // The return skips move and updateScreen, so the monster is removed at its
                    // current position.
                    engine.onPlayerHit(x + pushX, y + pushY);
                    dead = true;
                    return;
                }
            }
        }

        move(); updateScreen();
        if (isOutOfBounds()) dead = true;
    }

    public final void kill()
    {
        dead = true;
    }

    // Static methods

    public static void init(GameScreen game)
    {
        engine = game;
        int i = pool.length;
        while (--i >= 0) {
            pool[i] = new Monster();
        }
    }

    public static Monster obtain(int type)
    {
        Monster monsterInstance = pool[activeCount++];
        // setType reinitialises motion, size and animation, so reused entries keep nothing from
        // their last use.
        monsterInstance.setType(type);
        return monsterInstance;
    }

    public static boolean tryAttack(BumpVisual sprite)
    {
        boolean found = false;
        for (int i = activeCount; !found && --i >= 0; ) {
            Monster monsterInstance = pool[i];
            if (monsterInstance.kind == 2
             || monsterInstance.kind == 3) {
                // Kind 2 has a reach of 120 and kind 3 a reach of 40. The loop stops at the first
                // hit, which sends the ball into state 6 around that monster.
                int range = monsterInstance.kind == 2 ? 120 : 40;
                sprite.bounceOff(monsterInstance.x, monsterInstance.y, range);
                if ((found = sprite.hit)) sprite.knockBackFrom(monsterInstance);
            }
        }
        return found;
    }

    public static void updateAll()
    {
        for (int i = activeCount; --i >= 0; ) {
            Monster monsterInstance = pool[i];
            monsterInstance.updateMonster();
            if (monsterInstance.dead) {
                // Downward iteration lets the entry swapped in from the end skip a second update
                // in this pass.
                pool[i] = pool[--activeCount];
                pool[activeCount] = monsterInstance;
            }
        }
    }

    public static void drawAll(Graphics g)
    {
        for (int i = activeCount; --i >= 0; ) {
            Monster monsterInstance = pool[i];
            // Kind 3 has no entry among the three sprites and is never drawn.
            if (monsterInstance.kind < 3) {
                int frame = monsterInstance.frameIndex;
                if (monsterInstance.frames != null) {
                    frame = monsterInstance.frames[monsterInstance.frameIndex];
                }
                sprites[monsterInstance.kind].drawTile(g, monsterInstance.screenX, monsterInstance.screenY, frame);
            }
        }
    }

    public static void resetAll()
    {
        activeCount = 0;
    }
}
