/*
 * Loads a bitmap font from a resource stream, then measures and draws text with it. The
 * constructor reads a header, the character list, one width per glyph and an embedded image that
 * holds every glyph on a grid of equal cells. Each glyph's cell origin is worked out up front from
 * its position in the list. Lookups go through sixteen buckets keyed by a character's low four
 * bits. Drawing clips to one cell at a time and draws the whole image shifted so only the wanted
 * glyph shows.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
    private Image image;
    private short[] offsetX;
    private short[] offsetY;
    private byte[] charWidths;
    /**
     * Sixteen buckets indexed by a character's low four bits; each holds flat pairs of character
     * code followed by glyph index.
     */
    private int[][] charIndex = new int[16][];
    public final int cellHeight, spaceWidth;

    private static int ALIGN_MASK = Graphics.HCENTER | Graphics.VCENTER
        | Graphics.RIGHT | Graphics.BOTTOM;
    private static int[] charLookup = new int[256];
    private static boolean loaded = false;

    public BitmapFont(String path, int index)
    {
        try
        {
            // Stream layout: one skipped byte, column count, cell width, cell height, the
            // character list as modified UTF-8, one width byte per character, then an int length
            // followed by that many image bytes.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));

            in.readByte();
            final int columns = in.readByte();
            final byte cellWidth = in.readByte();
            final byte cellHeight = in.readByte();
            this.cellHeight = cellHeight;
            // Spaces have no glyph and advance half a cell, rounded down: a 7-pixel cell gives 3.
            spaceWidth = cellWidth >> 1;

            final char[] charMap = in.readUTF().toCharArray();
            final int charCount = charMap.length;

            offsetX = new short[charCount];
            offsetY = new short[charCount];

            int[] sizes;
            sizes = new int[16];
            // The first pass only counts characters per bucket, so each bucket array can be sized
            // exactly at two ints per character.
            for (int i = 0; i < charCount; i++)
                sizes[charMap[i] & 0xf]++;

            int bucket = 16;
            while (--bucket >= 0)
                charIndex[bucket] = new int[sizes[bucket] << 1];

            sizes = new int[16];
            for (int i = 0; i < charCount; i++)
            {
                char c = charMap[i];

                // Glyph i sits at column i % columns and row i / columns; with 16 columns and
                // 8-pixel cells, glyph 18 is at (16, 8).
                offsetX[i] = (short)((i % columns) * cellWidth);
                offsetY[i] = (short)((i / columns) * cellHeight);

                // If a character appears twice, both pairs are stored, and findCharIndex returns
                // the later one because it scans from the end.
                int n = c & 0xf;
                int[] lookup = charIndex[n];
                int k = sizes[n];
                lookup[k] = c;
                lookup[k + 1] = i;
                sizes[n] = k + 2;
            }

            charWidths = new byte[charCount];
            in.readFully(charWidths);

            byte[] data = new byte[in.readInt()];
            in.readFully(data);

            image = Image.createImage(data, 0, data.length);

            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any read or image failure becomes an unchecked exception, so no font object is
            // produced.
            throw new IllegalArgumentException();
        }
    }

    public int measureString(String s)
    {
        return measureChars(s.toCharArray(), 0, s.length());
    }

    /**
     * Adds one pixel of spacing after each non-space character except the last, so widths 3 and 4
     * give 3 + 1 + 4 = 8. Characters missing from the font add nothing.
     */
    public int measureChars(char[] s, int offset, int len)
    {
        int w = 0;

        while (--len >= 0)
        {
            char c = s[offset];
            w += charWidth(c);

            if (c != ' ' && len != 0)
                w++;

            offset++;
        }
        return w;
    }

    public int charWidth(char c)
    {
        if (c == ' ')
            return spaceWidth;

        int i = findCharIndex(c);
        if (i == -1)
            return 0;

        return charWidths[i];
    }

    /**
     * Returns the glyph index for c, or -1 when the font does not contain it.
     */
    private int findCharIndex(int c)
    {
        int index = -1;

        int[] lookup = charIndex[c & 0xf];
        int j = lookup.length - 2;
        while (j >= 0)
        {
            if (lookup[j] == c)
            {
                index = lookup[j + 1];
                break;
            }
            j -= 2;
        }
        return index;
    }

    public void drawString(Graphics g, String s, int x, int y, int align)
    {
        drawChars(g, s.toCharArray(), x, y, align);
        // restore graphic context to defaults
        g.setClip(0, 0, 128, 128);
    }

    public void drawChars(Graphics g, char[] s, int x, int y, int align)
    {
        // Only right, horizontal centre, bottom and vertical centre move the origin; with none of
        // them set, text is drawn from its top-left corner. Centring a 20-pixel string at x = 64
        // starts it at 54.
        if ((align & ALIGN_MASK) > 0)
        {
            int w = measureChars(s, 0, s.length);

            if ((align & Graphics.RIGHT) > 0)
                x -= w;
            else if ((align & Graphics.HCENTER) > 0)
                x -= w / 2;

            if ((align & Graphics.BOTTOM) > 0)
                y -= cellHeight;
            else if ((align & Graphics.VCENTER) > 0)
                y -= cellHeight / 2;
        }
        drawGlyphs(g, s, x, y);
    }

    /**
     * Unknown characters are skipped without advancing, which matches measureChars counting them
     * as zero width.
     */
    private void drawGlyphs(Graphics g, char[] chars, int x, int y)
    {
        for (char c : chars)
        {
            if (c == ' ')
                x += spaceWidth;
            else
            {
                int index = findCharIndex(c);
                if (index == -1)
                    continue;

                int charWidth = charWidths[index];

                g.setClip(x, y, charWidth, cellHeight);
                // Shifting the whole image back by the glyph's cell origin puts that cell at (x,
                // y), and the clip set above hides everything else.
                g.drawImage(image, x - offsetX[index], y - offsetY[index],
                    Graphics.TOP | Graphics.LEFT);

                x += charWidth + 1;
            }
        }
    }
}
