import javax.microedition.lcdui.Graphics;

/**
 * A screen that the GameCanvas runs over the world: set up once, then updated and painted every
 * frame while GameCanvas.overlayActive is set.
 */
public interface Screen {
    void init();

    void update();

    void paint(Graphics g);
}
