import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * Draws the UI frames and icons (placeholders made of Graphics calls, the art is missing), lays
 * out marked-up text in a box and runs the one dialog that can be open at a time.
 */
public final class UiDrawer {
    /**
     * Short texts returned by GameCanvas.getText. 0..7 stat labels, 8..20 labels and option rows,
     * 23..27 system menu rows, 29 the hotkey-bar title, 30..37 recipe titles.
     */
    public static char[][] textData = {
        "Cấp".toCharArray(), "HP".toCharArray(), "MP".toCharArray(), "Công".toCharArray(),
        "Thủ".toCharArray(), "Thể lực".toCharArray(), "Lực lượng".toCharArray(), "Nhanh nhẹn".toCharArray(),
        "Trang bị".toCharArray(), "Hành trang".toCharArray(), "Phân giải".toCharArray(), "Phím tắt".toCharArray(),
        "Sử dụng".toCharArray(), "Vứt bỏ".toCharArray(), "Học".toCharArray(), "".toCharArray(),
        "Đóng".toCharArray(), "Mua".toCharArray(), "Bán".toCharArray(), "Cường hóa".toCharArray(),
        "Khảm".toCharArray(), "".toCharArray(), "".toCharArray(), "Cửa hàng".toCharArray(),
        "Mua bản đầy đủ".toCharArray(), "Bản đồ".toCharArray(), "Âm lượng".toCharArray(), "Thoát".toCharArray(),
        "".toCharArray(), "Chọn phím tắt".toCharArray(), "Kiếm Thanh Đồng".toCharArray(), "Thương Sắt".toCharArray(),
        "Đao Thép".toCharArray(), "Cung Gỗ".toCharArray(), "Kiếm Long Đảm".toCharArray(), "Kích Phương Thiên".toCharArray(),
        "Đao Yển Nguyệt".toCharArray(), "Cung Xạ Nhật".toCharArray()
    };
    /**
     * True while a dialog opened by showDialog is up; GameCanvas then routes the keys to
     * updateDialog.
     */
    public static boolean dialogOpen = false;
    /** Group id given to showDialog, -1 when no dialog is open. */
    public static int dialogGroup = -1;
    /** Selected row of the open dialog. */
    public static int dialogRow = 0;

    private static final int DEFAULT_COLOUR = 16777215;
    private static final String[] NOTICE_ROWS = {"OK"};
    private static final String[] TAB_LABELS = {"NV", "Đồ", "KN", "CT", "Shop"};

    // laid out tooltip, null when none: one Object[] {String, int[] {x, line, colour}} per run. A
    // layout is built in a new Vector and then swapped in, since paint may run on another thread.
    private static Vector infoRuns = null;
    // the tooltip's box: x, y, w, h and the first line shown
    private static int[] infoBox = new int[5];

    // laid out dialog text and its rows
    private static Vector dialogRuns = new Vector();
    /**
     * Number of laid out dialog lines, at least 1 once showDialog has run.
     */
    private static int dialogLines;
    private static int dialogWidth;
    private static String[] dialogOptions;

    // layout state, only used while layout runs
    private static Vector outRuns;
    private static int outWidth;
    private static int outX;
    private static int outLine;
    private static int outColour;
    private static int outLineStart;
    private static int outRightStart;
    private static boolean outHeading;
    private static StringBuffer outRun = new StringBuffer();
    private static int outRunX;

    /**
     * Lays out a tooltip in the box (x, y, w, h), replacing the previous one. title, when not
     * null, becomes a heading line. scroll is the first line shown. drawInfoText draws it.
     */
    public static void setInfoText(final String title, final String text, final int x, final int y, final int w,
            final int h, final int scroll, final boolean unused) {
        String full = text == null ? "" : text;
        if (title != null) {
            // "`sH" starts a centred heading and "`d" restores the default colour. The "\n" ends
            // the heading mode for the text below.
            full = new StringBuffer().append("`sH").append(title).append("`d\n").append(full).toString();
        }
        final Vector runs = UiDrawer.layout(full, w);
        UiDrawer.infoBox = new int[] {x, y, w, h, scroll};
        // Stored only once fully laid out, so paint never sees a half-built Vector.
        UiDrawer.infoRuns = runs;
    }

