/*
 * Drives the game by key presses from the title into the world and checks the screen flags each
 * key sets and clears. gameState goes from 0 on the title to 1 in the world; after that, the
 * system menu, bag and map each open and close, and FIRE opens the enhance dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void newGameFromTheTitleReachesTheWorldAndLeftSoftOpensTheSystemMenu() {
        Play.title();
        assertEquals(0, GameCanvas.gameState);
        assertTrue(UiDrawer.dialogOpen);
        Play.press(Play.LEFT_SOFT);
        assertEquals(1, GameCanvas.gameState);
        assertFalse(UiDrawer.dialogOpen);
        assertFalse(GameCanvas.overlayActive);
        Play.press(Play.LEFT_SOFT);
        assertTrue(GameCanvas.systemMenuOpen);
        assertTrue(GameCanvas.overlayActive);
        // The menu opens on row 0, so the DOWN below must move the cursor to 1.
        assertEquals(0, EnhanceScreen.getInstance().menuIndex);
        // The menu now takes the keys: down moves its cursor, back closes it.
        Play.press(Play.DOWN);
        assertEquals(1, EnhanceScreen.getInstance().menuIndex);
        Play.press(Play.RIGHT_SOFT);
        assertFalse(GameCanvas.systemMenuOpen);
        assertFalse(GameCanvas.overlayActive);
    }

    @Test
    public void eachWorldKeyOpensItsScreen() {
        Play.newGame();
        Play.press(Play.RIGHT_SOFT);
        assertTrue(GameCanvas.bagScreenOpen);
        Play.press(Play.RIGHT_SOFT);
        assertFalse(GameCanvas.bagScreenOpen);
        Play.press('0');
        assertTrue(GameCanvas.mapScreenOpen);
        Play.press('0');
        assertFalse(GameCanvas.mapScreenOpen);
        assertFalse(GameCanvas.overlayActive);
        Play.press(Play.FIRE);
        assertTrue(GameCanvas.enhanceDialogOpen);
        assertTrue(UiDrawer.dialogOpen);
    }
}
