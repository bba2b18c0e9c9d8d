import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The crafting tab (tab 3 of the bag). Recipes of a new game: 0 Kiếm Thanh Đồng (3 ore, 1
 * hide; the hero holds 4 ore, 2 hides), 4 Kiếm Long Đảm (1 hide, 2 crystals; star 5), 5..7 not owned.
 */
public class CraftTest {
    /**
     * The crafting dialogs are confirmed with the left soft key, not FIRE.
     */
    private static final int CONFIRM = Play.LEFT_SOFT;

    /** A new game with the bag open on the crafting tab and the cursor on recipe 0. */
    private static void openCrafting() {
        Play.newGame();
        // The right soft key opens the bag, three RIGHTs step to tab 3, and DOWN moves from the
        // tab strip into the recipe list.
        Play.press(new int[] {Play.RIGHT_SOFT, Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.DOWN});
        assertEquals(3, EnhanceScreen.getInstance().menuIndex);
    }

    private static void down(final int n) {
        for (int i = 0; i < n; ++i) {
            Play.press(Play.DOWN);
        }
    }

    /**
     * f.get(null) reads a static field, so only UiDrawer's static fields can be read here.
     */
    private static Object ui(final String field) throws Exception {
        final java.lang.reflect.Field f = UiDrawer.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    private static int tooltipY() throws Exception {
        // Element 1 of infoBox is the tooltip's y, compared as a plain number.
        return ((int[]) CraftTest.ui("infoBox"))[1];
    }

    @Test
    public void theListCountsLocksScrollsAndDescribesTheCraftedItem() throws Exception {
        Play.newGame();
        GameCanvas.player.addItems(0, 6, 8); // 12 ore
        GameCanvas.player.addItems(0, 7, 3); // 5 hides
        // With 12 ore and 5 hides, recipe 0 (3 ore, 1 hide) makes min(12 / 3, 5 / 1) = 4 full
        // sets.
        Play.press(new int[] {Play.RIGHT_SOFT, Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.DOWN});
        // Full sets of the scarcest material, -1 when one is missing.
        assertEquals(4, Item.craftableCounts[0][0]);
        assertEquals(2, Item.craftableCounts[0][1]);
        assertEquals(-1, Item.craftableCounts[0][2]);
        assertEquals(1, Item.craftableCounts[0][3]);
        Play.assertShows(Item.nameOf(1, 1));
        // A star-0 result has no "(+n)" suffix. Recipe 4's star 5 shows as "(+5)".
        assertFalse(Play.shown().indexOf("(+") >= 0);
        down(4);
        Play.assertShows(Item.nameOf(1, 9) + " (+5)");
        Play.press(Play.DOWN);
        Play.press(CONFIRM); // recipe 5 is not owned
        assertEquals("Chưa nhận được|" + Item.recipeNames[5], GameCanvas.toastText);
        assertFalse(UiDrawer.dialogOpen);
        // The cursor stops at the last recipe; the list has scrolled one row, so the tooltip
        // sits above the list at recipe 7 and below it at recipe 3.
        down(3);
        // From recipe 5, three DOWNs would reach 8, but the cursor stays on 7.
        Play.press(CONFIRM);
        assertEquals("Chưa nhận được|" + Item.recipeNames[7], GameCanvas.toastText);
        assertEquals(93, tooltipY());
        Play.press(new int[] {Play.UP, Play.UP, Play.UP, Play.UP});
        Play.assertShows(Item.nameOf(1, 5));
        assertEquals(193, tooltipY());
        // Up from the first recipe leaves the list for the tab strip.
        Play.press(new int[] {Play.UP, Play.UP, Play.UP, Play.UP, Play.RIGHT});
        // From recipe 3, three UPs reach recipe 0 and the fourth reaches the tab strip, where
        // RIGHT moves from tab 3 to tab 4.
        assertEquals(4, EnhanceScreen.getInstance().menuIndex);
    }

    @Test
    public void twoRecipesAreCraftedOneAfterBuyingItsShortfallAndEachIsEquipped() throws Exception {
        openCrafting();
        final Player p = GameCanvas.player;
        final Item oldWeapon = p.getEquipment(0);
        Play.press(CONFIRM);
        // Group 8 is the materials dialog with nothing short. Rows read held/needed, so "4/3"
        // means 4 held and 3 needed.
        assertEquals(8, UiDrawer.dialogGroup);
        Play.assertShows(Item.fullNameOf(6) + "4/3");
        Play.assertShows(Item.fullNameOf(7) + "2/1");
        Play.press(CONFIRM);
        // 4 - 3 = 1 ore and 2 - 1 = 1 hide are left.
        assertEquals(1, p.countItem(0, 6));
        assertEquals(1, p.countItem(0, 7));
        assertEquals(17, UiDrawer.dialogGroup);
        Play.press(CONFIRM); // equip now
        assertEquals(1, p.getEquipment(0).getType());
        assertEquals(1, p.getEquipment(0).getId());
        assertEquals(0, p.getEquipment(0).getStar());
        assertTrue(oldWeapon == p.getBagItem(p.itemCount - 3));
        assertEquals("Trang bị thành công", GameCanvas.toastText);
        assertFalse(UiDrawer.dialogOpen);
        // Recipe 4 lacks 2 crystals: bought with money, then crafted at star 5.
        down(4);
        Play.press(CONFIRM);
        assertEquals(4, UiDrawer.dialogGroup);
        Play.assertShows(Item.fullNameOf(8) + "0/2");
        Play.press(CONFIRM);
        // Two crystals at priceOf(8) each come off the starting 2000. The craft then uses both
        // crystals and the last hide.
        assertEquals(2000 - 2 * Player.priceOf(8), p.money);
        assertEquals(0, p.countItem(0, 8));
        assertEquals(0, p.countItem(0, 7));
        assertEquals(17, UiDrawer.dialogGroup);
        Play.press(CONFIRM);
        assertEquals(9, p.getEquipment(0).getId());
        assertEquals(5, p.getEquipment(0).getStar());
        assertEquals(1, p.getBagItem(p.itemCount - 3).getId());
        assertFalse(UiDrawer.dialogOpen);
    }

    /** After one Kiếm Thanh Đồng, the next is short of ore, its first material. */
    @Test
    public void theShortfallBoughtIsTheMaterialThatIsShort() throws Exception {
        openCrafting();
        final Player p = GameCanvas.player;
        // Materials, craft, equip, then the materials dialog of recipe 0 again, which leaves 1 ore
        // against the 3 needed.
        Play.press(new int[] {CONFIRM, CONFIRM, CONFIRM, CONFIRM});
        assertEquals(4, UiDrawer.dialogGroup);
        Play.assertShows(Item.fullNameOf(6) + "1/3");
        Play.assertShows(Item.fullNameOf(7) + "1/1");
        Play.press(CONFIRM);
        // Only the 3 - 1 = 2 missing ores are bought, and the hide is not.
        assertEquals(2000 - 2 * Player.priceOf(6), p.money);
        assertEquals(0, p.countItem(0, 6));
        assertEquals(0, p.countItem(0, 7));
        assertEquals(17, UiDrawer.dialogGroup);
    }

    @Test
    public void refusalsTakeNothingAndTheTabTakesInputAgain() throws Exception {
        openCrafting();
        final Player p = GameCanvas.player;
        // Back from the materials dialog.
        Play.press(new int[] {CONFIRM, Play.RIGHT_SOFT});
        assertFalse(UiDrawer.dialogOpen);
        assertEquals(4, p.countItem(0, 6));
        Play.press(Play.DOWN);
        Play.assertShows(Item.nameOf(1, 3));
        // A shortfall without the money: the notice, its money offer refused, nothing bought.
        down(3);
        p.money = 0;
        Play.press(new int[] {CONFIRM, CONFIRM});
        assertEquals(10, UiDrawer.dialogGroup);
        Play.press(CONFIRM);
        assertFalse(UiDrawer.dialogOpen);
        assertEquals("Giao dịch thất bại|Chưa thanh toán", GameCanvas.toastText);
        assertEquals(0, p.money);
        assertEquals(0, p.countItem(0, 8));
        assertEquals(2, p.countItem(0, 7));
        Play.press(Play.UP);
        Play.assertShows(Item.nameOf(1, 5));
        // A full bag: the shortfall is not bought and costs nothing.
        p.money = 2000;
        // Every free slot is filled, so nothing new fits in the bag.
        p.addItems(2, 0, p.freeSlots());
        Play.press(new int[] {Play.DOWN, CONFIRM, CONFIRM});
        assertEquals(15, UiDrawer.dialogGroup);
        assertEquals(2000, p.money);
        assertEquals(0, p.countItem(0, 8));
        Play.press(CONFIRM);
        assertFalse(UiDrawer.dialogOpen);
        Play.press(Play.UP);
        Play.assertShows(Item.nameOf(1, 5));
        // A full bag refuses to craft before any material is taken.
        Play.press(new int[] {Play.UP, Play.UP, Play.UP, CONFIRM, CONFIRM});
        assertEquals(GameCanvas.texts[11], GameCanvas.toastText);
        assertEquals(4, p.countItem(0, 6));
        assertEquals(2, p.countItem(0, 7));
        Play.press(Play.DOWN);
        Play.assertShows(Item.nameOf(1, 3));
    }
}
