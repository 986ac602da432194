/*
 * Draws one tile of a grid image by clipping to the tile's cell and shifting the image so that the
 * cell lands at the target point. The tile number carries the column in its bits above columnShift
 * and the row in the bits below, so with the default shift of 8, tile 0x0103 is column 1, row 3.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSprite {
    public Image image;
    private int columnShift;
    private int columnMask;
    public int tileWidth;
    public int tileHeight;
    public int offsetX;
    public int offsetY;

    public TileSprite(Image image, int tileWidth, int tileHeight) {
        this(image, tileWidth, tileHeight, 8);
    }

    public TileSprite(Image image, int tileWidth, int tileHeight,
                      int columnShift) {
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.columnShift = columnShift;

        for (int bit = columnShift; --bit >= 0; ) {
            columnMask |= 1 << bit;
        }
    }

    public final void centre() {
        offsetX = -(tileWidth >> 1);
        offsetY = -(tileHeight >> 1);
    }

    public final void drawTile(Graphics graphics, int x, int y, int tile) {
        int left = x + offsetX;
        int top = y + offsetY;
        int srcX = (tile >> columnShift) * tileWidth;
        int srcY = (tile & columnMask) * tileHeight;
        // The clip is replaced, not intersected, so callers lose any clip they had set.
        graphics.setClip(left, top, tileWidth, tileHeight);
        graphics.drawImage(image, left - srcX, top - srcY, Graphics.TOP | Graphics.LEFT);
    }
}
