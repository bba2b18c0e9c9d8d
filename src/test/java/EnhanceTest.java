/*
 * Drives the bag's enhance, inlay and drop-box flows by key presses on a fresh game, then checks
 * stars, stones, gems, money and dialog groups. Every test starts from start, which snapshots the
 * static Item.dropItems before Play.newGame so that restoreDrops can put it back afterwards. The
 * last test shows that newGame alone does not bring back taken boxes. The helpers itemsTab and
 * cell place the cursor. takesInput checks that a flow left the screen idle in state 0 and that
 * the screen still answers a fire. SmsBilling.answerPaid switches whether paid offers go through.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EnhanceTest {
    private static final int F = Play.FIRE;
    private static final int D = Play.DOWN;
    private short[] drops;
    private Player p;

    @Before
    public void start() {
        // The array is cloned, not kept by reference, so drops the game writes during the test
        // cannot alter the saved copy.
        this.drops = (short[]) Item.dropItems.clone();
        Play.newGame();
        // Cleared so that a toast left by an earlier test cannot satisfy checks such as the
        // non-null toast check in the full-bag drop test.
        GameCanvas.toastText = null;
        this.p = GameCanvas.player;
    }

    @After
    public void restoreDrops() {
        Item.dropItems = this.drops;
    }

    /** The bag's items tab, cursor on the equipment row's weapon. */
    private static void itemsTab() {
        Play.press(new int[] {Play.RIGHT_SOFT, Play.RIGHT, D});
    }

    /** From the equipment row to bag cell n. */
    private static void cell(final int n) {
        Play.press(D);
        // Down leaves the equipment row for cell 0 of a grid six cells wide. n % 6 rights pick the
        // column and n / 6 downs pick the row, so n = 11 gives 5 rights then 1 down.
        for (int i = 0; i < n % 6; ++i) {
            Play.press(Play.RIGHT);
        }
        for (int i = 0; i < n / 6; ++i) {
            Play.press(D);
        }
    }

    /** The dialog closed, the screen is idle and a fire on the selection opens its options again. */
    private static void takesInput() {
        assertFalse(UiDrawer.dialogOpen);
        assertEquals(0, EnhanceScreen.state);
        // A fire on the selection opens its options as state 15, and right soft closes them again,
        // so the test ends idle.
        Play.press(F);
        assertEquals(15, EnhanceScreen.state);
        Play.press(Play.RIGHT_SOFT);
    }

    @Test
    public void enhanceFromTheEquipmentRowWithAStoneInStockRaisesAStar() throws Exception {
        // With one item (4, 9) in stock, the 100% first option is used without buying. It is
        // consumed, the star goes from 0 to 1, and the preview 10 -> 12 matches attack + 2.
        this.p.addItems(4, 9, 1);
        final int attack = this.p.getAttack();
        itemsTab();
        Play.press(new int[] {F, F});
        assertEquals(1, UiDrawer.dialogGroup);
        Play.assertShows("Siêu Cấp(Tỉ lệ thành công100%)");
        Play.assertShows("Đá Cường Hóa 3(Tỉ lệ thành công90%)");
        Play.assertShows("Đá Cường Hóa 2(Tỉ lệ thành công70%)");
        Play.assertShows("Đá Cường Hóa 1(Tỉ lệ thành công50%)");
        Play.press(F);
        assertEquals(3, UiDrawer.dialogGroup);
        Play.assertShows("10 -> 12");
        Play.press(F);
        assertEquals(1, this.p.getEquipment(0).getStar());
        assertEquals(0, this.p.countItem(4, 9));
        assertEquals(attack + 2, this.p.getAttack());
        Play.assertShows("thành công");
        Play.press(F);
        takesInput();
    }

    @Test
    public void enhanceFromTheItemsTabBuysTheMissingStoneAndAFailedRollTakesAStar() throws Exception {
        final Item sword = this.p.getBagItem(5);
        itemsTab();
        cell(5);
        // A pass that ends at star 6 is retried, up to five passes, until a failure drops the star
        // to 4. Each pass buys one stone at 100, so money ends at 2000 - 100 * (tries + 1): a
        // failure on the first pass leaves tries 0 and 1900.
        int tries = 0;
        do {
            // Reset on every pass so that each roll starts from star 5, whatever the previous pass
            // did.
            sword.star = 5;
            // options, enhance, the last stone (rate 0 at star 5), buy it, roll, close the notice
            Play.press(new int[] {F, D, F, Play.UP, F});
            // Group 4 is the offer to buy the missing stone, and group 3 after it is the
            // confirmation that shows the rate.
            assertEquals(4, UiDrawer.dialogGroup);
            Play.press(F);
            assertEquals(3, UiDrawer.dialogGroup);
            Play.assertShows("Tỉ lệ thành công：:0%");
            Play.press(new int[] {F, F});
        } while (sword.getStar() == 6 && ++tries < 5);
        assertEquals(4, sword.getStar());
        assertEquals(2000 - 100 * (tries + 1), this.p.money);
        // The bought stone (4, 6) is used up by the roll, so none is left in the bag.
        assertEquals(0, this.p.countItem(4, 6));
        takesInput();
    }

    @Test
    public void theSuperStoneGoesToThePaidDialogThatTheBillingRefuses() throws Exception {
        itemsTab();
        // The third fire picks the first stone, which is not in stock, and opens the paid dialog,
        // group 9. With billing answering unpaid, no stone is added and no money is taken.
        Play.press(new int[] {F, F, F});
        assertEquals(9, UiDrawer.dialogGroup);
        Play.press(F);
        assertEquals("Giao dịch thất bại|Chưa thanh toán", GameCanvas.toastText);
        assertEquals(0, this.p.countItem(4, 9));
        assertEquals(2000, this.p.money);
        takesInput();
        // Once paid, the same path adds the stone and reaches confirmation group 3. Right soft
        // there cancels, so the star stays 0 while the bought stone is kept.
        SmsBilling.answerPaid(true);
        Play.press(new int[] {F, F, F, F});
        assertEquals(1, this.p.countItem(4, 9));
        assertEquals(3, UiDrawer.dialogGroup);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, this.p.getEquipment(0).getStar());
        assertEquals(1, this.p.countItem(4, 9));
        takesInput();
    }

    @Test
    public void enhanceWithAStoneFromTheBagOnTheChosenEquipment() throws Exception {
        this.p.addItems(4, 9, 1);
        final int defence = this.p.getDefense();
        itemsTab();
        cell(11);
        Play.press(new int[] {F, F});
        // Using the stone from the bag goes to state 27 and an equipment list, group 14. Down
        // picks equipment slot 1, so its star and defence rise while the weapon stays at star 0.
        assertEquals(27, EnhanceScreen.state);
        assertEquals(14, UiDrawer.dialogGroup);
        Play.press(new int[] {D, F});
        assertEquals(3, UiDrawer.dialogGroup);
        Play.press(F);
        assertEquals(1, this.p.getEquipment(1).getStar());
        assertEquals(0, this.p.getEquipment(0).getStar());
        assertEquals(0, this.p.countItem(4, 9));
        assertEquals(defence + 1, this.p.getDefense());
        Play.press(F);
        Play.press(Play.LEFT);
        takesInput();
    }

    @Test
    public void inlayStaysLockedUntilBoughtThenTheBagGemIsSetAndShown() throws Exception {
        itemsTab();
        cell(8);
        Play.press(new int[] {F, F});
        // Inlay is locked because Play.title reset inlayUnlocked to 0, so the first try opens the
        // unlock offer, group 11, which unpaid billing refuses.
        assertEquals(11, UiDrawer.dialogGroup);
        Play.press(F);
        assertEquals(0, GameCanvas.inlayUnlocked);
        assertEquals(-1, this.p.getEquipment(0).getGemId());
        takesInput();
        SmsBilling.answerPaid(true);
        // With billing paid, the same presses unlock inlay and leave state 0. The next fires reach
        // group 13 and set gem 4000 on the weapon, taking item (4, 0) from the bag.
        Play.press(new int[] {F, F, F});
        assertEquals(1, GameCanvas.inlayUnlocked);
        assertEquals(0, EnhanceScreen.state);
        Play.press(new int[] {F, F});
        assertEquals(13, UiDrawer.dialogGroup);
        Play.press(new int[] {F, F});
        assertEquals(4000, this.p.getEquipment(0).getGemId());
        assertEquals(0, this.p.countItem(4, 0));
        Play.press(new int[] {F, Play.UP, Play.UP});
        Play.assertShows("Vẩy Rồng");
    }

    @Test
    public void inlayFromTheItemsTabBuysTheMissingGem() throws Exception {
        // Setting the flag skips the unlock. The second gem in the list is not owned, so group 4
        // offers it for money, and buying it takes 500 of the 2000.
        GameCanvas.inlayUnlocked = 1;
        itemsTab();
        Play.press(new int[] {F, D, F});
        assertEquals(2, UiDrawer.dialogGroup);
        Play.press(new int[] {D, F});
        assertEquals(4, UiDrawer.dialogGroup);
        Play.press(new int[] {F, F});
        assertEquals(4001, this.p.getEquipment(0).getGemId());
        assertEquals(1500, this.p.money);
        assertEquals(0, this.p.countItem(4, 1));
        Play.press(F);
        takesInput();
    }

    @Test
    public void eachDropBoxOffersWhatItHolds() throws Exception {
        GameCanvas.inlayUnlocked = 1;
        // Star 7 lets the stone from the first box, group 5, move the weapon either way. Since the
        // roll decides the direction, only a distance of 1 from 7 is asserted.
        this.p.getEquipment(0).star = 7;
        Play.press(F);
        assertEquals(5, UiDrawer.dialogGroup);
        assertEquals(3, this.p.countItem(4, 7));
        Play.press(new int[] {F, F});
        assertEquals(1, Math.abs(this.p.getEquipment(0).getStar() - 7));
        assertEquals(2, this.p.countItem(4, 7));
        Play.press(F);
        assertFalse(GameCanvas.overlayActive);
        Play.press(F);
        // The second box, group 6, holds gem (4, 2), which is set on the weapon. The third, group
        // 7, adds equipment (1, 1) and then offers to equip it as group 17, which down and fire
        // decline.
        assertEquals(6, UiDrawer.dialogGroup);
        Play.press(new int[] {F, F, F});
        assertEquals(4002, this.p.getEquipment(0).getGemId());
        assertEquals(0, this.p.countItem(4, 2));
        Play.press(F);
        assertEquals(7, UiDrawer.dialogGroup);
        Play.press(new int[] {F, F});
        assertEquals(2, this.p.countItem(1, 1));
        assertEquals(17, UiDrawer.dialogGroup);
        Play.press(new int[] {D, F});
        assertFalse(GameCanvas.overlayActive);
        Play.press(F);
        assertFalse(UiDrawer.dialogOpen);
        assertEquals("Nhận được Bình nội lực nhỏ", GameCanvas.toastText);
        Play.press(F);
        assertFalse(UiDrawer.dialogOpen);
        assertFalse(GameCanvas.overlayActive);
    }

    /** With no weapon on, a dropped stone or gem is only announced and kept. */
    @Test
    public void withNoWeaponOnTheStoneAndGemDropsGoToTheBag() throws Exception {
        // With the weapon slot empty, each box opens group 16 instead, which only announces the
        // item: the stone count stays 3 and gem (4, 2) stays in the bag.
        this.p.unequip(0);
        Play.press(F);
        assertEquals(16, UiDrawer.dialogGroup);
        assertEquals(3, this.p.countItem(4, 7));
        Play.press(new int[] {F, F});
        assertEquals(16, UiDrawer.dialogGroup);
        assertEquals(1, this.p.countItem(4, 2));
        Play.press(F);
        assertFalse(GameCanvas.overlayActive);
    }

    @Test
    public void buyingAStoneChecksTheMoneyFirstAndAFullBagCostsNothing() throws Exception {
        // With 10 money the stone purchase opens group 10, whose money offer is refused, so money
        // stays 10. With 1000 money and a full bag, group 15 refuses before any charge.
        this.p.money = 10;
        itemsTab();
        Play.press(new int[] {F, F, Play.UP, F, F});
        assertEquals(10, UiDrawer.dialogGroup);
        assertEquals(0, this.p.countItem(4, 6));
        Play.press(F);
        assertEquals(10, this.p.money);
        takesInput();
        this.p.money = 1000;
        this.p.addItems(2, 0, this.p.freeSlots());
        Play.press(new int[] {F, F, Play.UP, F, F});
        assertEquals(15, UiDrawer.dialogGroup);
        assertEquals(1000, this.p.money);
        assertEquals(0, this.p.countItem(4, 6));
        Play.press(F);
        takesInput();
    }

    @Test
    public void aStarTenItemIsNotEnhancedFromTheRowNorWithABagStone() throws Exception {
        // Star 10 is the ceiling. Both the enhance from the row and the stone used from bag cell
        // 10 give the same toast and change neither the star nor the stone count.
        this.p.getEquipment(0).star = 10;
        this.p.addItems(4, 9, 1);
        itemsTab();
        Play.press(new int[] {F, F});
        assertFalse(UiDrawer.dialogOpen);
        assertEquals("Trang bị đã ở mức cao nhất", GameCanvas.toastText);
        takesInput();
        // Cleared so that the second toast check proves a new toast was raised.
        GameCanvas.toastText = null;
        cell(10);
        Play.press(new int[] {F, F, F});
        assertEquals("Trang bị đã ở mức cao nhất", GameCanvas.toastText);
        assertEquals(10, this.p.getEquipment(0).getStar());
        assertEquals(1, this.p.countItem(4, 9));
        takesInput();
    }

    @Test
    public void thePotionBoxAddsItsPotionAndTheBagStillWorksAfterARefusedPurchase() throws Exception {
        final int potions = this.p.countItem(0, 1);
        Play.press(new int[] {F, D, F, F, D, F, F, D, F, F});
        assertEquals("Nhận được Bình nội lực nhỏ", GameCanvas.toastText);
        assertEquals(potions + 1, this.p.countItem(0, 1));
        itemsTab();
        // Four fires reach the refused paid stone dialog. The bag must still be open and take
        // input, and two right softs must then close it so that left soft opens the system menu.
        Play.press(new int[] {F, F, F, F});
        assertEquals("Giao dịch thất bại|Chưa thanh toán", GameCanvas.toastText);
        assertTrue(GameCanvas.bagScreenOpen);
        takesInput();
        Play.press(new int[] {Play.RIGHT_SOFT, Play.RIGHT_SOFT});
        assertFalse(GameCanvas.overlayActive);
        Play.press(Play.LEFT_SOFT);
        assertTrue(GameCanvas.systemMenuOpen);
        assertFalse(GameCanvas.bagScreenOpen);
    }

    @Test
    public void aFullBagRefusesADropAndATakenBoxIsNotOfferedAgain() {
        // A full bag makes the first box refuse with a toast and stay in dropItems[0]. Freeing
        // slots 35 and 34 lets it open, and after right soft declines it the next fire opens group
        // 6.
        this.p.addItems(2, 0, this.p.freeSlots());
        Play.press(F);
        assertFalse(UiDrawer.dialogOpen);
        assertFalse(GameCanvas.overlayActive);
        assertTrue(GameCanvas.toastText != null);
        assertEquals(4007, Item.dropItems[0]);
        assertEquals(2, this.p.countItem(4, 7));
        this.p.removeBagItem(35);
        this.p.removeBagItem(34);
        Play.press(F);
        assertEquals(5, UiDrawer.dialogGroup);
        Play.press(Play.RIGHT_SOFT);
        assertFalse(GameCanvas.overlayActive);
        Play.press(F);
        assertEquals(6, UiDrawer.dialogGroup);
        // Play.newGame does not restore Item.dropItems, so the two boxes already offered stay gone
        // and the next fire opens group 7; this is why restoreDrops exists.
        Play.newGame();
        Play.press(F);
        assertEquals(7, UiDrawer.dialogGroup);
    }
}
