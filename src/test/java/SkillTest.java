import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The skills tab (tab 2 of the bag), its two trees, learning and hotkeys.
 */
public class SkillTest {
    /**
     * Every confirm on this tab is the left soft key, so changing it changes every key sequence
     * below.
     */
    private static final int CONFIRM = Play.LEFT_SOFT;

    /** A new game with the bag open on the skills tab and the cursor on cell 1 of tree 0 (skill 0). */
    private static void openSkills() {
        Play.newGame();
        // Right soft opens the bag and the two rights reach tab 2, which the assert checks; the
        // down is what puts the cursor on cell 1 of tree 0.
        Play.press(new int[] {Play.RIGHT_SOFT, Play.RIGHT, Play.RIGHT, Play.DOWN});
        assertEquals(2, EnhanceScreen.getInstance().menuIndex);
    }

    /** Confirm, Learn, then confirm the fee. */
    private static void learn() {
        // The skill learned is the one under the cursor, so callers must place it first; a missing
        // press leaves EnhanceScreen.state non-zero.
        Play.press(new int[] {CONFIRM, CONFIRM, CONFIRM});
    }

    @Test
    public void cursorFollowsTheLinksOfBothTreesAndTheTooltipDescribesTheSkill() throws Exception {
        openSkills();
        // Levels are set directly to skip the fee; the tooltip then shows the current level.
        GameCanvas.player.skillLevels[0] = 2;
        Play.press(Play.LEFT); // cell 1 has no left link: stays on skill 0
        Play.assertShows(Skill.names[0] + "2/9");
        // The first argument is the skill index plus one: skill 0 at level 2 gives (1, 2), and
        // unlearned skill 2 gives its next level, (3, 1).
        Play.assertShows(Skill.levelDescription(1, 2));
        Play.assertShows(Skill.descriptions[0]);
        Play.press(Play.DOWN); // cell 4, skill 2, not learned: the next level
        Play.assertShows(Skill.names[2] + "0/9");
        Play.assertShows(Skill.levelDescription(3, 1));
        Play.press(Play.DOWN); // cell 7, skill 4
        Play.assertShows(Skill.names[4]);
        Play.press(Play.RIGHT); // cell 8, skill 6, primary: MP cost and cooldown
        final Player p = GameCanvas.player;
        Play.assertShows(Skill.names[6] + "0/9");
        Play.assertShows("Tiêu thụ" + p.skillCostOf(6) + "Làm lạnh" + p.skillCooldownOf(6) + "Giây");
        Play.press(Play.UP); // cell 2, skill 1
        Play.assertShows(Skill.names[1]);
        Play.press(Play.LEFT); // cell 1, skill 0
        Play.assertShows(Skill.names[0]);
        // Up from the top row focuses the header, where right flips to tree 1.
        Play.press(new int[] {Play.UP, Play.RIGHT, Play.DOWN});
        // Flipping trees keeps the bag on tab 2.
        assertEquals(2, EnhanceScreen.getInstance().menuIndex);
        // Cell 1 of tree 1 holds skill 8, so tree 1 starts its skills at index 8.
        Play.assertShows(Skill.names[8]); // tree 1, cell 1
        Play.press(Play.DOWN); // cell 4, skill 9
        Play.assertShows(Skill.names[9]);
        // Down from cell 3 lands on cell 9, so the cursor follows each tree's links rather than a
        // fixed grid step.
        Play.press(new int[] {Play.LEFT, Play.DOWN}); // cell 3, then cell 9, skill 14
        Play.assertShows(Skill.names[14]);
        Play.press(new int[] {Play.RIGHT, Play.RIGHT, Play.UP}); // cells 10, 11, then 8: skill 11
        Play.assertShows(Skill.names[11]);
    }

    @Test
    public void aSkillOfEachTreeIsLearnedForItsFee() {
        openSkills();
        final Player p = GameCanvas.player;
        learn(); // skill 0, tree 0
        assertEquals(1, p.skillLevels[0]);
        // A new game starts with 2000 money; the fee is upgradeCost of the skill and the level
        // being reached.
        assertEquals(2000 - Skill.upgradeCost(0, 1), p.money);
        assertEquals(0, EnhanceScreen.state);
        // Tree 1: from the header, flip, then skill 8 in cell 1.
        Play.press(new int[] {Play.UP, Play.RIGHT, Play.DOWN});
        learn();
        assertEquals(1, p.skillLevels[8]);
        assertEquals(2000 - Skill.upgradeCost(0, 1) - Skill.upgradeCost(8, 1), p.money);
        assertEquals(0, EnhanceScreen.state);
        // This passes only because skill 8 was learned just before; learning skill 9 first would
        // be refused like skill 2 below.
        Play.press(Play.DOWN); // cell 4, skill 9, opened by skill 8
        learn();
        assertEquals(1, p.skillLevels[9]);
    }

