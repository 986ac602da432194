/*
 * Runs short frame animations from a fixed pool of 32 preallocated Effect objects, drawn with one
 * TileSprite per type. spawn takes the next unused pool entry, converts its world position to
 * screen pixels once, and starts the frame list for its type; updateAll advances each active entry
 * and drawAll draws them. Active entries always occupy pool[0..count), so initPool must run before
 * spawn, and reset frees all of them at once.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect extends FrameSequence {

    public static final int[] columnEffects = {1, 2, 3, 4};
    public static final int[] widths = {26, 14, 24, 24, 14, 50, 28};
    public static final int[] heights = {26, 14, 24, 14, 24, 50, 28};
    private static final byte[][] frameIndices = {{0, 1, 2, 3, 4, 5, 6}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5, 6, 7, 8}, {0, 1, 2, 3, 4}};
    private static final int[] colors = null;
    private static final byte[][] widthTable = null;
    private static final byte[][] heightTable = null;
    private static final int[] typeIndices = {0, 1, 2, 3, 4, 5, 6};
    public static TileSprite[] sprites = new TileSprite[7];
    private static Effect[] pool = new Effect[32];
    public static int count;
    public int type;
    public int x;
    public int y;

    public static void initPool() {
        for (int i = 32; --i >= 0; ) {
            pool[i] = new Effect();
        }
    }

    public static void reset() {
        count = 0;
    }

    public static void spawn(int type, int x, int y) {
        // When the pool is full or the type is negative, the request is dropped silently.
        if (count >= 32) {
            return;
        }
        if (type < 0) {
            return;
        }

        Effect effect;
        (effect = pool[count++]).type = type;
        effect.x = x;
        effect.y = y;
        Body.toScreen(effect);
        effect.play(frameIndices[type]);
    }

    public static void updateAll() {
        int i = count;
        // Walking downward means the entry swapped into slot i came from a higher slot already
        // advanced this frame, so nothing is advanced twice or skipped.
        while (--i >= 0) {
            Effect effect;
            (effect = pool[i]).advance();

            // finished effects are swapped to the end of the active range
            if (effect.index == 0) {
                pool[i] = pool[--count];
                pool[count] = effect;
            }
        }
    }

    public static void drawAll(Graphics graphics) {
        int i = count;
        while (--i >= 0) {
            Effect effect = pool[i];
            int type = effect.type;
            int value = effect.value;

            int spriteIndex;
            // The current frame value is used as the tile index in that type's sprite.
            if ((spriteIndex = type < typeIndices.length ? typeIndices[type] : -1) >= 0) {
                sprites[spriteIndex].drawTile(graphics, effect.x,
                        effect.y, value);
                continue;
            }

            byte width = widthTable[type][value];
            byte height = heightTable[type][value];
            graphics.setColor(colors[value]);
            graphics.setClip(effect.x - (width >> 1),
                    effect.y - (height >> 1), width, height);

            if (value == 0) {
                graphics.fillRect(effect.x - (width >> 1),
                        effect.y - (height >> 1), width, height);
                continue;
            }

            graphics.drawRect(effect.x - (width >> 1),
                    effect.y - (height >> 1), width - 1, height - 1);
        }
    }
}