    /**
     * Same as setInfoText, with levelText under the level heading that ends the caller's text
     * before its last line (the description).
     */
    public static void setInfoTextWithLevel(final String title, final String text, final String levelText, final int x,
            final int y, final int w, final int h, final int scroll, final boolean unused) {
        // With no "\n", lastIndexOf gives -1, so at is 0 and levelText goes first. "A\nB" becomes
        // "A\n" + levelText + "\nB". text must not be null.
        final int at = text.lastIndexOf('\n') + 1;
        final String full = new StringBuffer().append(text.substring(0, at)).append(levelText).append('\n')
                .append(text.substring(at)).toString();
        UiDrawer.setInfoText(title, full, x, y, w, h, scroll, unused);
    }

    /**
     * Opens a dialog centred on the screen, width pixels wide, with text above one row per option.
     * options null makes a notice with a single "OK" row. Confirm reports
     * EnhanceScreen.onDialogResult(group, row).
     */
    public static void showDialog(final String text, final String[] options, final int width, final int group,
            final boolean unused) {
        // dialogOptions is never null while the dialog is open, which updateDialog and drawDialog
        // rely on.
        UiDrawer.dialogOptions = options == null ? UiDrawer.NOTICE_ROWS : options;
        UiDrawer.dialogWidth = width;
        UiDrawer.dialogGroup = group;
        UiDrawer.dialogRow = 0;
        // 20 pixels less, for the 10-pixel margins drawDialog leaves on each side.
        final Vector runs = UiDrawer.layout(text == null ? "" : text, width - 20);
        // The last run carries the highest line index, so the line count is that index + 1. Empty
        // text still takes one line.
        UiDrawer.dialogLines = runs.size() == 0 ? 1 : ((int[]) ((Object[]) runs.lastElement())[1])[1] + 1;
        UiDrawer.dialogRuns = runs;
        // Set last, after the layout and rows are in place.
        UiDrawer.dialogOpen = true;
    }

    /** Closes the dialog, if any, and clears the tooltip text. */
    public static void closeDialog() {
        UiDrawer.dialogOpen = false;
        UiDrawer.dialogGroup = -1;
        UiDrawer.dialogRow = 0;
        UiDrawer.dialogOptions = null;
        UiDrawer.dialogLines = 0;
        UiDrawer.dialogRuns = new Vector();
        // Also drops the tooltip, so it does not reappear under the screen that handles the
        // result.
        UiDrawer.infoRuns = null;
    }

