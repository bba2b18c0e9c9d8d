import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

/** The bag's character tab and items tab, driven by keys from the world. */
public class BagTest {
    private static final int RS = Play.RIGHT_SOFT;
    private static final int F = Play.FIRE;
    private static final int U = Play.UP;
    private static final int D = Play.DOWN;
    private static final int L = Play.LEFT;
    private static final int R = Play.RIGHT;

    /** A new game with the items tab entered and the cursor on bag cell 0. */
    private static Player openItems() {
        Play.newGame();
        // Clearing the toast means any toast asserted later can only come from the presses that
        // follow.
        GameCanvas.toastText = null;
        // Right soft opens the bag and right moves to tab 1. The first down enters the equipment
        // row and the second reaches bag cell 0, which is why a single up later lands on the
        // weapon slot.
        Play.press(new int[] {RS, R, D, D});
        return GameCanvas.player;
    }

    /** One pixel of a fresh paint of the screen. */
    private static int pixel(final int x, final int y) {
        // A new image for each call, so no earlier paint can show through.
        final J2SEMutableImage image = new J2SEMutableImage(240, 320);
        Play.canvas.paint(image.getGraphics());
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void characterTabShowsStatsWithEquipmentAndStars() {
        Play.newGame();
        final Player p = GameCanvas.player;
        Play.press(RS);
        assertEquals(0, EnhanceScreen.getInstance().menuIndex);
        assertEquals(5, p.level);
        assertEquals(28, p.getAttack()); // 8 + 2 * 5 + wooden sword 10
        assertEquals(17, p.getDefense()); // 4 + 5 + cloth armour 8
        assertEquals(30, p.getPhysique() + p.getStrength() + p.getAgility()); // 5 + 5 each
        assertEquals(250, p.hp); // 100 + 20 * 5 + 5 * physique, full
        assertEquals(250, p.getMaxHp());
        assertEquals(100, p.getMaxMp());
        assertEquals(2000, p.money);
        // Two stars on the weapon (grade 1): 2 * 5 / 4 = 2, doubled for attack.
        p.getEquipment(0).raiseStar();
        p.getEquipment(0).raiseStar();
        Play.frame();
        // 28 + 2 * 2 = 32.
        assertEquals(32, p.getAttack());
        // The tab is display only: down enters nothing, so back closes the bag at once.
        Play.press(D);
        Play.press(RS);
        assertFalse(GameCanvas.bagScreenOpen);
    }

    @Test
    public void itemsTabCursorShowsTooltipsWrapsAndScrolls() throws Exception {
        Play.newGame();
        final Player p = GameCanvas.player;
        p.getBagItem(5).raiseStar();
        p.getBagItem(5).raiseStar();
        Player.applyGem(4002, p.getBagItem(5));
        // The grid has six columns, so cell 34 is row 5, column 4 (34 = 5 * 6 + 4), below the
        // visible rows until the grid scrolls.
        p.placeItem(new Item(0, 5, 7), 34);
        Play.press(new int[] {RS, R, D, D});
        Play.assertShows("Bình máu nhỏ");
        Play.assertShows("Hồi phục 100 sinh lực");
        Play.press(new int[] {R, R, R, R, R});
        Play.assertShows("Kiếm Thanh Đồng (+2)");
        Play.assertShows("Công pháp");
        Play.assertShows("+25(+6)"); // grade 3, two stars: 2 * 7 / 4 = 3, doubled
        Play.assertShows("Khổng Tước");
        Play.press(R); // column 5 wraps to column 0
        Play.assertShows("Bình máu nhỏ");
        Play.press(new int[] {L, L}); // and back, to cell 4
        Play.press(new int[] {D, D}); // cell 16 is empty: no tooltip
        assertEquals("", Play.shown());
        Play.press(new int[] {D, D, D}); // cell 34, row 5: past the 4 visible rows the grid scrolls
        Play.assertShows("Bình máu lớn");
        // The mask drops the alpha byte, so only the RGB value is compared.
        assertEquals(3381555, BagTest.pixel(141, 216) & 0xffffff); // its icon in the 4th visible row
        // Back at the top the grid shows rows 0 to 3 again, so the 4th visible row in column 4 is
        // cell 3 * 6 + 4 = 22.
        Play.press(D); // the last row wraps to the first
        Play.assertShows("Da thú");
        assertEquals(1654360, BagTest.pixel(141, 216) & 0xffffff); // cell 22 is empty
    }

    @Test
    public void equipTakesTheSlotOfItsTypeAndRefusesTooHighALevel() throws Exception {
        final Player p = BagTest.openItems();
        Play.press(new int[] {R, R, R, R, R, F, F}); // cell 5, row 0: equip
        assertEquals(0, EnhanceScreen.state);
        assertEquals("Kiếm Thanh Đồng", p.getEquipment(0).getName());
        assertEquals("Kiếm Gỗ", p.getBagItem(5).getName()); // the old weapon takes the freed cell
        assertEquals(24, GameCanvas.spriteState);
        assertEquals(43, p.getAttack()); // 8 + 10 + 25
        Play.assertShows("Kiếm Gỗ");
        // Level 30 sword at level 5: the toast says so and nothing moves.
        Play.press(new int[] {D, R, F, F}); // cell 11, right wraps to cell 6
        assertEquals(GameCanvas.texts[1], GameCanvas.toastText);
        assertEquals("Thanh Long Đao", p.getBagItem(6).getName());
        assertEquals("Kiếm Thanh Đồng", p.getEquipment(0).getName());
        // A hat goes to slot 2, which was empty, so its cell is left empty.
        Play.press(new int[] {R, F, F});
        assertEquals("Mũ Vải", p.getEquipment(2).getName());
        assertNull(p.getBagItem(7));
        assertEquals(12, p.getPhysique());
    }

    @Test
    public void useAndHotkeyRowsOfAConsumable() {
        final Player p = BagTest.openItems();
        p.hp = 10;
        p.mp = 0;
        Play.press(new int[] {F, F}); // row 0: use
        // 10 + 100 restored, and the stack of five drops to four.
        assertEquals(110, p.hp);
        assertEquals(4, p.getBagItem(0).getCount());
        Play.press(new int[] {R, F, F});
        assertEquals(50, p.mp);
        assertEquals(2, p.getBagItem(1).getCount());
        // Row 1 picks a hotkey (state 7); left from slot 0 wraps to slot 3.
        Play.press(new int[] {L, F, D, F});
        assertEquals(7, EnhanceScreen.state);
        // Right to slot 1, left back to slot 0, then left again wraps to slot 3.
        Play.press(new int[] {R, L, L, F});
        assertEquals(0, EnhanceScreen.state);
        assertEquals(2, Player.hotkeys[3][0]);
        assertEquals(0, Player.hotkeys[3][1]);
        assertEquals(3, p.getBagItem(0).hotkeySlot);
        // The last potion: HP stops at the maximum, the cell empties and its hotkey is freed.
        p.getBagItem(0).setCount(1);
        p.hp = p.getMaxHp() - 30;
        Play.press(new int[] {F, F});
        assertEquals(p.getMaxHp(), p.hp);
        assertNull(p.getBagItem(0));
        assertEquals(0, Player.hotkeys[3][0]);
    }

    @Test
    public void discardAndDismantleRowsFollowTheItemType() {
        final Player p = BagTest.openItems();
        // The treasure map can't be used: its first row is discard. Down toggles to cancel.
        Play.press(new int[] {R, R, F, F});
        assertEquals(3, EnhanceScreen.state);
        // Fire on the cancel row leaves the map in place.
        Play.press(new int[] {D, F});
        assertEquals("Tàng bảo đồ", p.getBagItem(2).getName());
        // Open the menu, pick discard, then confirm.
        Play.press(new int[] {F, F, F});
        assertNull(p.getBagItem(2));
        assertEquals("Hoạt động thành công", GameCanvas.toastText);
        // A gem's second row is discard; back leaves the confirm and keeps it.
        Play.press(new int[] {D, F, D, F}); // cell 8
        assertEquals(3, EnhanceScreen.state);
        Play.press(RS);
        assertEquals(0, EnhanceScreen.state);
        assertEquals(1, p.countItem(4, 0));
        // Equipment row 3 dismantles for the sell price (400 / 4).
        Play.press(new int[] {U, R, R, R}); // cell 5
        Play.press(new int[] {F, D, D, D, F});
        assertEquals(19, EnhanceScreen.state);
        Play.press(F);
        assertNull(p.getBagItem(5));
        // 2000 + 400 / 4 = 2100.
        assertEquals(2100, p.money);
        // Without sellEnabled there is no dismantle row: row 3 is discard.
        Player.sellEnabled = false;
        // sellEnabled is static and outlives this test, so it is restored in finally even when an
        // assertion fails.
        try {
            // Down from cell 5 reaches cell 11, and right wraps to cell 6.
            Play.press(new int[] {D, R}); // cell 6
            Play.press(new int[] {F, D, D, D, F});
            assertEquals(3, EnhanceScreen.state);
            Play.press(RS);
            assertEquals("Thanh Long Đao", p.getBagItem(6).getName());
            assertEquals(2100, p.money);
        }
        finally {
            Player.sellEnabled = true;
        }
    }

    @Test
    public void upFromTheBagReachesTheEquipmentRowAndItsMenu() {
        BagTest.openItems();
        Play.press(U); // weapon slot
        Play.press(new int[] {F, D, D});
        assertEquals(15, EnhanceScreen.state);
        Play.press(F); // row 2: close
        assertEquals(0, EnhanceScreen.state);
        Play.press(new int[] {F, F}); // row 0: enhance asks for a stone
        assertTrue(UiDrawer.dialogOpen);
        assertEquals(1, UiDrawer.dialogGroup);
        Play.press(RS);
        assertEquals(0, EnhanceScreen.state);
        Play.press(new int[] {F, D, F}); // row 1: inlay, still locked
        assertTrue(UiDrawer.dialogOpen);
        assertEquals(11, UiDrawer.dialogGroup);
        Play.press(RS);
        assertEquals(0, EnhanceScreen.state);
        // Left from the weapon wraps to the hat slot, which is empty: confirm opens nothing.
        Play.press(new int[] {L, F});
        assertEquals(0, EnhanceScreen.state);
        Play.press(U); // a second up leaves the tab
        Play.press(RS);
        assertFalse(GameCanvas.bagScreenOpen);
    }

    @Test
    public void backLeavesEachLevelAndTabsWrap() {
        BagTest.openItems();
        Play.press(F);
        assertEquals(15, EnhanceScreen.state);
        Play.press(RS);
        assertEquals(0, EnhanceScreen.state);
        Play.press(new int[] {F, D, F});
        assertEquals(7, EnhanceScreen.state);
        Play.press(RS);
        assertEquals(0, EnhanceScreen.state);
        // Backing out of the picker leaves slot 0 unassigned.
        assertEquals(0, Player.hotkeys[0][0]);
        Play.press(RS); // out of the tab, the bag stays open
        assertTrue(GameCanvas.bagScreenOpen);
        Play.press(new int[] {L, L}); // tab 1 to 0, then wraps to 4
        assertEquals(4, EnhanceScreen.getInstance().menuIndex);
        Play.press(R);
        assertEquals(0, EnhanceScreen.getInstance().menuIndex);
        Play.press(RS);
        assertFalse(GameCanvas.bagScreenOpen);
        assertFalse(GameCanvas.overlayActive);
    }
}
