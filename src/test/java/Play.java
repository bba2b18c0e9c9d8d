/*
 * Runs the game without a window for the tests. title sets up a MicroEmulator device once, resets
 * static game flags and builds a new GameCanvas. After that, each press is one keyPressed, one
 * step-and-paint frame and one keyReleased. shown and assertShows read UiDrawer's private static
 * dialog and tooltip fields by reflection and compare them with spaces and control characters
 * removed, so line wrapping does not matter. canvas and g are shared static state, so title,
 * directly or through newGame, must run before press or frame.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs the game headless as MicroEmulator's own headless start does, one frame per
 * key press, painting each frame on a 240x320 image.
 */
final class Play {
    /**
     * Negative codes passed straight to GameCanvas.keyPressed and keyReleased.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static GameCanvas canvas;
    static Graphics g;
    /**
     * The device is installed through the static DeviceFactory.setDevice, so this flag limits the
     * setup to the first title call in the JVM.
     */
    private static boolean deviceReady = false;

    private Play() {
    }

    /**
     * A new canvas at the title, with the purchases unbought and the billing unpaid.
     */
    static void title() {
        if (!Play.deviceReady) {
            final J2SEDevice device = new J2SEDevice();
            final EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return this.display;
                }

                public InputMethod getDeviceInputMethod() {
                    return this.input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return this.deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return this.fonts;
                }

                public java.io.InputStream getResourceAsStream(final String name) {
                    return Play.class.getResourceAsStream(name);
                }

                // Returns false, so no platform request is ever carried out.
                public boolean platformRequest(final String url) {
                    return false;
                }
            };
            DeviceFactory.setDevice(device);
            device.init(context);
            Play.deviceReady = true;
        }
        // These flags are static and outlive any canvas, so each title resets billing, the inlay
        // unlock, store mode and sound before the new GameCanvas is built.
        SmsBilling.answerPaid(false);
        GameCanvas.inlayUnlocked = 0;
        GameCanvas.storeMode = 0;
        GameCanvas.soundOn = true;
        GameCanvas.volumeLevel = 4;
        GameCanvas.exitToMenu(false);
        Play.canvas = new GameCanvas(null);
        // Painting on this 240x320 image is what fills the UiDrawer fields that shown reads, so
        // text is checkable only after a frame.
        Play.g = new J2SEMutableImage(240, 320).getGraphics();
        // One frame so the title is updated and painted before the first key.
        Play.frame();
    }

    /**
     * A new game started from the title's dialog, in the world.
     */
    static void newGame() {
        Play.title();
        Play.press(Play.LEFT_SOFT);
    }

    /**
     * Presses and releases one key over one frame.
     */
    static void press(final int keyCode) {
        Play.canvas.keyPressed(keyCode);
        // The frame runs between press and release, so step sees the key while it is held.
        Play.frame();
        Play.canvas.keyReleased(keyCode);
    }

    static void press(final int[] keyCodes) {
        for (int i = 0; i < keyCodes.length; ++i) {
            Play.press(keyCodes[i]);
        }
    }

    /**
     * One frame with no new key: update, then paint.
     */
    static void frame() {
        Play.canvas.step();
        Play.canvas.paint(Play.g);
    }

    /**
     * The words of the open dialog (its text and rows) and of the tooltip, as UiDrawer laid them
     * out to be drawn, spaces left out.
     */
    static String shown() throws Exception {
        final StringBuffer text = new StringBuffer();
        final String[] names = {"dialogRuns", "dialogOptions", "infoRuns"};
        for (int i = 0; i < names.length; ++i) {
            final Field field = UiDrawer.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            final Object value = field.get(null);
            // Each field is read by its type. A Vector gives element [0] of each Object[] entry, a
            // String[] gives each string, and null gives nothing.
            if (value instanceof Vector) {
                for (int k = 0; k < ((Vector) value).size(); ++k) {
                    text.append(((Object[]) ((Vector) value).elementAt(k))[0]);
                }
            }
            else if (value != null) {
                for (int k = 0; k < ((String[]) value).length; ++k) {
                    text.append(((String[]) value)[k]);
                }
            }
        }
        return Play.squeeze(text.toString());
    }

    static void assertShows(final String part) throws Exception {
        final String text = Play.shown();
        // The expected text is squeezed too, so "10 -> 12" matches the laid-out "10->12" whatever
        // spaces or line breaks lie between.
        assertTrue(part + " not in " + text, text.indexOf(Play.squeeze(part)) > -1);
    }

    private static String squeeze(final String s) {
        final StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            // Keeps only characters above U+0020, dropping spaces, tabs, newlines and other
            // control characters.
            if (s.charAt(i) > ' ') {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }
}