    /**
     * Dialog input, called by GameCanvas once per frame while dialogOpen. Up and down move the row
     * (wrapping), confirm reports the row, back cancels (except on the title's group 18).
     */
    public final void updateDialog() {
        // Call only while dialogOpen; dialogOptions is null after closeDialog.
        final int count = UiDrawer.dialogOptions.length;
        if (GameCanvas.isKeyPressed(16388)) {
            // Adding count - 1 instead of subtracting 1 keeps the result non-negative. With 3
            // rows, row 0 goes to 2.
            UiDrawer.dialogRow = (UiDrawer.dialogRow + count - 1) % count;
            UiDrawer.playMoveSound();
            return;
        }
        if (GameCanvas.isKeyPressed(33024)) {
            UiDrawer.dialogRow = (UiDrawer.dialogRow + 1) % count;
            UiDrawer.playMoveSound();
            return;
        }
        if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(65568)) {
            final int group = UiDrawer.dialogGroup;
            final int row = UiDrawer.dialogRow;
            // Closed before the result is reported, so onDialogResult may open a new dialog
            // without this code closing it again. resetKeys keeps the same press from acting on
            // the screen below.
            UiDrawer.closeDialog();
            GameCanvas.resetKeys();
            EnhanceScreen.getInstance().onDialogResult(group, row);
            return;
        }
        if (GameCanvas.isKeyPressed(262144)) {
            // Back does nothing on group 18; that dialog closes only through a row.
            if (UiDrawer.dialogGroup == 18) {
                return;
            }
            UiDrawer.closeDialog();
            GameCanvas.resetKeys();
            EnhanceScreen.getInstance().cancel();
        }
    }

    /** Draws the open dialog, or else the current tooltip, if any. */
    public final void drawInfoText(final Graphics g) {
        // An open dialog hides the tooltip until it closes.
        if (UiDrawer.dialogOpen) {
            UiDrawer.drawDialog(g, this);
            return;
        }
        final Vector runs = UiDrawer.infoRuns;
        if (runs != null && runs.size() > 0) {
            final int[] box = UiDrawer.infoBox;
            // A tooltip taller than its box rolls on a line every 25 frames and rests at its end.
            final int hidden = ((int[]) ((Object[]) runs.lastElement())[1])[1] + 1 - box[3] / TextRenderer.lineHeight;
            // Steps run 0..hidden + 1 and are clamped, so the end is held for two steps. With 6
            // lines in a 4-line box the steps go 0, 1, 2, 2, a cycle of 100 frames.
            final int roll = hidden > 0 ? Math.min(GameCanvas.frameCounter / 25 % (hidden + 2), hidden) : 0;
            UiDrawer.drawLayout(g, runs, box[0], box[1], box[2], box[3], box[4] + roll);
        }
    }

    /** A short tone for a cursor move while sound is on. Ignored where no audio line exists. */
    public static void playMoveSound() {
        if (!GameCanvas.soundOn) {
            return;
        }
        try {
            // With the eight volume bars, 12 per bar gives at most 96 of playTone's 0..100 volume
            // range.
            Manager.playTone(76, 30, GameCanvas.volumeLevel * 12);
        }
        catch (Throwable t) {
            // no audio line: stay silent
        }
    }

    private static void drawDialog(final Graphics g, final UiDrawer ui) {
        final int lh = TextRenderer.lineHeight;
        final int rowH = lh + 5;
        final String[] rows = UiDrawer.dialogOptions;
        final int w = UiDrawer.dialogWidth;
        int lines = UiDrawer.dialogLines;
        // The dialog is kept within 300 pixels tall, and text lines beyond what fits with the rows
        // are not shown. With a 16-pixel font and two rows: (300 - 25 - 42) / 16 = 14 lines.
        final int maxLines = (300 - 25 - rows.length * rowH) / lh;
        if (lines > maxLines) {
            lines = maxLines;
        }
        if (lines < 1) {
            lines = 1;
        }
        // 10 pixels above the text, 5 between the text and the rows, and 5 below the rows.
        final int h = 10 + lines * lh + 5 + rows.length * rowH + 5;
        // Shift binds weaker than minus, so this is (240 - w) / 2, centring on a 240 by 320
        // screen.
        final int x = 240 - w >> 1;
        final int y = 320 - h >> 1;
        ClipUtil.resetClip(g);
        ui.drawPopup(g, 2, x, y, w, h, 4553113);
        UiDrawer.drawLayout(g, UiDrawer.dialogRuns, x + 10, y + 10, w - 20, lines * lh, 0);
        final Font f = GameCanvas.font;
        g.setFont(f);
        final int rowsTop = y + 10 + lines * lh + 5;
        for (int i = 0; i < rows.length; ++i) {
            final int rowY = rowsTop + i * rowH;
            if (i == UiDrawer.dialogRow) {
                g.setColor(253312600);
                g.fillRect(x + 10, rowY - 2, w - 20, lh + 4);
                g.setColor(0);
                g.drawRect(x + 10, rowY - 2, w - 21, lh + 3);
                g.setColor(16777215);
                g.drawRect(x + 11, rowY - 1, w - 23, lh + 1);
            }
            final String row = rows[i] == null ? "" : rows[i];
            final int textW = f.stringWidth(row);
            final int room = w - 24;
            if (textW <= room) {
                TextRenderer.drawText(g, row, 16777215, 16777215, x + 5, rowY, w - 10, lh, 0, 3);
                continue;
            }
            // too wide: clip to the row; the selected row scrolls through its text
            int offset = 0;
            if (i == UiDrawer.dialogRow) {
                final int over = textW - room;
                // The offset moves two pixels a frame over a cycle of over + 40: still for 20,
                // scrolling for over, then held at the end. With over 30, p runs 0..69: offset 0
                // up to 19, 0..30 from 20 to 50, then 30.
                final int p = (GameCanvas.frameCounter * 2) % (over + 40);
                offset = p < 20 ? 0 : (p - 20 > over ? over : p - 20);
            }
            ClipUtil.clipTo(g, x + 12, rowY - 2, room, lh + 4);
            g.setColor(16777215);
            g.drawString(row, x + 12 - offset, rowY, 20);
            // Restored so the next rows and later drawing are not clipped to this row.
            ClipUtil.resetClip(g);
        }
    }

    /** Draws the lines of runs that fit whole in the box (the first one always), from line scroll. */
    private static void drawLayout(final Graphics g, final Vector runs, final int x, final int y, final int w,
            final int h, final int scroll) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        // clipRect intersects with the caller's clip, which is saved above and restored at the
        // end.
        g.clipRect(x, y, w, h);
        g.setFont(GameCanvas.font);
        final int lh = TextRenderer.lineHeight;
        for (int i = 0; i < runs.size(); ++i) {
            final Object[] run = (Object[]) runs.elementAt(i);
            final int[] a = (int[]) run[1];
            final int line = a[1] - scroll;
            if (line < 0) {
                continue;
            }
            final int lineY = y + line * lh;
            // The first shown line is drawn even if it is taller than the box. Runs come in line
            // order, so the first one that overflows ends the loop.
            if (line > 0 && lineY + lh > y + h) {
                break;
            }
            g.setColor(a[2]);
            g.drawString((String) run[0], x + a[0], lineY, 20);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Lays text out into a new Vector of runs at most width wide. Words wrap on spaces, a word
     * wider than the box wraps on characters.
     */
    private static synchronized Vector layout(final String text, final int width) {
        // Synchronized because the out* fields are shared statics; two layouts at once would mix
        // their state.
        final Vector runs = new Vector();
        UiDrawer.outRuns = runs;
        UiDrawer.outWidth = width < 1 ? 1 : width;
        UiDrawer.outX = 0;
        UiDrawer.outLine = 0;
        UiDrawer.outColour = UiDrawer.DEFAULT_COLOUR;
        UiDrawer.outLineStart = 0;
        UiDrawer.outRightStart = -1;
        UiDrawer.outHeading = false;
        UiDrawer.outRun.setLength(0);
        final Font f = GameCanvas.font;
        final StringBuffer word = new StringBuffer();
        boolean space = false;
        final int n = text.length();
        for (int i = 0; i <= n; ++i) {
            // A '\n' past the end flushes the last word and closes the last line.
            final char c = i < n ? text.charAt(i) : '\n';
            // Markup after a backtick: "sH" makes a heading line, "sR" right-aligns the rest of
            // the line, "c" with six hex digits sets the colour, and "d" restores the default.
            if (c != ' ' && c != '\n' && c != '\t' && c != '`') {
                word.append(c);
                continue;
            }
            if (word.length() > 0) {
                UiDrawer.placeWord(f, word.toString(), space);
                word.setLength(0);
                space = false;
            }
            if (c == ' ') {
                space = true;
                continue;
            }
            space = false;
            // Flushed before any markup is handled, since a run takes the colour that is current
            // when it is flushed.
            UiDrawer.flushRun();
            if (c == '\n') {
                UiDrawer.newLine();
                UiDrawer.outHeading = false;
                UiDrawer.outRightStart = -1;
            }
            else if (c == '\t') {
                // A tab jumps to the middle of the line, or starts a new line if already past it.
                final int half = UiDrawer.outWidth / 2;
                if (UiDrawer.outX < half) {
                    UiDrawer.outX = half;
                }
                else {
                    UiDrawer.newLine();
                }
            }
            else if (i + 1 < n) {
                // A backtick as the last character, or before an unknown code, only ends the word;
                // the character after an unknown code starts the next word.
                final char code = text.charAt(i + 1);
                if (code == 's' && i + 2 < n) {
                    if (text.charAt(i + 2) == 'H') {
                        UiDrawer.outHeading = true;
                    }
                    else if (text.charAt(i + 2) == 'R') {
                        UiDrawer.outRightStart = runs.size();
                    }
                    // Consumes the "s" and its letter even when the letter is neither H nor R.
                    i += 2;
                }
                else if (code == 'c' && i + 7 < n) {
                    try {
                        UiDrawer.outColour = Integer.parseInt(text.substring(i + 2, i + 8), 16);
                    }
                    catch (NumberFormatException e) {
                        // Bad hex falls back to the default colour, and the six digits are skipped
                        // anyway.
                        UiDrawer.outColour = UiDrawer.DEFAULT_COLOUR;
                    }
                    i += 7;
                }
                else if (code == 'd') {
                    UiDrawer.outColour = UiDrawer.DEFAULT_COLOUR;
                    i += 1;
                }
            }
        }
        UiDrawer.outRuns = null;
        return runs;
    }

    private static void placeWord(final Font f, String w, final boolean space) {
        int wordW = f.stringWidth(w);
        // A space is emitted only between words on the same line; a wrap drops it.
        int spaceW = space && UiDrawer.outX > 0 ? f.charWidth(' ') : 0;
        if (UiDrawer.outX > 0 && UiDrawer.outX + spaceW + wordW > UiDrawer.outWidth) {
            UiDrawer.wrap();
            spaceW = 0;
        }
        if (spaceW > 0) {
            UiDrawer.append(" ", spaceW);
        }
        // a word wider than a whole line is cut on characters
        while (UiDrawer.outX + wordW > UiDrawer.outWidth && w.length() > 1) {
            int k = 0;
            int used = 0;
            while (k < w.length() && UiDrawer.outX + used + f.charWidth(w.charAt(k)) <= UiDrawer.outWidth) {
                used += f.charWidth(w.charAt(k));
                ++k;
            }
            // When not even one character fits, the line wraps and the word is tried again. At a
            // line start one character is forced instead, so the loop always progresses.
            if (k == 0) {
                if (UiDrawer.outX > 0) {
                    UiDrawer.wrap();
                    continue;
                }
                k = 1;
                used = f.charWidth(w.charAt(0));
            }
            UiDrawer.append(w.substring(0, k), used);
            w = w.substring(k);
            wordW = f.stringWidth(w);
            if (w.length() > 0) {
                UiDrawer.wrap();
            }
        }
        // A single character wider than the line leaves the loop above and overflows the line.
        if (w.length() > 0) {
            UiDrawer.append(w, wordW);
        }
    }

    private static void append(final String s, final int width) {
        if (UiDrawer.outRun.length() == 0) {
            // A run starts at the x where its first text lands.
            UiDrawer.outRunX = UiDrawer.outX;
        }
        UiDrawer.outRun.append(s);
        UiDrawer.outX += width;
    }

    private static void flushRun() {
        if (UiDrawer.outRun.length() == 0) {
            return;
        }
        // A run is {text, {x, line, colour}}; drawLayout and the shifts in newLine read these same
        // indices.
        UiDrawer.outRuns.addElement(new Object[] {UiDrawer.outRun.toString(),
            new int[] {UiDrawer.outRunX, UiDrawer.outLine, UiDrawer.outColour}});
        UiDrawer.outRun.setLength(0);
    }

    /** A wrapped line: the heading and right-aligned modes go on to the next line. */
    private static void wrap() {
        UiDrawer.flushRun();
        final boolean right = UiDrawer.outRightStart >= 0;
        UiDrawer.newLine();
        if (right) {
            // Right-aligned text continues on the new line from its first run, so the next shift
            // moves only that line's runs.
            UiDrawer.outRightStart = UiDrawer.outRuns.size();
        }
    }

    /**
     * Ends the current line: a heading line is centred, a right-aligned part moved to the right
     * edge.
     */
    private static void newLine() {
        UiDrawer.flushRun();
        int from = -1;
        int shift = 0;
        // Heading wins over right alignment. A heading centres the whole line, while right
        // alignment moves only the marked runs. With width 100 and 60 used, the shifts are 20 and
        // 40.
        if (UiDrawer.outHeading) {
            from = UiDrawer.outLineStart;
            shift = (UiDrawer.outWidth - UiDrawer.outX) / 2;
        }
        else if (UiDrawer.outRightStart >= 0) {
            from = UiDrawer.outRightStart;
            shift = UiDrawer.outWidth - UiDrawer.outX;
        }
        // Only positive shifts are applied, so an overfull line is not moved left.
        if (from >= 0 && shift > 0) {
            for (int i = from; i < UiDrawer.outRuns.size(); ++i) {
                ((int[]) ((Object[]) UiDrawer.outRuns.elementAt(i))[1])[0] += shift;
            }
        }
        ++UiDrawer.outLine;
        UiDrawer.outX = 0;
        // The next line begins with the next run added.
        UiDrawer.outLineStart = UiDrawer.outRuns.size();
    }


    /**
     * Draws value with the small font, on the whole screen: mode 0 starts at x, 2 draws "/value" from x, 1 and any
     * other mode end at x. y is the top of the digits; style picks the colour.
     */
    public static void drawNumber(final Graphics g, final int value, final int x, final int y, final int style,
            final int mode) {
        ClipUtil.resetClip(g);
        // Always the small system font, whatever GameCanvas.font is.
        final Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        final String s = mode == 2 ? new StringBuffer().append("/").append(value).toString() : String.valueOf(value);
        g.setFont(f);
        g.setColor(style == 1 ? 16768000 : style == 2 ? 16777159 : 16777215);
        // digits stand on the baseline, about 8 pixels under their top
        g.drawString(s, x, y + 8, mode == 0 || mode == 2 ? Graphics.BASELINE | Graphics.LEFT
                : Graphics.BASELINE | Graphics.RIGHT);
    }

    /** A filled box with a 1px border. Like the other labels and numbers, it draws on the whole screen. */
    public static void drawBox(final Graphics g, final int x, final int y, final int w, final int h,
            final int borderColour, final int fillColour) {
        ClipUtil.resetClip(g);
        g.setColor(fillColour);
        g.fillRect(x, y, w, h);
        g.setColor(borderColour);
        // w - 1 and h - 1 keep the border inside the w by h box.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** The hero's portrait, a simple figure, with (x, y) its top left corner. */
    public static void drawPortrait(final Graphics g, final int x, final int y, final int anchor) {
        g.setColor(3815994);
        g.fillRect(x + 23, y + 31, 4, 14);
        g.fillRect(x + 45, y + 31, 4, 14);
        g.fillRect(x + 29, y + 49, 6, 10);
        g.fillRect(x + 37, y + 49, 6, 10);
        g.setColor(11548209);
        g.fillRect(x + 27, y + 30, 18, 20);
        g.setColor(15777936);
        g.fillArc(x + 28, y + 14, 16, 16, 0, 360);
        g.setColor(2236962);
        g.fillArc(x + 27, y + 11, 18, 11, 0, 180);
    }

    /** The bag window frame. */
    public final void drawWindow(final Graphics g, final int x, final int y, final int w, final int h) {
        g.setColor(655364);
        g.fillRect(x, y, w, h);
        g.setColor(4553113);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(16444329);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * Tab pieces: frames 0..4 the faces (short labels of the five tabs), 5 a selected tab's back,
     * 6 an unselected tab's back.
     */
    public final void drawTab(final Graphics g, final int x, final int y, final int frame) {
        if (frame == 5) {
            UiDrawer.drawBox(g, x, y - 10, 31, 19, 16444329, 4553113);
            return;
        }
        if (frame == 6) {
            UiDrawer.drawBox(g, x, y - 8, 27, 17, 655364, 1654360);
            return;
        }
        // Frames outside 0..4, other than 5 and 6, draw nothing.
        if (frame < 0 || frame >= UiDrawer.TAB_LABELS.length) {
            return;
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(16777159);
        g.drawString(UiDrawer.TAB_LABELS[frame], x + 13, y - 7, Graphics.TOP | Graphics.HCENTER);
    }

    /** Text id of textData drawn at (x, y) with the Graphics anchor. */
    public final void drawLabel(final Graphics g, final int id, final int x, final int y, final int style,
            final int anchor) {
        ClipUtil.resetClip(g);
        // Ids out of range draw nothing, and ids with empty text draw nothing visible.
        if (id < 0 || id >= UiDrawer.textData.length) {
            return;
        }
        g.setFont(GameCanvas.font);
        g.setColor(UiDrawer.styleColour(style));
        g.drawString(new String(UiDrawer.textData[id]), x, y, anchor);
    }

    /** A yellow coin, 11 pixels across. */
    public final void drawCoinIcon(final Graphics g, final int x, final int y) {
        ClipUtil.resetClip(g);
        g.setColor(16766720);
        g.fillArc(x, y, 11, 11, 0, 360);
        g.setColor(10514432);
        g.drawArc(x, y, 10, 10, 0, 360);
        g.drawLine(x + 5, y + 3, x + 5, y + 7);
    }

    /** A frame with a title strip along its top. */
    public final void drawTitleFrame(final Graphics g, final int x, final int y, final int w, final int h) {
        UiDrawer.drawBox(g, x, y, w, h, 655364, 1654360);
        g.setColor(16444329);
        g.drawLine(x + 2, y + 13, x + w - 3, y + 13);
    }

    /** An item slot. */
    public final void drawSlotBox(final Graphics g, final int x, final int y, final int w, final int h) {
        UiDrawer.drawBox(g, x, y, w, h, 9408399, 1654360);
    }

    /** The faint outline of what an empty equipment slot takes: 0 weapon, 1 armour, 2 helmet. */
    public final void drawEmptySlot(final Graphics g, final int x, final int y, final int type) {
        g.setColor(7311279);
        if (type == 0) {
            g.drawLine(x + 2, y + 12, x + 12, y + 2);
            g.drawLine(x + 2, y + 8, x + 6, y + 12);
        }
        else if (type == 1) {
            g.drawRect(x + 3, y + 3, 8, 10);
            g.drawLine(x, y + 3, x + 14, y + 3);
        }
        else if (type == 2) {
            g.drawArc(x + 2, y + 3, 10, 10, 0, 180);
            g.drawLine(x + 2, y + 8, x + 12, y + 8);
        }
        else {
            g.drawRect(x + 2, y + 2, 10, 10);
        }
    }

    /** A still selection frame. */
    public final void drawSelectionFixed(final Graphics g, final int x, final int y, final int w, final int h) {
        g.setColor(16768000);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** A blinking selection frame. */
    public final void drawSelectionMoving(final Graphics g, final int x, final int y, final int w, final int h) {
        // The colour alternates every 3 frames.
        g.setColor(GameCanvas.frameCounter / 3 % 2 == 0 ? 16768000 : 16777215);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** The tooltip panel, 57 pixels tall (the text box sits 5 pixels inside it). */
    public final void drawInfoPanel(final Graphics g, final int x, final int y, final int w, final int style) {
        UiDrawer.drawBox(g, x, y, w, 57, 16444329, 1654360);
    }

    /** A rounded panel in colour (the alpha byte is ignored). */
    public final void drawColoredPanel(final Graphics g, final int x, final int y, final int w, final int h,
            final int colour) {
        g.setColor(colour & 16777215);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(655364);
        g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
    }

    /**
     * A corner ornament at (x, y) opening right and down, flipped by flipX and flipY; frame 18 is a
     * small diamond instead.
     */
    public final void drawCorner(final Graphics g, final int x, final int y, final int frame, final boolean flipX,
            final boolean flipY) {
        g.setColor(16444329);
        if (frame == 18) {
            g.drawLine(x, y - 3, x + 3, y);
            g.drawLine(x + 3, y, x, y + 3);
            g.drawLine(x, y + 3, x - 3, y);
            g.drawLine(x - 3, y, x, y - 3);
            return;
        }
        final int dx = flipX ? -1 : 1;
        final int dy = flipY ? -1 : 1;
        g.drawLine(x, y, x + 7 * dx, y);
        g.drawLine(x, y, x, y + 7 * dy);
        g.drawLine(x + 2 * dx, y + 2 * dy, x + 4 * dx, y + 2 * dy);
    }

    /** A skill cell: big a 22x22 icon frame, else an 11x11 level badge. */
    public final void drawSkillFrame(final Graphics g, final int x, final int y, final boolean big) {
        if (big) {
            UiDrawer.drawBox(g, x, y, 22, 22, 16444329, 1654360);
        }
        else {
            UiDrawer.drawBox(g, x, y, 11, 11, 16444329, 655364);
        }
    }

    /**
     * A triangle with its box's top left at (x, y): vertical ones are 9x5 and point down
     * (downOrLeft) or up, horizontal ones 5x9 and point left (downOrLeft) or right.
     */
    public final void drawArrow(final Graphics g, final int x, final int y, final boolean vertical,
            final boolean downOrLeft, final boolean highlight) {
        g.setColor(highlight ? 16768000 : 13153400);
        if (vertical) {
            if (downOrLeft) {
                g.fillTriangle(x, y, x + 8, y, x + 4, y + 4);
            }
            else {
                g.fillTriangle(x, y + 4, x + 8, y + 4, x + 4, y);
            }
        }
        else if (downOrLeft) {
            g.fillTriangle(x + 4, y, x + 4, y + 8, x, y + 4);
        }
        else {
            g.fillTriangle(x, y, x, y + 8, x + 4, y + 4);
        }
    }

    /**
     * Hotkey slots page * 4 .. page * 4 + 3 in a row, 24 pixels apart from x + 9, their tops at
     * y - 21, each with the bound skill's or item's icon.
     */
    public final void drawHotkeyBar(final Graphics g, final int x, final int y, final int page) {
        UiDrawer.drawBox(g, x, y - 23, 105, 26, 655364, 4553113);
        for (int i = 0; i < 4; ++i) {
            // Rows page * 4 .. page * 4 + 3 must exist, so with the 8 rows of Player.hotkeys page
            // must be 0 or 1.
            final int slot = page * 4 + i;
            final int slotX = x + 9 + i * 24;
            this.drawSlotBox(g, slotX, y - 21, 22, 22);
            final int id = Player.hotkeys[slot][1];
            if (Player.hotkeys[slot][0] == 1) {
                GameCanvas.getInstance().drawItemIcon(g, GameCanvas.player.skills[id].iconId, slotX + 3, y - 18, 5);
            }
            else if (Player.hotkeys[slot][0] == 2 && GameCanvas.player.getBagItem(id) != null) {
                final Item item = GameCanvas.player.getBagItem(id);
                GameCanvas.getInstance().drawItemIcon(g, item.getIconId(), slotX + 3, y - 18, item.getType());
            }
        }
    }

    /** A rounded popup frame filled with colour. */
    public final void drawPopup(final Graphics g, final int style, final int x, final int y, final int w, final int h,
            final int colour) {
        g.setColor(655364);
        g.fillRoundRect(x, y, w, h, 10, 10);
        g.setColor(colour & 16777215);
        g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 8, 8);
        g.setColor(16444329);
        g.drawRoundRect(x + 3, y + 3, w - 7, h - 7, 6, 6);
    }

    /**
     * Text placed in the box (x, y, w, h) by anchor (LEFT/HCENTER/RIGHT, TOP/VCENTER/BOTTOM), with a
     * dark shadow. style 5 selected (yellow), 2 normal (white), 1 special (orange).
     */
    public final void drawTextSelected(final Graphics g, final String text, final int style, final int x, final int y,
            final int w, final int h, final int anchor, final boolean unused) {
        UiDrawer.drawInBox(g, text, style, x, y, w, h, anchor, true);
    }

    /** Same as drawTextSelected without the shadow. */
    public final void drawTextNormal(final Graphics g, final String text, final int style, final int x, final int y,
            final int w, final int h, final int anchor, final boolean unused) {
        UiDrawer.drawInBox(g, text, style, x, y, w, h, anchor, false);
    }

    /** A small bobbing triangle: left true sits left of its row and points right, false points left. */
    public final void drawPointer(final Graphics g, final int x, final int y, final boolean left) {
        // Moves one pixel back and forth every 4 frames.
        final int bob = GameCanvas.frameCounter / 4 % 2;
        g.setColor(16768000);
        if (left) {
            g.fillTriangle(x + bob, y, x + bob, y + 8, x + bob + 5, y + 4);
        }
        else {
            g.fillTriangle(x + 5 - bob, y, x + 5 - bob, y + 8, x - bob, y + 4);
        }
    }

    /** A small padlock, 10x12. */
    public final void drawLockIcon(final Graphics g, final int x, final int y) {
        ClipUtil.resetClip(g);
        g.setColor(13158600);
        g.drawArc(x + 2, y, 6, 8, 0, 180);
        g.drawLine(x + 2, y + 4, x + 2, y + 5);
        g.drawLine(x + 8, y + 4, x + 8, y + 5);
        g.setColor(13148224);
        g.fillRect(x, y + 5, 11, 7);
        g.setColor(0);
        g.fillRect(x + 5, y + 7, 1, 3);
    }

    /** Eight bars of growing height centred on x, GameCanvas.volumeLevel of them filled. */
    public final void drawVolumeBar(final Graphics g, final int x, final int y, final int style) {
        // Eight 6-pixel bars 8 apart span 62 pixels, 31 on each side of x; their bottoms line up
        // at y + 18.
        final int left = x - 31;
        for (int i = 0; i < 8; ++i) {
            final int barH = 4 + i * 2;
            final int barX = left + i * 8;
            final int barY = y + 18 - barH;
            if (i < GameCanvas.volumeLevel) {
                g.setColor(6348896);
                g.fillRect(barX, barY, 6, barH);
            }
            else {
                g.setColor(5925498);
                g.drawRect(barX, barY, 5, barH - 1);
            }
        }
    }

    private static int styleColour(final int style) {
        // Any style not listed here, 2 included, gets the default colour.
        switch (style) {
            case 0:
                return 16777159;
            case 1:
                return 16748576;
            case 5:
                return 16768000;
            default:
                return 16777215;
        }
    }

    private static void drawInBox(final Graphics g, final String text, final int style, final int x, final int y,
            final int w, final int h, final int anchor, final boolean shadow) {
        if (text == null) {
            return;
        }
        final Font f = GameCanvas.font;
        g.setFont(f);
        int tx = x;
        // HCENTER is tested before RIGHT, and VCENTER before BOTTOM.
        if ((anchor & Graphics.HCENTER) != 0) {
            tx = x + (w - f.stringWidth(text)) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            tx = x + w - f.stringWidth(text);
        }
        int ty = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            ty = y + (h - f.getHeight()) / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            ty = y + h - f.getHeight();
        }
        if (shadow) {
            g.setColor(0);
            // The position is worked out above and drawn with TOP | LEFT, since drawString does
            // not accept VCENTER.
            g.drawString(text, tx + 1, ty + 1, 20);
        }
        g.setColor(UiDrawer.styleColour(style));
        g.drawString(text, tx, ty, 20);
    }
}
