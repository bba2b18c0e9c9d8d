import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ShopTest {
    private static final String DONE = "Giao dịch thành công";

    private static void presses(final int key, final int n) {
        for (int i = 0; i < n; ++i) {
            Play.press(key);
        }
    }

    /** From the world: the bag's shop tab (left from the first tab wraps to it), cursor on the card. */
    private static void openShopTab() {
        // The right soft key opens the bag, LEFT wraps from the first tab to the shop, and DOWN
        // enters the grid.
        Play.press(new int[] {Play.RIGHT_SOFT, Play.LEFT, Play.DOWN});
    }

    /** From the world: system menu row 0, the stand-alone shop. */
    private static void openStandAloneShop() {
        Play.press(new int[] {Play.LEFT_SOFT, Play.FIRE});
    }

    /** The stand-alone shop's flags are static: a test that fails inside it must not leave it open. */
    @After
    public void backOutOfTheStandAloneShop() {
        // Backing out stops once the shop is closed, after at most 4 presses.
        for (int i = 0; i < 4 && EnhanceScreen.active; ++i) {
            Play.press(Play.RIGHT_SOFT);
        }
    }

    @Test
    public void shopTabBuysTwoItems() {
        Play.newGame();
        openShopTab();
        // cell 1: small HP potion, 50 each; three of them
        Play.press(new int[] {Play.RIGHT, Play.FIRE});
        assertEquals(10, EnhanceScreen.state);
        // The quantity goes 1 to 3. That gives 2000 - 3 * 50 = 1850 money and 5 + 3 = 8 potions.
        Play.press(new int[] {Play.RIGHT, Play.RIGHT, Play.FIRE});
        assertEquals(0, EnhanceScreen.state);
        assertEquals(DONE, GameCanvas.toastText);
        assertEquals(1850, GameCanvas.player.money);
        assertEquals(8, GameCanvas.player.countItem(0, 0));
        // cell 7 (down a row): the wooden sword, 100
        Play.press(new int[] {Play.DOWN, Play.FIRE, Play.FIRE});
        assertEquals(1750, GameCanvas.player.money);
        assertEquals(1, GameCanvas.player.countItem(1, 0));
    }

    @Test
    public void discountCardGoesToThePaidNoticeAndLeavesTheListOncePaid() {
        Play.newGame();
        openShopTab();
        Play.press(Play.FIRE);
        assertTrue(UiDrawer.dialogOpen);
        assertEquals(12, UiDrawer.dialogGroup);
        // The billing refuses. Store mode, the card count and the money all stay as they were.
        Play.press(Play.FIRE);
        assertFalse(UiDrawer.dialogOpen);
        assertEquals(0, GameCanvas.storeMode);
        assertEquals(0, GameCanvas.player.countItem(0, 9));
        assertEquals(2000, GameCanvas.player.money);
        SmsBilling.answerPaid(true);
        Play.press(new int[] {Play.FIRE, Play.FIRE});
        // Unpaid again at once, so later purchases are refused as before.
        SmsBilling.answerPaid(false);
        assertEquals(1, GameCanvas.storeMode);
        // cell 0 is now the HP potion, at 80% of 50
        Play.press(Play.FIRE);
        assertEquals(10, EnhanceScreen.state);
        Play.press(Play.FIRE);
        // 80% of 50 is 40, so 2000 - 40 = 1960, and 5 + 1 = 6 potions.
        assertEquals(1960, GameCanvas.player.money);
        assertEquals(6, GameCanvas.player.countItem(0, 0));
    }

    @Test
    public void purchasePastTheMoneyGivesTheNoticeAndTakesNothing() {
        Play.newGame();
        // 150 is exactly 3 * 50.
        GameCanvas.player.money = 150;
        openShopTab();
        // exactly the money: bought
        Play.press(new int[] {Play.RIGHT, Play.FIRE, Play.RIGHT, Play.RIGHT, Play.FIRE});
        assertEquals(0, GameCanvas.player.money);
        assertEquals(8, GameCanvas.player.countItem(0, 0));
        // One more at money 0 gives notice 10 and takes nothing.
        Play.press(new int[] {Play.FIRE, Play.FIRE});
        assertTrue(UiDrawer.dialogOpen);
        assertEquals(10, UiDrawer.dialogGroup);
        assertEquals(0, GameCanvas.player.money);
        assertEquals(8, GameCanvas.player.countItem(0, 0));
        // the money offer is refused by the billing stand-in
        Play.press(Play.FIRE);
        assertFalse(UiDrawer.dialogOpen);
        assertEquals(0, GameCanvas.player.money);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, EnhanceScreen.state);
        assertEquals(8, GameCanvas.player.countItem(0, 0));
    }

    @Test
    public void fullBagRefusesWithoutSpendingButAStackWithRoomStillTakesMore() {
        Play.newGame();
        // Every free slot is filled with a type-2 item.
        GameCanvas.player.addItems(2, 1, GameCanvas.player.freeSlots());
        openShopTab();
        // Cell 7 needs a new slot, so the buy is refused with texts[11] and the money kept.
        Play.press(new int[] {Play.RIGHT, Play.DOWN, Play.FIRE, Play.FIRE});
        assertEquals(GameCanvas.texts[11], GameCanvas.toastText);
        assertEquals(0, GameCanvas.player.countItem(1, 0));
        assertEquals(2000, GameCanvas.player.money);
        // back to cell 1, the potion stack of 5
        Play.press(new int[] {Play.UP, Play.FIRE, Play.FIRE});
        assertEquals(DONE, GameCanvas.toastText);
        assertEquals(6, GameCanvas.player.countItem(0, 0));
        assertEquals(1950, GameCanvas.player.money);
    }

    @Test
    public void quantityRunsFromOneToNinetyNineAndIsOneForSingleAndSpecialItems() {
        Play.newGame();
        GameCanvas.player.money = 100000;
        openShopTab();
        Play.press(new int[] {Play.RIGHT, Play.FIRE, Play.LEFT});
        // 120 presses stop at 99. That gives 5 + 99 = 104 potions for 99 * 50 = 4950.
        presses(Play.RIGHT, 120);
        Play.press(Play.FIRE);
        assertEquals(104, GameCanvas.player.countItem(0, 0));
        assertEquals(100000 - 99 * 50, GameCanvas.player.money);
        // the sword (cell 7) and the stone (cell 10) stay at 1
        Play.press(new int[] {Play.DOWN, Play.FIRE, Play.RIGHT, Play.RIGHT, Play.FIRE});
        assertEquals(1, GameCanvas.player.countItem(1, 0));
        Play.press(new int[] {Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.FIRE, Play.RIGHT, Play.FIRE});
        assertEquals(1, GameCanvas.player.countItem(4, 6));
        // "cancel" and back buy nothing
        final int money = GameCanvas.player.money;
        Play.press(new int[] {Play.FIRE, Play.UP, Play.FIRE, Play.FIRE, Play.RIGHT_SOFT});
        assertEquals(0, EnhanceScreen.state);
        assertEquals(1, GameCanvas.player.countItem(4, 6));
        assertEquals(money, GameCanvas.player.money);
    }

    @Test
    public void systemMenuShopBuysTwoItemsAndBackReturnsToTheWorld() {
        Play.newGame();
        openStandAloneShop();
        assertFalse(GameCanvas.systemMenuOpen);
        assertTrue(EnhanceScreen.active);
        // cell 2: small MP potion, 60 each; two of them
        Play.press(new int[] {Play.DOWN, Play.RIGHT, Play.RIGHT, Play.FIRE, Play.RIGHT, Play.FIRE});
        assertEquals(1880, GameCanvas.player.money);
        assertEquals(5, GameCanvas.player.countItem(0, 1));
        // cell 8: the cloth armour, 100
        Play.press(new int[] {Play.DOWN, Play.FIRE, Play.FIRE});
        assertEquals(1780, GameCanvas.player.money);
        assertEquals(1, GameCanvas.player.countItem(2, 0));
        Play.press(new int[] {Play.RIGHT_SOFT, Play.RIGHT_SOFT});
        // Two backs close the shop into the world. The left soft key must then open the system
        // menu.
        assertFalse(EnhanceScreen.active);
        assertFalse(GameCanvas.overlayActive);
        Play.press(Play.LEFT_SOFT);
        assertTrue(GameCanvas.systemMenuOpen);
    }

    @Test
    public void sellPageSellsTwoItemsAtTheirSellPrice() {
        Play.newGame();
        openStandAloneShop();
        // RIGHT switches to the sell page.
        Play.press(Play.RIGHT);
        assertEquals(1, EnhanceScreen.getInstance().menuIndex);
        // bag cell 0: five HP potions, sold at 50 / 4 = 12 each; three of them
        Play.press(new int[] {Play.DOWN, Play.FIRE, Play.FIRE});
        assertEquals(9, EnhanceScreen.state);
        // Quantity 3 at 12 each is 36, so 2036 money and 5 - 3 = 2 potions left.
        Play.press(new int[] {Play.RIGHT, Play.RIGHT, Play.FIRE});
        assertEquals(DONE, GameCanvas.toastText);
        assertEquals(2036, GameCanvas.player.money);
        assertEquals(2, GameCanvas.player.countItem(0, 0));
        // bag cell 2: the treasure map, 300 / 4
        Play.press(new int[] {Play.RIGHT, Play.RIGHT, Play.FIRE, Play.FIRE, Play.FIRE});
        // 300 / 4 = 75, so 2036 + 75 = 2111. Selling the single map empties its cell.
        assertEquals(2111, GameCanvas.player.money);
        assertNull(GameCanvas.player.getBagItem(2));
        Play.press(new int[] {Play.RIGHT_SOFT, Play.RIGHT_SOFT});
        assertFalse(GameCanvas.overlayActive);
    }

    @Test
    public void sellingIsCappedAtTheStackPaysAtLeastOneAndCloseOrBackSellsNothing() {
        Play.newGame();
        openStandAloneShop();
        // left switches pages too, and back again
        Play.press(Play.LEFT);
        assertEquals(1, EnhanceScreen.getInstance().menuIndex);
        Play.press(Play.LEFT);
        assertEquals(0, EnhanceScreen.getInstance().menuIndex);
        Play.press(new int[] {Play.RIGHT, Play.DOWN});
        // "close" in the option popup, then back out of the quantity dialog
        Play.press(new int[] {Play.FIRE, Play.DOWN, Play.FIRE});
        assertEquals(0, EnhanceScreen.state);
        Play.press(new int[] {Play.FIRE, Play.FIRE, Play.RIGHT_SOFT});
        assertEquals(0, EnhanceScreen.state);
        assertEquals(5, GameCanvas.player.countItem(0, 0));
        assertEquals(2000, GameCanvas.player.money);
        // bag cell 3: four iron ores at 3, sell price 0, so 1 each; asking for more sells all 4
        presses(Play.RIGHT, 3);
        Play.press(new int[] {Play.FIRE, Play.FIRE});
        presses(Play.RIGHT, 10);
        Play.press(Play.FIRE);
        // The sale is capped at the 4 held, at 1 each, so 2000 + 4 = 2004, and the cell empties.
        assertEquals(2004, GameCanvas.player.money);
        assertNull(GameCanvas.player.getBagItem(3));
        Play.press(new int[] {Play.RIGHT_SOFT, Play.RIGHT_SOFT});
        assertFalse(GameCanvas.overlayActive);
    }
}
