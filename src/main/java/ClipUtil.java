import javax.microedition.lcdui.Graphics;

/**
 * Clip helpers for the fixed 240x320 screen.
 */
public final class ClipUtil {
    /**
     * Clips to the whole screen.
     */
    public static void resetClip(final Graphics g) {
        // 240 by 320 is the whole screen. Callers come back here after clipTo has narrowed it.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Replaces the clip with the given box (not an intersection).
     */
    public static void clipTo(final Graphics g, final int x, final int y, final int w, final int h) {
        g.setClip(x, y, w, h);
    }
}
