package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one of the game's fonts. A .nfont resource holds, in order: the MIDP font face,
 * style and size (one byte each), the colour (an int), the spacing (a signed byte) and the line
 * gap (a byte).
 */
public final class TextRenderer {

    private Font font;
    private int color;
    /** Height of a line in pixels. */
    public int lineHeight;
    /** Extra pixels between two lines. */
    public int lineGap;
    /** Extra pixels between two characters; callers may narrow it around a call. */
    public int spacing;
    /** 0 draws every character at its own width; 2 draws digits in cells of equal width. */
    public int alignMode;

    public static TextRenderer create(byte[] data) {
        TextRenderer renderer = new TextRenderer();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Fields are read in the .nfont order given in the class comment.
            renderer.font = Font.getFont(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
            renderer.color = in.readInt();
            // Signed, so a negative spacing draws characters closer together.
            renderer.spacing = in.readByte();
            renderer.lineGap = in.readByte();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On any read failure the default font is used, drawn in white. Fields read before the
            // failure keep their values.
            renderer.font = Font.getDefaultFont();
            renderer.color = 0xFFFFFFFF;
        }
        // Taken after the fallback, so it is always set.
        renderer.lineHeight = renderer.font.getHeight();
        return renderer;
    }

    private int charWidth(char c) {
        // Mode 2 gives every digit the width of '0', so numbers don't shift as they change.
        if (alignMode == 2 && c >= '0' && c <= '9') {
            return font.charWidth('0');
        }
        return font.charWidth(c);
    }

    private int width(char[] text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charWidth(text[i]) + spacing;
        }
        // Spacing falls between characters only, e.g. three 5-pixel characters with spacing 1 give
        // 17. Empty text gives 0.
        return end > start ? width - spacing : 0;
    }

    /**
     * Draws one line of text at (x, y) placed by a MIDP anchor: LEFT, HCENTER or RIGHT with TOP,
     * VCENTER, BOTTOM or BASELINE. An anchor of 0 is TOP | LEFT.
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        int width = width(chars, 0, chars.length);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // Centres on lineHeight, not on the font's baseline.
            y -= lineHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        g.setFont(font);
        g.setColor(color);
        // Drawn one character at a time so spacing and digit cells take effect.
        for (int i = 0; i < chars.length; i++) {
            int cell = charWidth(chars[i]);
            // Centres the glyph in its cell, e.g. a 4-pixel digit in a 6-pixel cell moves 1 pixel
            // right.
            g.drawChar(chars[i], x + ((cell - font.charWidth(chars[i])) >> 1), y, Graphics.TOP | Graphics.LEFT);
            x += cell + spacing;
        }
    }

    /**
     * Draws the text inside the box (x, y, w, h), placed in it by the anchor and clipped to it.
     */
    public final void drawText(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        // Saved so the caller's clip comes back after the box clip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, w, h);
        if ((anchor & Graphics.HCENTER) != 0) {
            // Moves x and y to the box's anchor point. drawString then offsets from it, which
            // centres or aligns the text in the box.
            x += w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y += h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h;
        }
        drawString(g, text, x, y, anchor);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Breaks the text into lines no wider than maxWidth, at new lines and spaces (inside a word
     * that is wider on its own). Each row is {first index, end index, width}; there is always at
     * least one row.
     */
    public final short[][] measure(char[] text, int maxWidth) {
        Vector rows = new Vector();
        int start = 0;
        // "<=" gives empty text, or text ending in '\n', a last empty row. Empty text yields {0,
        // 0, 0}.
        while (start <= text.length) {
            int end = start;
            int lastSpace = -1;
            int lineWidth = 0;
            while (end < text.length && text[end] != '\n') {
                int grown = lineWidth + (end > start ? spacing : 0) + charWidth(text[end]);
                // A row always takes at least one character, even one wider than maxWidth, so the
                // loop always advances.
                if (end > start && grown > maxWidth) {
                    break;
                }
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                lineWidth = grown;
                end++;
            }
            int next = end;
            // Breaks at the last space if one lies past the row's start. The space ends the row
            // and the next row starts after it.
            if (end < text.length && text[end] != '\n' && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else if (end < text.length && text[end] == '\n') {
                // The newline belongs to neither row.
                next = end + 1;
            }
            // Indexes and width are stored as shorts, so text over 32767 characters overflows.
            rows.addElement(new short[] {(short) start, (short) end, (short) width(text, start, end)});
            if (end >= text.length) {
                break;
            }
            start = next;
        }
        short[][] result = new short[rows.size()][];
        rows.copyInto(result);
        return result;
    }
}