    @Test
    public void aLearnedPrimarySkillIsBoundToTheChosenHotkey() {
        openSkills();
        GameCanvas.player.skillLevels[1] = 1;
        Play.press(Play.RIGHT); // cell 2, skill 1
        Play.press(new int[] {CONFIRM, Play.DOWN, CONFIRM}); // Learn, Hotkey: picking
        assertEquals(7, EnhanceScreen.state);
        Play.press(new int[] {Play.RIGHT, Play.RIGHT, CONFIRM});
        // Two rights from slot 0 choose slot 2. Skill 1 at level 1 puts 1 in both fields, so these
        // asserts can't tell the two fields apart.
        assertEquals(1, Player.hotkeys[2][0]);
        assertEquals(1, Player.hotkeys[2][1]);
        assertEquals(0, EnhanceScreen.state);
        assertEquals("Thiết lập thành công!", GameCanvas.toastText);
    }

    @Test
    public void learningIsRefusedForALockedSkillAShortPurseADeclinedFeeAndTheTopLevel() throws Exception {
        openSkills();
        final Player p = GameCanvas.player;
        Play.press(Play.DOWN); // skill 2 needs skill 0 first
        // A locked skill is refused at Learn, before any fee dialog, so two presses suffice.
        Play.press(new int[] {CONFIRM, CONFIRM});
        assertEquals("Trước tiên phải học tập" + Skill.names[0], GameCanvas.toastText);
        assertEquals(0, p.skillLevels[2]);
        assertEquals(2000, p.money);
        assertEquals(0, EnhanceScreen.state);
        // Too dear: the notice, its money offer refused by the billing, then the tab again.
        Play.press(Play.UP);
        // One short of the fee.
        p.money = Skill.upgradeCost(0, 1) - 1;
        learn();
        assertTrue(UiDrawer.dialogOpen);
        assertEquals(10, UiDrawer.dialogGroup);
        Play.press(CONFIRM);
        assertFalse(UiDrawer.dialogOpen);
        // SmsBilling answers unpaid unless a test calls answerPaid(true), so the offer fails and
        // the money stays.
        assertEquals("Giao dịch thất bại|Chưa thanh toán", GameCanvas.toastText);
        assertEquals(Skill.upgradeCost(0, 1) - 1, p.money);
        assertEquals(0, p.skillLevels[0]);
        Play.press(Play.RIGHT_SOFT); // leave the fee dialog
        assertEquals(0, EnhanceScreen.state);
        Play.press(Play.DOWN);
        Play.assertShows(Skill.names[2]);
        // A declined fee charges nothing.
        Play.press(Play.UP);
        p.money = 2000;
        // Popup, Learn, then down to the decline row of the fee dialog and confirm it.
        Play.press(new int[] {CONFIRM, CONFIRM, Play.DOWN, CONFIRM});
        assertEquals(0, EnhanceScreen.state);
        assertEquals(0, p.skillLevels[0]);
        assertEquals(2000, p.money);
        // At level 9 the popup offers no learning: its only row closes it.
        p.skillLevels[0] = 9;
        Play.press(new int[] {CONFIRM, CONFIRM});
        assertEquals(0, EnhanceScreen.state);
        assertEquals(9, p.skillLevels[0]);
        assertEquals(2000, p.money);
    }

    @Test
    public void hotkeyPickingWrapsWithinItsRowAndOnlyPrimarySkillsOfferIt() {
        openSkills();
        GameCanvas.player.skillLevels[0] = 1;
        GameCanvas.player.skillLevels[1] = 1;
        // Skill 0 is not primary: its popup is Learn, Close; the second row closes.
        Play.press(new int[] {CONFIRM, Play.DOWN, CONFIRM});
        assertEquals(0, EnhanceScreen.state);
        // A new game has an empty slot 3, so this shows Close bound nothing.
        assertEquals(0, Player.hotkeys[3][0]);
        // Skill 1: left from slot 0 wraps to slot 3.
        Play.press(new int[] {Play.RIGHT, CONFIRM, Play.DOWN, CONFIRM, Play.LEFT, CONFIRM});
        assertEquals(1, Player.hotkeys[3][0]);
        assertEquals(1, Player.hotkeys[3][1]);
        // Right from slot 3 wraps to slot 0.
        Play.press(new int[] {CONFIRM, Play.DOWN, CONFIRM, Play.LEFT, Play.RIGHT, CONFIRM});
        assertEquals(1, Player.hotkeys[0][0]);
        assertEquals(1, Player.hotkeys[0][1]);
    }
}
