/*
 * Loads a bitmap font from a resource and draws text by clipping single glyph cells out of one
 * atlas image. The constructor fills parallel per-glyph arrays indexed by the slot that findGlyph
 * returns, so width measurement and drawing share the same lookup. Public draw calls go through
 * drawAligned, which measures the text when an anchor needs it, then drawChars, which draws glyph
 * by glyph with drawChar and restores the caller's clip after each. setHighlightChars and
 * alignment together switch listed characters to a fixed-width cell of maxWidth, used by both
 * charWidth and drawChar.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public int spacing;
    public int spaceWidth;
    public int ascent;
    public int defaultWidth;
    public int lineHeight;

    private char[] glyphChars;
    private short hashMask;
    private int glyphCount;
    private short[] srcX;
    private short[] srcY;
    private byte[] advances;
    private byte[] glyphHeights;
    private byte[] yOffsets;
    private Image atlas;
    /**
     * Nonzero values turn on fixed-width cells for highlighted characters; drawChar right-aligns
     * the glyph in its cell for 3 and centres it for 2.
     */
    public int alignment = 0;
    /**
     * Width used for unknown glyphs and fixed-width cells; it is defaultWidth until
     * setHighlightChars replaces it.
     */
    public int maxWidth;
    private char[] highlightChars = null;

    public BitmapFont(String resourcePath) {
        try {
            // Resource layout, read in order: one ignored byte, five metric bytes, the glyph
            // characters as a UTF string, the hash mask, a 7-byte record per glyph, then a
            // length-prefixed encoded image.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
            stream.readByte();
            spacing = (stream.readByte());
            spaceWidth = (stream.readByte());
            ascent = stream.readByte();
            defaultWidth = (stream.readByte());
            lineHeight = (stream.readByte());
            maxWidth = defaultWidth;

            glyphChars = stream.readUTF().toCharArray();
            hashMask = stream.readShort();
            glyphCount = glyphChars.length;

            srcX = new short[glyphCount];
            srcY = new short[glyphCount];
            advances = new byte[glyphCount];
            glyphHeights = new byte[glyphCount];
            yOffsets = new byte[glyphCount];

            for (int i = 0; i < glyphCount; ++i) {
                srcX[i] = stream.readShort();
                srcY[i] = stream.readShort();
                advances[i] = stream.readByte();
                glyphHeights[i] = stream.readByte();
                yOffsets[i] = stream.readByte();
            }

            // The length is read as a signed short, so the image data has to stay below 32768
            // bytes.
            byte[] data = new byte[stream.readShort()];
            stream.readFully(data);
            atlas = Image.createImage(data, 0, data.length);
            stream.close();

        } catch (Exception ex) {
            // A failed load only prints the trace, and any field not yet read keeps its default
            // value.
            ex.printStackTrace();
        }
    }

    public final int stringWidth(String text) {
        return textWidth(text.toCharArray(), 0, text.length());
    }

    /**
     * Sums the character widths with spacing between characters but not after the last one; for
     * widths 5 and 6 with spacing 1 the result is 12. A null array counts each character as
     * maxWidth.
     */
    private int textWidth(char[] chars, int start, int count) {
        int width = 0;
        for (int remaining = count; --remaining >= 0; ) {
            int w = maxWidth;
            if (chars != null) {
                w = charWidth(chars[start]);
            }
            width += w;
            if (remaining != 0) {
                width += spacing;
            }
            ++start;
        }
        return width;
    }

    public final int charWidth(char c) {
        int width = spaceWidth;
        if (c != ' ') {
            int index;
            if ((index = findGlyph(c)) < 0) {
                width = maxWidth;
            } else {
                width = advances[index];
            }

            boolean highlight;
            // With a nonzero alignment and no list, every non-space character takes maxWidth; with
            // a list, only the characters found in it do.
            if ((highlight = alignment != 0) && highlightChars != null) {
                highlight = false;
                int length = highlightChars.length;

                while (--length >= 0) {
                    if (highlightChars[length] == c) {
                        highlight = true;
                        break;
                    }
                }
            }
            if (highlight) {
                width = maxWidth;
            }
        }

        return width;
    }

    // open-addressing lookup of a character in the glyph table
    private int findGlyph(int code) {
        // Probing starts at the masked code and walks forward, wrapping to slot 0, and checks
        // glyphCount + 1 slots before giving up with -1.
        int slot = code & hashMask;
        int remaining = glyphCount;

        while (true) {
            if (slot >= glyphCount) {
                slot = 0;
            }
            if (glyphChars[slot] == code) {
                return slot;
            }
            if (remaining == 0) {
                return -1;
            }
            ++slot;
            --remaining;
        }
    }

    public final void drawString(Graphics graphics, String text, int x, int y,
                                 int anchor) {
        drawAligned(graphics, text.toCharArray(), x, y, anchor);
    }

    public final void drawInt(Graphics graphics, int value, int x, int y,
                              int anchor) {
        drawAligned(graphics, Integer.toString(value).toCharArray(), x, y, anchor);
    }

    public final void drawSubstring(Graphics graphics, String text, int start,
                                    int length, int x, int y, int anchor) {
        drawAligned(graphics, text.substring(start, start + length).toCharArray(), x, y, anchor);
    }

    private void drawAligned(Graphics graphics, char[] chars, int x, int y,
                             int anchor) {
        // Top and left anchors leave the origin as given. Horizontal anchors shift by the measured
        // width and vertical ones by lineHeight, so a 40-pixel string with HCENTER starts 20
        // pixels left of x.
        if ((anchor & 43) > 0) {
            int w = textWidth(chars, 0, chars.length);
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= w;
            } else if ((anchor & Graphics.HCENTER) > 0) {
                x -= w / 2;
            }

            if ((anchor & Graphics.BOTTOM) > 0) {
                y -= lineHeight;
            } else if ((anchor & Graphics.VCENTER) > 0) {
                y -= lineHeight / 2;
            }
        }
        drawChars(graphics, chars, x, y);
    }

    private void drawChars(Graphics graphics, char[] chars, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // An empty clip means nothing can show, so the whole string is skipped.
        if (clipWidth != 0 && clipHeight != 0) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);

            for (char c : chars) {
                x = drawChar(graphics, c, x, y, false);
                // drawChar narrows the clip to each glyph cell with clipRect, so the saved clip is
                // put back before the next glyph.
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    public final int drawChar(Graphics graphics, char c, int x, int y,
                              boolean replaceClip) {
        int next;

        if (c == ' ') {
            next = x + spaceWidth;
        } else {
            int index;
            if ((index = findGlyph(c)) < 0) {
                next = x + maxWidth;
            } else {
                byte advance = advances[index];

                boolean highlight;
                if ((highlight = alignment != 0) && highlightChars != null) {
                    highlight = false;
                    int length = highlightChars.length;

                    while (--length >= 0) {
                        if (highlightChars[length] == c) {
                            highlight = true;
                            break;
                        }
                    }
                }

                byte glyphWidth = glyphHeights[index];
                short sx = srcX[index];
                short sy = srcY[index];
                int drawX = x;
                // yOffsets moves the glyph down from the line's top; the clip height of its cell
                // comes from glyphHeights.
                int drawY = y + yOffsets[index];

                if (highlight) {
                    // The glyph sits inside a maxWidth cell. For maxWidth 8 and advance 5 the
                    // slack is 3, so alignment 3 shifts it by 3 and alignment 2 by (3 + 1) >> 1 =
                    // 2.
                    int slack = maxWidth - advance;

                    switch (alignment) {
                        case 3:
                            drawX += slack;
                            break;
                        case 2:
                            drawX += slack + 1 >> 1;
                    }
                }

                // replaceClip sets an absolute clip. Otherwise the cell is intersected with the
                // caller's clip, which drawChars relies on to keep the glyphs inside its clip.
                if (replaceClip) {
                    graphics.setClip(drawX, drawY, advance, glyphWidth);
                } else {
                    graphics.clipRect(drawX, drawY, advance, glyphWidth);
                }

                // Offsetting the atlas by the glyph's source position makes its cell land on
                // drawX, drawY.
                graphics.drawImage(atlas, drawX - sx, drawY - sy, Graphics.TOP | Graphics.LEFT);
                if (highlight) {
                    next = x + maxWidth;
                } else {
                    next = x + advance;
                }
            }
        }

        // Spacing is added after every glyph, including the last; the return value is the next pen
        // x.
        return next + spacing;
    }

    public final void setHighlightChars(char[] chars) {
        highlightChars = chars;
        if (chars == null) {
            maxWidth = defaultWidth;
        } else {
            // maxWidth becomes the widest advance among the listed characters that have glyphs.
            // Characters without glyphs are ignored, so a list with none of them leaves maxWidth
            // at 0.
            maxWidth = 0;

            for (int i = 0; i < chars.length; ++i) {
                int index;
                byte advance;
                if ((index = findGlyph(chars[i])) >= 0 && (advance = advances[index]) > maxWidth) {
                    maxWidth = advance;
                }
            }
        }
    }
}
