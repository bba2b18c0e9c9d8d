/*
 * Drives the system menu and the map screen by key presses and frames, then checks game state and
 * the pixels drawn into the image behind Play.g. A pixel check holds only after the frame that
 * drew it, and hold keeps a key down across frames so the map pans once per frame. The tests cover
 * map panning limits, the volume range, the unpaid purchase, exiting to the title and the menu's
 * wrapping and back keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class SystemMenuTest {
    private static final int HERO = 0x33CC33;
    private static final int BOSS = 0xFF0000;

    /** Top-left {x, y} of the first pixel of the colour inside the map panel, or null. */
    private static int[] find(final int colour) {
        final Image screen = ((J2SEDisplayGraphics) Play.g).getImage();
        // Reads the 136x117 block with top-left corner (52, 88) in rows of 136; index i lies at x
        // = 52 + i % 136, y = 88 + i / 136, so i = 140 is (56, 89).
        final int[] rgb = new int[136 * 117];
        screen.getRGB(rgb, 0, 136, 52, 88, 136, 117);
        for (int i = 0; i < rgb.length; ++i) {
            // getRGB yields ARGB, so alpha is masked off; the row-by-row scan returns the topmost,
            // then leftmost, match.
            if ((rgb[i] & 0xFFFFFF) == colour) {
                return new int[] {52 + i % 136, 88 + i / 136};
            }
        }
        return null;
    }

    private static void hold(final int key, final int frames) {
        // The key stays down while the frames run and is released only after them.
        Play.canvas.keyPressed(key);
        for (int i = 0; i < frames; ++i) {
            Play.frame();
        }
        Play.canvas.keyReleased(key);
    }

    /** Filled bars of the volume bar as drawn on screen. */
    private static int barsShown() {
        final Image screen = ((J2SEDisplayGraphics) Play.g).getImage();
        final int[] px = new int[1];
        int n = 0;
        for (int i = 0; i < 8; ++i) {
            // One pixel per bar, 8 apart on row 178: bar 0 at x = 92, bar 7 at x = 148; only the
            // exact green counts as filled.
            screen.getRGB(px, 0, 1, 92 + i * 8, 178, 1, 1);
            n += (px[0] & 0xFFFFFF) == 0x60E060 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void mapRowShowsTheCurrentMapPansAndZeroReturnsToTheMenu() {
        Play.newGame();
        GameCanvas.mapIndex = 7;
        GameCanvas.playerCell = 18;
        // Two downs from row 0 reach the map row, which is why menuIndex is 2 after closing the
        // map.
        Play.press(new int[] {Play.LEFT_SOFT, Play.DOWN, Play.DOWN, Play.FIRE});
        assertTrue(GameCanvas.mapScreenOpen);
        assertTrue(GameCanvas.systemMenuOpen);
        final int[] hero = find(HERO);
        assertTrue(find(BOSS) != null);
        // 6x4 cells: taller than the panel, held up and down pan to the edges and stop there.
        hold(Play.UP, 20);
        assertEquals(hero[1] + 3, find(HERO)[1]);
        hold(Play.DOWN, 20);
        assertEquals(hero[1] - 2, find(HERO)[1]);
        Play.press('0');
        assertFalse(GameCanvas.mapScreenOpen);
        assertTrue(GameCanvas.systemMenuOpen);
        assertTrue(GameCanvas.overlayActive);
        assertEquals(2, EnhanceScreen.getInstance().menuIndex);
        Play.press(Play.RIGHT_SOFT);
        assertFalse(GameCanvas.overlayActive);
    }

    @Test
    public void mapFromTheWorldPansOnlyWhereItIsLargerAndBackReturnsToTheWorld() {
        Play.newGame();
        Play.press('0');
        final int[] hero = find(HERO);
        // 5x2 cells: wider than the panel (pans 6 to the left, 6 to the right), not taller.
        hold(Play.RIGHT, 20);
        assertEquals(hero[0] - 6, find(HERO)[0]);
        // Thirty frames cross the whole 12-pixel span, from the right edge to the left.
        hold(Play.LEFT, 30);
        assertEquals(hero[0] + 6, find(HERO)[0]);
        hold(Play.DOWN, 20);
        assertEquals(hero[1], find(HERO)[1]);
        // The hero is drawn at its cell.
        GameCanvas.playerCell = 6;
        Play.frame();
        assertEquals(hero[0] + 6 + 26, find(HERO)[0]);
        assertEquals(hero[1] + 26, find(HERO)[1]);
        Play.press(Play.RIGHT_SOFT);
        assertFalse(GameCanvas.mapScreenOpen);
        assertFalse(GameCanvas.systemMenuOpen);
        assertFalse(GameCanvas.overlayActive);
    }

    @Test
    public void volumeMovesWithinZeroToEightAndSetsTheMusic() {
        Play.newGame();
        Play.press(new int[] {Play.LEFT_SOFT, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE});
        assertEquals(8, EnhanceScreen.state);
        // Starts at 4 of 8; six rights stop at 8 and ten lefts at 0, so the level is clamped.
        assertEquals(4, barsShown());
        for (int i = 0; i < 6; ++i) {
            Play.press(Play.RIGHT);
        }
        assertEquals(8, GameCanvas.volumeLevel);
        assertEquals(8, barsShown());
        for (int i = 0; i < 10; ++i) {
            Play.press(Play.LEFT);
        }
        assertEquals(0, GameCanvas.volumeLevel);
        assertEquals(0, barsShown());
        GameCanvas.soundOn = false;
        Play.press(Play.RIGHT);
        assertEquals(1, GameCanvas.volumeLevel);
        assertTrue(GameCanvas.soundOn);
        // The VolumeControl check runs only when a music player exists.
        if (GameCanvas.musicPlayer != null) {
            assertEquals(12, ((VolumeControl) GameCanvas.musicPlayer.getControl("VolumeControl")).getLevel());
        }
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, EnhanceScreen.state);
        assertTrue(GameCanvas.systemMenuOpen);
    }

    @Test
    public void buyingTheFullGameSendsTheCodesUnpaidAndToldSent() {
        Play.newGame();
        Play.press(new int[] {Play.LEFT_SOFT, Play.DOWN, Play.FIRE});
        assertEquals(13, EnhanceScreen.state);
        assertEquals("Loader_hytx", GameCanvas.purchaseCode);
        // SmsBilling answers unpaid unless a test sets it paid, so the toast shows texts[16] and
        // the purchase code stays.
        Play.press(Play.FIRE);
        assertEquals(0, EnhanceScreen.state);
        assertEquals(GameCanvas.texts[16], GameCanvas.toastText);
        // unpaid: the purchase stays open, nothing granted
        assertEquals("Loader_hytx", GameCanvas.purchaseCode);
        assertTrue(GameCanvas.systemMenuOpen);
    }

    @Test
    public void exitAsksFirstNoStaysYesReturnsToTheTitleAndANewGameStarts() {
        Play.newGame();
        GameCanvas.player.money = 5;
        // up from the first row wraps to the last (exit)
        Play.press(new int[] {Play.LEFT_SOFT, Play.UP, Play.FIRE});
        assertEquals(14, EnhanceScreen.state);
        // FIRE alone keeps the world; in the next press, UP switches the choice so FIRE returns to
        // the title.
        Play.press(Play.FIRE);
        assertEquals(0, EnhanceScreen.state);
        assertEquals(1, GameCanvas.gameState);
        assertTrue(GameCanvas.systemMenuOpen);
        Play.press(new int[] {Play.FIRE, Play.UP, Play.FIRE});
        assertEquals(0, GameCanvas.gameState);
        assertFalse(GameCanvas.systemMenuOpen);
        assertFalse(GameCanvas.overlayActive);
        Play.frame();
        assertTrue(UiDrawer.dialogOpen);
        // The title dialog appears only after a frame; starting from it resets money from 5 to
        // 2000.
        assertEquals(18, UiDrawer.dialogGroup);
        Play.press(Play.LEFT_SOFT);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(2000, GameCanvas.player.money);
    }

    @Test
    public void menuWrapsAndBackOrNoLeavesAConfirmWithoutActing() {
        Play.newGame();
        Play.press(new int[] {Play.LEFT_SOFT, Play.UP, Play.DOWN});
        assertEquals(0, EnhanceScreen.getInstance().menuIndex);
        // full game: "no" sends nothing
        GameCanvas.toastText = null;
        Play.press(new int[] {Play.DOWN, Play.FIRE, Play.UP, Play.FIRE});
        assertEquals(0, EnhanceScreen.state);
        assertNull(GameCanvas.toastText);
        // back from a confirm returns to the list; back again closes the menu
        Play.press(new int[] {Play.FIRE, Play.RIGHT_SOFT});
        assertEquals(0, EnhanceScreen.state);
        assertTrue(GameCanvas.systemMenuOpen);
        assertNull(GameCanvas.toastText);
        Play.press(Play.RIGHT_SOFT);
        assertFalse(GameCanvas.systemMenuOpen);
        assertFalse(GameCanvas.overlayActive);
    }
}
