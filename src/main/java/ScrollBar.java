import javax.microedition.lcdui.Graphics;

/**
 * Vertical scroll bar: a track of a fixed pixel length and a thumb at one of a number of steps.
 */
public final class ScrollBar {
    private int length = 0;
    private int steps = 0;

    /**
     * Stores the track length in pixels and the step count. The first and third arguments are
     * not used by this placeholder.
     */
    public final void setup(final int unused, final int length, final int unused2, final int steps) {
        this.length = length;
        this.steps = steps;
    }

    /**
     * Draws the track from (x, y) down and the thumb at position, clamped to 0..steps - 1.
     */
    public final void draw(final Graphics g, final int x, final int y, int position) {
        if (this.length < 1) {
            return;
        }
        g.setColor(1654360);
        g.fillRect(x, y, 3, this.length);
        // Zero or negative steps count as one, so the thumb then fills the track and stays at the
        // top.
        final int count = this.steps < 1 ? 1 : this.steps;
        // The track is shared among the steps, with the thumb at least 4 pixels and at most the
        // track. 100 pixels over 10 steps gives 10.
        int thumb = this.length / count;
        if (thumb < 4) {
            thumb = 4;
        }
        if (thumb > this.length) {
            thumb = this.length;
        }
        if (position > count - 1) {
            position = count - 1;
        }
        if (position < 0) {
            position = 0;
        }
        // The thumb travels length - thumb pixels, so the last step puts its bottom on the track's
        // end. Step 9 of 10 on 100 pixels sits at y + 90.
        final int thumbY = count > 1 ? y + position * (this.length - thumb) / (count - 1) : y;
        g.setColor(16444329);
        g.fillRect(x, thumbY, 3, thumb);
    }

    /**
     * Returns the step count given to setup.
     */
    public final int getSize() {
        return this.steps;
    }
}
