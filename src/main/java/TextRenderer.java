import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Plain text drawing in a box with GameCanvas.font, plus a small array helper.
 */
public final class TextRenderer {
    /**
     * Height of one text line, the font height. Set by init.
     */
    public static int lineHeight = 0;

    /**
     * Takes the line height from the game font. GameCanvas calls this once at start.
     */
    public static void init(final Font f) {
        // Until this runs, lineHeight is 0.
        TextRenderer.lineHeight = f.getHeight();
    }

    /**
     * Draws text in the box (x, y, w, h). "\n" starts a new line, and scroll skips that many
     * lines. align 3 centres the lines both ways, 6 draws them left and centred vertically, any
     * other value left and top. When outlineColour differs from colour, a 1px outline is drawn
     * around the glyphs first. The clip is left as the caller set it.
     */
    public static void drawText(final Graphics g, final String text, final int colour, final int outlineColour,
            final int x, final int y, final int w, final int h, final int scroll, final int align) {
        if (text == null) {
            return;
        }
        final Font f = GameCanvas.font;
        final Vector lines = new Vector();
        int start = 0;
        // Running to text.length() adds the last line. A trailing "\n" adds an empty line, and ""
        // gives one empty line.
        for (int i = 0; i <= text.length(); ++i) {
            if (i == text.length() || text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
        // A negative scroll counts as 0; scrolling past the last line draws nothing.
        final int first = scroll < 0 ? 0 : scroll;
        final int count = lines.size() - first;
        if (count < 1) {
            return;
        }
        final int lh = TextRenderer.lineHeight;
        int lineY = y;
        if (align == 3 || align == 6) {
            // Centres only the lines left after scrolling. A block taller than h starts above y.
            lineY = y + (h - count * lh) / 2;
        }
        g.setFont(f);
        for (int i = 0; i < count; ++i) {
            final String line = (String) lines.elementAt(first + i);
            int lineX = x;
            if (align == 3) {
                lineX = x + (w - f.stringWidth(line)) / 2;
            }
            // Four copies shifted one pixel each way form the outline under the main text; equal
            // colours skip them.
            if (outlineColour != colour) {
                g.setColor(outlineColour);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawString(line, lineX - 1, lineY, 20);
                g.drawString(line, lineX + 1, lineY, 20);
                g.drawString(line, lineX, lineY - 1, 20);
                g.drawString(line, lineX, lineY + 1, 20);
            }
            g.setColor(colour);
            g.drawString(line, lineX, lineY, 20);
            lineY += lh;
        }
    }

    /**
     * Sets array[from..end] to value.
     */
    public static void fill(final short[] array, final int value, final int from) {
        // A from at or past the end changes nothing, and value is cut to 16 bits.
        for (int i = from; i < array.length; ++i) {
            array[i] = (short) value;
        }
    }
}
