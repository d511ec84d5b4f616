/*
 * Wraps a string into lines that fit a pixel width using BitmapFont measurements, then draws the
 * part that fits a window and scrolls it one line at a time. layout stores the window size and
 * colour and then wraps the text. Line start offsets go into a static array shared by every
 * instance, so the latest wrap decides what every pager draws. Each line is cut from the text only
 * when it is drawn.
 */
import javax.microedition.lcdui.Graphics;

public class TextPager
{
    public int totalHeight;

    private BitmapFont font = null;
    private int w, h, color;
    private boolean dirty = false;
    private int lineY = 0;
    private int lineCount = 0;
    private int scrollOffset = 0;
    private int maxScroll = 0;
    private int lineHeight = 0;
    private String line = "";
    private String text = "";
    /**
     * Holds 50 offsets, so a text must wrap into fewer than 50 lines; entry 0 is never written and
     * stays 0.
     */
    private static short[] lineStarts = new short[50];

    public TextPager(BitmapFont font)
    {
        this.font = font;
        // Two pixels of spacing between lines.
        lineHeight = font.cellHeight + 2;
    }

    public void layout(String text, int w, int h, int color)
    {
        this.w = w;
        this.h = h;
        this.color = color;
        wrapText(text, w);
    }

    /**
     * A line that began at a \n marker starts with those two characters, which are dropped.
     * Trimming also removes the space a width break leaves at the start of the next line.
     */
    private String getLine(int offset)
    {
        line = text.substring(lineStarts[offset],
            lineStarts[offset + 1]);

        if (line.startsWith("\\n"))
            line = line.substring(2);

        return line.trim();
    }

    /**
     * Breaks at the literal two characters backslash and n, or when the line reaches w. In the
     * second case it goes back to the last space of the line, if it has one, and resumes after it.
     */
    public void wrapText(String text, int w)
    {
        int i;
        int lastSpace;
        boolean eol = false;
        String line = "";
        lastSpace = 0;
        lineCount = 1;
        for (i = 0; i < text.length(); i++)
        {
            if ((text.charAt(i) == '\\') &&
                (text.charAt(i + 1) == 'n'))
            {
                eol = true;
            }
            else
            {
                if (text.charAt(i) == ' ')
                    lastSpace = i;
                line += text.charAt(i);
                if (font.measureString(line) >= w)
                {
                    eol = true;
                    // Backs up only to a space inside the current line. Without one, the line is
                    // cut before the character that overflowed, and that character starts the next
                    // line.
                    if (lastSpace > lineStarts[lineCount - 1])
                        i = lastSpace;
                }
            }

            if (eol)
            {
                // The line ends just before index i; after a width break at a space, the loop
                // resumes right after that space.
                lineStarts[lineCount++] = (short)i;
                eol = false;
                line = "";
            }
        }

        // pad the remaining line starts with the end of the text
        for (i = lineCount; i < lineStarts.length; i++)
            lineStarts[i] = (short)text.length();

        this.text = text;

        // Window height is rounded down to whole lines, so 55 with 10-pixel lines gives 50. With 8
        // lines, maxScroll is then 80 - 50 = 30, three scroll steps; a text that fits gives a
        // negative maxScroll, so scrolling down never starts.
        h = (h / lineHeight) * lineHeight;
        totalHeight = lineCount * lineHeight;
        maxScroll = totalHeight - h;
    }

    public void drawLines(Graphics g, int startX, int startY)
    {
        for (int j = 0; j < lineCount; j++)
        {
            lineY = startY + (j * lineHeight) - scrollOffset;
            // Only lines whose top lies inside the window are drawn.
            if (lineY >= startY && lineY < startY + h)
                font.drawString(g, getLine(j), startX, lineY, color);
        }
    }

    public void scroll(boolean up)
    {
        if (up && scrollOffset > 0)
            scrollOffset -= lineHeight;
        else if (!up && scrollOffset < maxScroll)
            scrollOffset += lineHeight;
    }

    public void reset()
    {
        scrollOffset = 0;
    }

    public boolean canScrollUp()
    {
        return scrollOffset > 0;
    }

    public boolean canScrollDown()
    {
        return scrollOffset < maxScroll;
    }
}
