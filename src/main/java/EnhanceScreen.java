/*
 * Runs a multi-tab character screen drawn on a 240x320 canvas. It has five tabs: stats, bag with
 * equipment row, two skill trees, a crafting recipe list and a shop. The same object also serves
 * the system menu and a scrollable map panel. update routes key input and paint routes drawing by
 * the GameCanvas flags bagScreenOpen, mapScreenOpen and systemMenuOpen, checked in that order; the
 * bag screen then dispatches on menuIndex. Most flows are a small state machine in the static
 * state field: a press of 131072 or 65568 fills the option table through setOptions and enters
 * state 15, and the chosen row's second byte becomes the next state. Enhancing, gem inlay,
 * crafting and auto-buying go through UiDrawer dialogs whose results return to onDialogResult by
 * group number, with targetSlot, targetItemId, costAmount, costCount and pendingAction carrying
 * the choice between calls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One instance is registered in the static instance field by init. Fields declared static, such as
 * state, active, the option table, shopItems and the buy and sell counts, are shared by every
 * instance, and the public ones can be changed from outside this class.
 */
public final class EnhanceScreen implements Screen {
    /**
     * Stays null until init runs, so getInstance returns null before the screen is initialised.
     */
    private static EnhanceScreen instance;
    private GameCanvas canvas;
    private Player player;
    private UiDrawer uiDrawer;
    /**
     * When true, the enhance and inlay confirm dialogs add the effect heading, the gem description
     * and the consumption line; init sets it back to true.
     */
    private boolean showEffects = true;
    /**
     * Vertical scroll bar for the bag grid, the shop grid and recipe list 0; each tab calls
     * setupScrollBar again when it is highlighted, so the sizes here are only placeholders.
     */
    private ScrollBar listScrollBar = new ScrollBar();
    /**
     * Scroll bar drawn when the recipe tab is on page 1; the bag tab sizes it to 9 steps on every
     * frame that the bag tab is highlighted.
     */
    private ScrollBar materialScrollBar = new ScrollBar();
    /**
     * Index of the first visible row in the recipe list and the page lists; scrollToIndex moves it
     * down and clampScroll moves it up, so the cursor row stays inside visibleRowCount rows.
     */
    private int scrollOffset = 0;
    /**
     * Input handlers set this and the draw code clears it after rebuilding the info text. The
     * tooltip string is therefore built once per cursor change and not on every frame.
     */
    private boolean needsRedraw = false;
    /**
     * True while the hotkey bar picker is shown (state 7); the bag and skill tabs then draw the
     * picker instead of the item or skill tooltip.
     */
    private boolean pickingHotkey = false;
    /**
     * On the skill tab it is recomputed on every paint from gains. Elsewhere it is set when an
     * option menu or a recipe is chosen, and while it is true drawRecipeList hides its row
     * pointer.
     */
    private boolean hasGains = false;
    /**
     * Doubles as the focus of two-button dialogs (true focuses button 0) and, in applyGains, as
     * the switch between committing pending skill levels and refunding them to skillPoints.
     */
    private boolean confirmed = false;
    /**
     * Pending level increase per skill, indexed by skill id and sized to Skill.names; applyGains
     * empties it after every commit or refund.
     */
    private int[] gains = new int[Skill.names.length];
    /**
     * Tab 0..4 on the bag screen, row on the system menu (reset to -1 when that menu closes), and
     * the buy (0) or sell (1) side of the shop in trade mode.
     */
    public int menuIndex = 0;
    /**
     * -1 means focus is on a header or tab strip, not a cell. Otherwise it is a bag index, a skill
     * tree cell 0..11, a recipe row or a shop index, depending on the active tab.
     */
    private int cursor = -1;
    /**
     * On the skill tab, the tree 0 or 1. On the recipe tab, the list index. On the bag tab, -1 is
     * the bag grid and -2 is the equipment row.
     */
    private int page = -1;
    /**
     * Row of the open option menu, or the hotkey slot while the picker is shown; the picker shows
     * groups of four slots.
     */
    private int slotCursor = -1;
    /**
     * Column 0..2 of the equipment row on the bag tab; left and right wrap it within that range.
     */
    private int equipmentCursor = -1;
    /**
     * Index handed to player.getSlotItem. Bag cells use cursor + 3 while equipmentCursor values
     * 0..2 are used directly, so the first three indices address the equipment row.
     */
    private int selectedItem;
    private boolean inSubMenu = false;
    /**
     * Set while a message dialog is open (not enough money, discount card offer). The skill and
     * shop handlers return at once while it is true, until resetSelection or closeDetail clears
     * it.
     */
    private boolean insufficient = false;
    /**
     * Set when a recipe is picked; it blocks list input on the recipe tab until resetSelection or
     * closeDetail clears it.
     */
    private boolean inPickMode = false;
    /**
     * True while a bag option menu or its follow-up is open; when it is false, the bag tab paint
     * returns state 26..29 to 0 after drawing the dialog text.
     */
    private boolean hasPending = false;
    /**
     * Set by buildUpgradeMenu so that updateBagTab ignores keys while the equipment choice dialog
     * is up; closeDetail clears it.
     */
    private boolean lockInput = false;
    /**
     * Static flow state shared by every tab. 0 is idle and 15 is an open option menu; other values
     * are the next-state bytes stored in options.
     */
    public static int state = 0;
    private boolean pendingSlotFlag = false;
    /**
     * The bag index of a picked item, the shop index being bought, or the recipe row being
     * crafted; -1 when nothing is pending.
     */
    private int pendingIndex = -1;
    /**
     * Bag index used by equip, use, sell and discard once the option menu has closed.
     */
    private int selectedSlot = -1;
    /**
     * Labels for the stone choice dialog, in the same order as stoneItemIds; state 26 copies them
     * and appends each row's success chance.
     */
    private static String[] stoneOptions = {"Đá Cường Hóa Siêu Cấp", "Đá Cường Hóa 3", "Đá Cường Hóa 2", "Đá Cường Hóa 1"};
    /**
     * Labels for the gem choice dialog (group 2); dialog row i is bought or consumed as
     * gemItemIds[i].
     */
    private static String[] gemOptions = {
        "Vẩy Rồng:Tăng tốc độ phòng thủ 15%",
        "Huyền Vũ:Tăng tỉ lệ sinh lực 50%",
        "Khổng Tước:Tăng tỉ lệ phục hồi máu10%",
        "Bạch Hổ:Tăng tỉ lệ Crit15%",
        "Thanh Long:Tăng tỉ lệ gây choáng20%",
        "Gold：Tăng tỉ lệ tấn công20%"
    };
    // skill shown in each cell of the two 4x3 skill trees, -1 for an empty cell
    private static int[][] treeSkillIds = {{-1, 0, 1, 3, 2, -1, 5, 4, 6, -1, 8, 7},
            {-1, 8, -1, 10, 9, -1, -1, -1, 11, 14, 12, 13}};
    // 1 marks a skill that can be put on a hotkey
    private static byte[][] primarySkillFlags = {{-1, 0, 1, 0, 0, -1, 0, 0, 1, -1, 1, 1},
            {-1, 1, -1, 0, 1, -1, -1, -1, 1, 0, 1, 1}};
    // neighbour cell for the up, down, left and right keys of each skill tree cell
    private static byte[][][] slotLinks = {{new byte[0], {-1, 4, -1, 2}, {-1, 8, 1, -1}, {-1, 6, -1, 4}, {1, 7, 3, -1},
            new byte[0], {3, -1, -1, 7}, {4, 10, 6, 8}, {2, 11, 7, -1}, new byte[0], {7, -1, -1, 11}, {8, -1, 10, -1}},
            {new byte[0], {-1, 4, -1, -1}, new byte[0], {-1, 9, -1, 4}, {1, 10, 3, -1}, new byte[0], new byte[0],
            new byte[0], {-1, 11, -1, -1}, {3, -1, -1, 10}, {4, -1, 9, 11}, {8, -1, 10, -1}}};
    /**
     * Arrow offset that cycles 0, 1, 2 on every third frame while the focus sits on a header,
     * making the header arrows move.
     */
    private int wobbleFrame = 0;
    /**
     * Origin of the bag and shop grid, one pixel up and left of the first cell; the state 1 swap
     * marker is drawn relative to it.
     */
    private int gridX;
    private int gridY;
    /**
     * Current animated highlight position, stepped toward the target cell by moveHighlight.
     */
    private int highlightX;
    private int highlightY;
    /**
     * True draws a fixed selection that jumps straight to its target. False animates it 5 px per
     * frame. Single steps clear it, and wraps or exits set it.
     */
    private boolean snapHighlight = true;
    /**
     * Number of valid rows in options; 0 means no option menu is open, and drawOptionMenu draws
     * nothing then.
     */
    private static int optionCount = 0;
    /**
     * Each row holds a text id and the state to enter when that row is chosen. setOptions fills at
     * most 5 of the 10 rows.
     */
    private static byte[][] options = new byte[10][2];
    /**
     * When set, the next paint calls refreshDialog, which clears the flag and rebuilds the dialog
     * for pendingAction.
     */
    boolean confirmPending = false;
    /**
     * 1 enhance, 2 inlay, 8 craft and 17 equip-after-buy; refreshDialog and dialog group 3 branch
     * on it.
     */
    private int pendingAction;
    /**
     * Total price of the auto-buy offered by dialog group 4, for example a price of 50 times a
     * costCount of 2 gives 100.
     */
    private int costAmount;
    /**
     * Packed item id, type * 1000 + id; for example 4009 decodes to type 4, id 9 through / 1000
     * and % 1000.
     */
    private int targetItemId;
    /**
     * Quantity that dialog group 4 adds to the bag.
     */
    private int costCount;
    /**
     * Enhance success chance in percent, clamped to 0..100 before it is shown or rolled.
     */
    private int successChance;
    private int selectedRecipe;
    /**
     * Index passed to getSlotItem for the item being enhanced or inlaid; set from selectedItem or
     * from equipSlots.
     */
    private int targetSlot;
    /**
     * True for the drop-box flow. Result dialogs then use group 16 and cancel uses closeAll
     * instead of group 15 and closeDetail.
     */
    private boolean fromBag = false;
    /**
     * Success chance per row of the stone dialog, filled in state 26 and read by group 1.
     */
    private int[] successChances;
    /**
     * Maps a row of the equipment choice dialog to the equipment slot it names, built by
     * buildUpgradeMenu.
     */
    private byte[] equipSlots;

    /**
     * Two-button labels for yes/no dialogs; option 0 is the first button.
     */
    private static String[] okCancel = {"Ok", "Thoát"};

    private static String[] setCancel = {"Thiết lập", "Hủy bỏ"};

    /**
     * Packed stone ids, type 4 and ids 9 down to 6, in the same order as stoneOptions.
     */
    private static int[] stoneItemIds = {4009, 4008, 4007, 4006};

    /**
     * Packed gem ids, type 4 and ids 0..5. This matches the getId() < 6 test that chooses option
     * set 14 for a bag item.
     */
    private static int[] gemItemIds = {4000, 4001, 4002, 4003, 4004, 4005};

    /**
     * Frame counter for the picker outline: drawn on ticks 0..5, hidden from 6, reset after 10.
     */
    private byte blinkTick = 0;
    private String infoText;
    /**
     * Text ids of the five system menu rows; row 0 is always drawn in style 1.
     */
    private static short[] menuTextIds = {23, 24, 25, 26, 27};
    // per map: columns, rows, start cell, marker count, marker pairs, then one connection mask per cell
    private static byte[][] layouts = {{5, 2, 0, 1, 9, 0, 2, -1, -1, -1, -1, 9, 12, 12, 12, 4},
            {4, 3, 0, 1, 7, 1, 2, -1, -1, -1, 3, -1, -1, 2, 9, 12, 12, 5},
            {4, 3, 7, 1, 0, 2, 2, -1, -1, -1, 3, -1, -1, 2, 9, 12, 12, 5},
            {3, 5, 12, 1, 2, 3, -1, -1, 2, 10, 12, 5, 3, -1, -1, 3, -1, -1, 1, -1, -1},
            {5, 3, 14, 1, 0, 5, 2, -1, -1, -1, -1, 9, 12, 12, 12, 6, -1, -1, -1, -1, 1},
            {3, 4, 6, 1, 2, 6, -1, -1, 2, -1, -1, 3, 2, -1, 3, 9, 12, 5},
            {5, 2, 0, 1, 4, 7, 2, -1, -1, -1, 2, 9, 12, 12, 12, 5},
            {6, 4, 18, 2, 5, 5, 11, 0, -1, -1, -1, -1, -1, 2, -1, -1, 10, 12, 12, 5, 10, 12, 5, -1, -1, -1, 1, -1, -1,
            -1, -1, -1}, {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Scroll offset of the map content inside its window, kept between windowW - gridW + panMargin
     * and panMargin.
     */
    private int panX;
    private int panY;
    /**
     * Map content size in pixels: cells on a 26 px pitch minus the last 2 px gap, plus panMargin
     * on both sides.
     */
    private int gridW;
    private int gridH;
    /**
     * Visible map window, fixed at 136x117 by openLayout.
     */
    private int windowW;
    private int windowH;
    /**
     * Set only when the content is larger than the window on that axis; scrolling and the edge
     * arrows check it.
     */
    private boolean canPanX;
    private boolean canPanY;
    /**
     * Extra space around the map content, 10 px from the constructor.
     */
    private int panMargin;
    /**
     * Cell index of the start marker, row-major within the layout columns.
     */
    private int startCell;
    /**
     * Cell index and kind of each extra marker, parsed from the layout pairs.
     */
    private byte[] markerCells;
    private byte[] markerTypes;
    /**
     * Index in the layout row where the per-cell connection masks begin: 4 plus two bytes per
     * marker.
     */
    private byte layoutOffset;
    /**
     * Number of entries in shopItems; the shop guards cursor against it.
     */
    private static short listLength = 10;
    /**
     * Packed ids shown in the shop grid; loadShopItems rebuilds it.
     */
    private static short[] shopItems;
    private static int buyCount = 1;
    private static int sellCount = 1;
    private static int unitPrice;
    /**
     * Set by openShop; paint then skips the enhance dialog path and draws the shop when tradeMode
     * is also set.
     */
    public static boolean active = false;
    /**
     * Shop with a buy and a sell side; it also adds price lines to tooltips and a money box to the
     * bag tab.
     */
    private static boolean tradeMode = false;
    private static boolean ready = false;
    /**
     * Set when row 1 of the system menu is confirmed.
     */
    public boolean loaderActive;

    /**
     * Only sets panning and loader defaults; the screen is not usable until init binds the player,
     * drawer and canvas.
     */
    public EnhanceScreen() {
        this.canPanX = false;
        this.canPanY = false;
        this.panMargin = 10;
        this.loaderActive = false;
    }

    /**
     * Returns the object registered by the latest init call, or null if init has not run.
     */
    public static EnhanceScreen getInstance() {
        return instance;
    }

    /**
     * Must run before the first update or paint, since player, uiDrawer and canvas are only
     * bound here.
     */
    public final void init() {
        this.canvas = GameCanvas.getInstance();
        this.player = GameCanvas.player;
        this.uiDrawer = GameCanvas.ui;
        // Registering here, not in the constructor, means getInstance only returns a screen that
        // already has its references bound.
        EnhanceScreen.instance = this;
        this.showEffects = true;
    }

    /**
     * The bag screen has priority and returns early, then the map, then the system menu; while the
     * shop overlay is active none of these run, and drawShop reads its own keys.
     */
    public final void update() {
        // bagScreenOpen is checked first, so the bag screen keeps the keys even when another flag
        // is also set.
        if (GameCanvas.bagScreenOpen) {
            updateBagScreen();
            return;
        }
        if (GameCanvas.mapScreenOpen) {
            updateMapScroll();
        }
        else if (GameCanvas.systemMenuOpen) {
            updateMenu();
        }
    }

    /**
     * Drawing follows the same priority as update: bag screen, map, system menu, shop overlay,
     * then the enhance dialog.
     */
    public final void paint(Graphics g) {
        if (GameCanvas.bagScreenOpen) {
            drawBagScreen(g);
            return;
        }
        if (GameCanvas.mapScreenOpen) {
            drawLayoutPanel(g);
            return;
        }
        if (GameCanvas.systemMenuOpen) {
            drawMenuList(g);
            return;
        }
        // While active is set, paint returns here even without tradeMode, so the enhance dialog
        // below is not drawn then.
        if (active) {
            if (tradeMode) {
                uiDrawer.drawWindow(g, 32, 58, 176, 204);
                drawShop(g);
            }
            return;
        }
        if (GameCanvas.enhanceDialogOpen) {
            // refreshDialog rebuilds the dialog for pendingAction before the text is drawn, so a
            // change such as a completed purchase appears in this frame.
            if (confirmPending) {
                refreshDialog();
            }
            uiDrawer.drawInfoText(g);
        }
    }

    /**
     * Outside a sub-menu, left and right cycle the five tabs and down enters one. The tab is then
     * prepared on every call, so its scroll bars and lists stay current while it is highlighted.
     */
    private void updateBagScreen() {
        // inSubMenu splits tab-strip handling from in-tab handling, which is dispatched by
        // menuIndex below.
        if (!this.inSubMenu) {
            if (GameCanvas.isKeyPressed(4112)) {
                this.cursor = -1;
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    this.menuIndex = 4;
                }
            }
            else if (GameCanvas.isKeyPressed(8256)) {
                this.cursor = -1;
                ++this.menuIndex;
                if (this.menuIndex > 4) {
                    this.menuIndex = 0;
                }
            }
            else if (GameCanvas.isKeyPressed(33024)) {
                // Tab 0 has no sub-menu, so down does nothing there; menuIndex 7 is only entered
                // when player.extraPages is above 0.
                if (this.menuIndex != 0 && (this.menuIndex != 7 || GameCanvas.player.extraPages > 0)) {
                    this.inSubMenu = true;
                    this.cursor = 0;
                }
                // The skill tab opens on tree 0 at cell 1, because cell 0 of tree 0 has no skill
                // (treeSkillIds[0][0] is -1).
                if (this.menuIndex == 2) {
                    this.page = 0;
                    this.cursor = 1;
                    this.needsRedraw = true;
                }
                else if (this.menuIndex == 4) {
                    this.cursor = 0;
                    this.page = -1;
                }
            }
            else if (GameCanvas.isKeyPressed(262144)) {
                // Closes the whole bag screen and its overlay and resets the tab. System.gc asks
                // the VM to reclaim the screen's temporary objects.
                GameCanvas.bagScreenOpen = false;
                GameCanvas.overlayActive = false;
                this.menuIndex = 0;
                UiDrawer.closeDialog();
                System.gc();
            }
            // This runs after the key checks in the same call. After down on tab 1 it resets
            // cursor to -1, page to -2 and equipmentCursor to 0, so the tab opens on the equipment
            // row, not the grid.
            if (this.menuIndex == 1) {
                this.needsRedraw = true;
                this.equipmentCursor = 0;
                this.cursor = -1;
                this.page = -2;
                // One scroll step per row of six cells; for example a bagCapacity of 36 gives 6
                // steps.
                setupScrollBar(this.listScrollBar, 1, 76, 1, Player.bagCapacity / 6);
                setupScrollBar(this.materialScrollBar, 1, 76, 1, 9);
                return;
            }
            // The skill tab uses the list bar with a single step, since its two trees fit on one
            // page.
            if (this.menuIndex == 2) {
                setupScrollBar(this.listScrollBar, 1, 42, 1, 1);
                return;
            }
            // Tab 7 uses a bar of 10 steps with a third argument of 4, matching the 4 visible rows
            // that visibleRowCount returns for it.
            if (this.menuIndex == 7) {
                this.needsRedraw = true;
                setupScrollBar(this.listScrollBar, 1, 72, 4, 10);
                return;
            }
            // The recipe tab closes any open dialog and recounts craftable sets on every frame it
            // is highlighted, so the counts reflect the current bag.
            if (this.menuIndex == 3) {
                UiDrawer.closeDialog();
                this.needsRedraw = true;
                this.page = 0;
                refreshCraftableCounts();
                // Sized to list 0 only, with a third argument of 6; the recipe page chosen later
                // does not resize it.
                setupScrollBar(this.listScrollBar, 1, 140, 6, Item.recipes[0].length);
                return;
            }
            // The shop list is reloaded on every frame tab 4 is highlighted, so a change in
            // GameCanvas.shopIndex shows without reopening.
            if (this.menuIndex == 4) {
                this.loadShopItems(GameCanvas.shopIndex);
                setupScrollBar(this.listScrollBar, 1, 76, 1, Player.bagCapacity / 6);
                this.needsRedraw = true;
            }
            return;
        }
        // Inside a tab, input goes to that tab's handler; tabs 0, 6 and 7 ignore keys here.
        switch (this.menuIndex) {
            case 0:
            case 6:
            case 7:
                return;
            case 1:
                this.updateBagTab();
                return;
            // The skill tab has four states. 0 moves on the tree, 15 is the option menu, 2 is the
            // cost confirmation and 7 is the hotkey picker.
            case 2: {
                if (this.insufficient) {
                    return;
                }
                // In state 0, presses of 131072 or 65568 are checked first; any other key moves
                // the cursor or leaves.
                if (EnhanceScreen.state == 0) {
                    // When neither of those keys is down, the remaining keys move through
                    // slotLinks, switch trees or leave the tab.
                    if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
                        if (GameCanvas.isKeyPressed(262144)) {
                            this.cursor = -1;
                            this.inSubMenu = false;
                            UiDrawer.closeDialog();
                            return;
                        }
                        if (GameCanvas.isKeyPressed(16388)) {
                            if (this.cursor > -1) {
                                // Cells 0..2 are the top row, so pressing up from them focuses the
                                // tree header, and up from the header goes back to the tab strip.
                                if (this.cursor < 3) {
                                    this.cursor = -1;
                                    UiDrawer.closeDialog();
                                }
                                else if (EnhanceScreen.slotLinks[this.page][this.cursor][0] != -1) {
                                    this.cursor = EnhanceScreen.slotLinks[this.page][this.cursor][0];
                                }
                            }
                            else {
                                // Up from the header returns to the tab strip; page -1 makes the
                                // header highlight branch in drawSkillTree inactive.
                                this.page = -1;
                                this.inSubMenu = false;
                            }
                            this.needsRedraw = true;
                            return;
                        }
                        // Down from the header enters the tree at cell 1, the same cell the tab
                        // opens on.
                        if (GameCanvas.isKeyPressed(33024)) {
                            if (this.cursor > -1) {
                                if (EnhanceScreen.slotLinks[this.page][this.cursor][1] != -1) {
                                    this.cursor = EnhanceScreen.slotLinks[this.page][this.cursor][1];
                                }
                            }
                            else {
                                // On the header, cursor is -1, so down starts at cell 1 and not at
                                // the empty cell 0.
                                this.cursor = 1;
                            }
                            this.needsRedraw = true;
                            return;
                        }
                        // Left and right on a cell follow slotLinks; on the header they flip page
                        // between trees 0 and 1 by 1 - page.
                        if (GameCanvas.isKeyPressed(4112)) {
                            if (this.cursor > -1) {
                                if (EnhanceScreen.slotLinks[this.page][this.cursor][2] != -1) {
                                    this.cursor = EnhanceScreen.slotLinks[this.page][this.cursor][2];
                                }
                            }
                            else {
                                // 1 - page toggles 0 and 1, so both left and right switch trees.
                                this.page = 1 - this.page;
                            }
                            this.needsRedraw = true;
                            return;
                        }
                        if (GameCanvas.isKeyPressed(8256)) {
                            if (this.cursor > -1) {
                                if (EnhanceScreen.slotLinks[this.page][this.cursor][3] != -1) {
                                    this.cursor = EnhanceScreen.slotLinks[this.page][this.cursor][3];
                                }
                            }
                            else {
                                this.page = 1 - this.page;
                            }
                            this.needsRedraw = true;
                        }
                        return;
                    }
                    // Picks an option set from the skill level and its primary flag. Level 3
                    // primary gives set 3 (learn, hotkey, leave), level 0 gives set 4 (learn,
                    // leave), level 9 primary gives set 5 (hotkey, leave), and level 9 otherwise
                    // gives set 6 (leave only).
                    if (this.cursor > -1) {
                        final int skillId = EnhanceScreen.treeSkillIds[this.page][this.cursor];
                        final boolean primary = EnhanceScreen.primarySkillFlags[this.page][this.cursor] == 1;
                        // Skills stop at level 9; the info text shows levels out of 9.
                        final boolean belowMax = GameCanvas.player.skillLevels[skillId] < 9;
                        // A learned primary skill below the cap offers a hotkey, while a learned
                        // non-primary skill gets set 4 like an unlearned one.
                        if (GameCanvas.player.skillLevels[skillId] > 0 && belowMax) {
                            if (primary) {
                                setOptions(3);
                            }
                            else {
                                setOptions(4);
                            }
                            EnhanceScreen.state = 15;
                        }
                        else if (GameCanvas.player.skillLevels[skillId] < 1 && belowMax) {
                            setOptions(4);
                            EnhanceScreen.state = 15;
                        }
                        else if (GameCanvas.player.skillLevels[skillId] > 0 && !belowMax && primary) {
                            setOptions(5);
                            EnhanceScreen.state = 15;
                        }
                        else {
                            setOptions(6);
                            EnhanceScreen.state = 15;
                        }
                        this.slotCursor = 0;
                    }
                    return;
                }
                // State 15: up and down wrap over optionCount rows; 131072 or 65568 copies the
                // row's next-state byte into state.
                if (EnhanceScreen.state == 15) {
                    if (GameCanvas.isKeyPressed(33024)) {
                        ++this.slotCursor;
                        // Wrap example: with 3 rows, down from row 2 goes to row 0 and up from row
                        // 0 goes to row 2.
                        if (this.slotCursor > EnhanceScreen.optionCount - 1) {
                            this.slotCursor = 0;
                        }
                    }
                    else if (GameCanvas.isKeyPressed(16388)) {
                        --this.slotCursor;
                        if (this.slotCursor < 0) {
                            this.slotCursor = EnhanceScreen.optionCount - 1;
                        }
                    }
                    // Key 262144 closes the menu without choosing; optionCount 0 hides it in
                    // drawOptionMenu.
                    if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
                        if (GameCanvas.isKeyPressed(262144)) {
                            EnhanceScreen.state = 0;
                            EnhanceScreen.optionCount = 0;
                        }
                    }
                    else {
                        // The chosen row's second byte becomes the new state; for example option
                        // set 3 row 1 stores 7 and enters the hotkey picker.
                        EnhanceScreen.state = EnhanceScreen.options[this.slotCursor][1];
                        this.slotCursor = 0;
                        EnhanceScreen.optionCount = 0;
                    }
                    // State 16 comes from the learn row. It proceeds to the cost dialog only when
                    // the skill's prerequisite is already learned.
                    if (EnhanceScreen.state == 16) {
                        final int skillId = EnhanceScreen.treeSkillIds[this.page][this.cursor];
                        boolean canLearn = true;
                        // missingPrerequisite reads only static data and player levels, so the
                        // second call in the toast returns the same id.
                        if (missingPrerequisite(skillId) > -1) {
                            GameCanvas.showToast(new StringBuffer().append("Trước tiên phải học tập").append(Skill.names[missingPrerequisite(skillId)]).toString(), 1, 0);
                            canLearn = false;
                        }
                        if (canLearn) {
                            // State 2 opens the cost dialog with confirmed true, so button 0
                            // starts focused.
                            EnhanceScreen.state = 2;
                            this.confirmed = true;
                            EnhanceScreen.optionCount = 0;
                            return;
                        }
                        // On a missing prerequisite the tree is redrawn and the flow returns to
                        // state 0 without spending anything.
                        this.needsRedraw = true;
                        EnhanceScreen.state = 0;
                        return;
                    }
                    // The hotkey picker always starts at slot 0 of the first group.
                    if (EnhanceScreen.state == 7) {
                        this.pickingHotkey = true;
                        this.slotCursor = 0;
                        return;
                    }
                    if (EnhanceScreen.state == 0) {
                        EnhanceScreen.optionCount = 0;
                    }
                    return;
                }
                // State 2 is the cost dialog: up and down switch buttons, 262144 leaves, and
                // 131072 or 65568 acts on the focused button.
                if (EnhanceScreen.state == 2) {
                    // Any other key leaves the dialog open; only up and down toggle the focus
                    // between the two buttons.
                    if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
                        if (GameCanvas.isKeyPressed(262144)) {
                            this.snapHighlight = true;
                            UiDrawer.closeDialog();
                            this.needsRedraw = true;
                            EnhanceScreen.state = 0;
                            return;
                        }
                        if (!GameCanvas.isKeyPressed(16388) && !GameCanvas.isKeyPressed(33024)) {
                            return;
                        }
                        // confirmed also selects the highlighted button in drawChoiceDialog (0
                        // when true).
                        this.confirmed = !this.confirmed;
                        return;
                    }
                    // Cost is for the next level: Skill.upgradeCost is called with the current
                    // level plus 1.
                    if (this.confirmed) {
                        final int skillId = EnhanceScreen.treeSkillIds[this.page][this.cursor];
                        final int cost = Skill.upgradeCost(skillId, GameCanvas.player.skillLevels[skillId] + 1);
                        // Short of money, showNotEnoughResource sets insufficient and leaves state
                        // at 2. The tab then returns early until that dialog is cleared through
                        // resetSelection or closeDetail.
                        if (GameCanvas.player.money < cost) {
                            this.pendingIndex = this.cursor;
                            this.showNotEnoughResource();
                        }
                        else {
                            // The money is spent before the level rises. applyGains with confirmed
                            // true adds gains[skillId] (1 here) to skillLevels and clears gains.
                            GameCanvas.player.spendMoney(cost);
                            this.gains[skillId]++;
                            this.applyGains();
                            EnhanceScreen.state = 0;
                        }
                    }
                    else {
                        // Choosing the second button only returns to state 0; no money or level
                        // changes.
                        EnhanceScreen.state = 0;
                    }
                    this.snapHighlight = true;
                    return;
                }
                // State 7 picker: left and right wrap inside a group of four, so slot 4 left goes
                // to 7 and slot 7 right goes to 4.
                if (EnhanceScreen.state == 7) {
                    if (GameCanvas.isKeyPressed(4112)) {
                        // slotCursor % 4 == 0 marks the first slot of a group; adding 3 jumps to
                        // the last slot of the same group.
                        if (this.slotCursor % 4 == 0) {
                            this.slotCursor += 3;
                        }
                        else {
                            --this.slotCursor;
                        }
                    }
                    else if (GameCanvas.isKeyPressed(8256)) {
                        // slotCursor % 4 == 3 marks the last slot of a group; subtracting 3
                        // returns to its first slot.
                        if (this.slotCursor % 4 == 3) {
                            this.slotCursor -= 3;
                        }
                        else {
                            ++this.slotCursor;
                        }
                    }
                    if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
                        if (GameCanvas.isKeyPressed(262144)) {
                            EnhanceScreen.state = 0;
                            this.pickingHotkey = false;
                        }
                        return;
                    }
                    // The kind 1 binds a skill, and bindHotkey then takes the skill id from
                    // the tree cell.
                    this.bindHotkey(1);
                    EnhanceScreen.state = 0;
                    this.pickingHotkey = false;
                }
                return;
            }
            // Recipe tab: the list only takes keys when no recipe is being picked and state is 0.
            case 3: {
                // inPickMode stays set after a recipe is chosen, so this list does not take keys
                // again until it is reset.
                if (!this.inPickMode && EnhanceScreen.state == 0) {
                    if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
                        if (GameCanvas.isKeyPressed(262144)) {
                            this.inPickMode = false;
                            this.scrollOffset = 0;
                            this.cursor = -1;
                            this.inSubMenu = false;
                            UiDrawer.closeDialog();
                        }
                        else if (GameCanvas.isKeyPressed(33024)) {
                            UiDrawer.playMoveSound();
                            ++this.cursor;
                            // Down stops at the last recipe of the current page. needsRedraw is
                            // only set when the cursor really moved, so the tooltip is not rebuilt
                            // at the end.
                            if (this.cursor > Item.recipes[this.page].length - 1) {
                                this.cursor = Item.recipes[this.page].length - 1;
                            }
                            else {
                                this.needsRedraw = true;
                            }
                            // With 7 visible rows, moving to row 9 from offset 0 sets scrollOffset
                            // to 9 - 6 = 3.
                            this.scrollToIndex(this.cursor);
                        }
                        else if (GameCanvas.isKeyPressed(16388)) {
                            UiDrawer.playMoveSound();
                            // Up from the first row (cursor 0) becomes -1, which leaves the list,
                            // resets page and closes any dialog.
                            if (this.cursor > -1) {
                                --this.cursor;
                                this.clampScroll(this.cursor);
                                this.needsRedraw = true;
                                // page -1 here means leaving the list entirely, not a grid mode as
                                // on the bag tab.
                                if (this.cursor == -1) {
                                    this.page = -1;
                                    this.inSubMenu = false;
                                    UiDrawer.closeDialog();
                                }
                            }
                        }
                    }
                    else if (this.cursor > -1) {
                        // recipeStates 0 marks a recipe the player can use; other values only show
                        // a toast with the recipe name.
                        if (Player.recipeStates[this.page][this.cursor] == 0) {
                            this.inPickMode = true;
                            this.selectedRecipe = this.cursor;
                            // State 20 makes the next paint of the recipe tab build the material
                            // dialog through showMaterialRequirement and then return to state 0.
                            EnhanceScreen.state = 20;
                            this.pendingIndex = this.cursor;
                            this.needsRedraw = true;
                            this.confirmed = true;
                            this.hasGains = true;
                        }
                        else {
                            GameCanvas.showToast(new StringBuffer().append("Chưa nhận được|").append(Item.recipeNames[this.cursor]).toString(), 1, 0);
                        }
                    }
                    // resetKeys runs on every call in this branch, after all the key checks above.
                    GameCanvas.resetKeys();
                }
                return;
            }
            case 4:
                this.updateShop();
                return;
            // Tab 5 reuses the system menu handler, so its keys follow updateMenu's states.
            case 5:
                this.updateMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Held keys pan the map by 1 pixel per frame. panX and panY stay between windowW - gridW +
     * panMargin and panMargin.
     */
    private void updateMapScroll() {
        // Keys 262144 and 1 close the map; any held direction pans one pixel per frame, one axis
        // at a time, since the checks form an else-if chain.
        if (!GameCanvas.isKeyPressed(262144) && !GameCanvas.isKeyPressed(1)) {
            if (GameCanvas.isKeyHeld(16388)) {
                // Up raises panY, moving the content down, until it reaches panMargin. For a 5-row
                // map, gridH is 5*26-2+20 = 148, so the lower bound is 117-148+10 = -21.
                if (this.canPanY && this.panY < this.panMargin) {
                    ++this.panY;
                }
            }
            else if (GameCanvas.isKeyHeld(33024)) {
                // Down lowers panY to windowH - gridH + panMargin, which shows the bottom edge
                // plus its margin.
                if (this.canPanY && this.panY > this.windowH - this.gridH + this.panMargin) {
                    --this.panY;
                }
            }
            else if (GameCanvas.isKeyHeld(4112)) {
                if (this.canPanX && this.panX < this.panMargin) {
                    ++this.panX;
                }
            }
            else if (GameCanvas.isKeyHeld(8256) && this.canPanX && this.panX > this.windowW - this.gridW + this.panMargin) {
                --this.panX;
            }
            return;
        }
        // A map opened from the system menu only clears its flag and asks for a repaint, so the
        // menu shows again; otherwise the canvas closes the map screen.
        if (GameCanvas.systemMenuOpen) {
            GameCanvas.needsRepaint = true;
            GameCanvas.mapScreenOpen = false;
        }
        else {
            this.canvas.closeMapScreen();
        }
    }

    /**
     * Draws the frame and the five-tab strip, then the content of the selected tab; some tabs also
     * advance state here, for example state 20 on the recipe tab.
     */
    private void drawBagScreen(final Graphics g) {
        this.uiDrawer.drawWindow(g, 32, 58, 176, 204);
        ClipUtil.resetClip(g);
        // Tabs sit 29 px apart. The selected one moves 3 px left; tabs before it move 2 px left
        // and tabs after it 2 px right, so the strip opens around the selection.
        for (int tab = 0; tab < 5; ++tab) {
            if (tab == this.menuIndex) {
                this.uiDrawer.drawTab(g, 46 + tab * 29 - 3, 83, 5);
            }
            else {
                // The unselected background uses tab image 6 and the selected one uses 5; the
                // second drawTab call draws tab tab's own label on top.
                this.uiDrawer.drawTab(g, 46 + tab * 29 + (tab < this.menuIndex ? -2 : 2), 83, 6);
            }
            this.uiDrawer.drawTab(g, 46 + tab * 29 + (tab < this.menuIndex ? -2 : 2) + (tab == this.menuIndex ? -3 : 0), 82, tab);
        }
        // Each case draws one tab; cases 4 and 5 reuse the shop and menu drawers.
        switch (this.menuIndex) {
            // Stats tab: portrait, level, hp and mp, then attack, defense, physique, strength and
            // agility and the money line. It draws only and takes no input.
            case 0: {
                ClipUtil.clipTo(g, 57, 90, 37, 51);
                g.setColor(10660024);
                g.fillRect(57, 90, 37, 51);
                g.setColor(1654360);
                g.drawRect(57, 90, 36, 50);
                ClipUtil.clipTo(g, 58, 91, 35, 49);
                // The clip set just before keeps the portrait inside the 35x49 frame drawn above.
                UiDrawer.drawPortrait(g, 39, 82, 20);
                UiDrawer.drawBox(g, 98, 93, 86, 14, 655364, 1654360);
                UiDrawer.drawBox(g, 98, 111, 86, 14, 655364, 11543845);
                UiDrawer.drawBox(g, 98, 129, 86, 14, 655364, 31456);
                this.uiDrawer.drawLabel(g, 0, 100, 94, 0, 20);
                this.uiDrawer.drawLabel(g, 1, 100, 112, 0, 20);
                this.uiDrawer.drawLabel(g, 2, 100, 131, 0, 20);
                UiDrawer.drawNumber(g, GameCanvas.player.level, 151, 96, 2, 7);
                UiDrawer.drawNumber(g, GameCanvas.player.hp, 151, 114, 2, 1);
                UiDrawer.drawNumber(g, GameCanvas.player.getMaxHp(), 151, 114, 2, 2);
                UiDrawer.drawNumber(g, GameCanvas.player.mp, 151, 132, 2, 1);
                UiDrawer.drawNumber(g, GameCanvas.player.getMaxMp(), 151, 132, 2, 2);
                UiDrawer.drawBox(g, 63, 151, 111, 13, 1654360, 1654360);
                UiDrawer.drawBox(g, 63, 166, 111, 13, 1654360, 1654360);
                UiDrawer.drawBox(g, 63, 181, 111, 13, 1654360, 1654360);
                UiDrawer.drawBox(g, 63, 196, 111, 13, 1654360, 1654360);
                UiDrawer.drawBox(g, 63, 211, 111, 13, 1654360, 1654360);
                this.uiDrawer.drawLabel(g, 3, 69, 151, 0, 20);
                this.uiDrawer.drawLabel(g, 4, 69, 166, 0, 20);
                this.uiDrawer.drawLabel(g, 5, 69, 181, 0, 20);
                this.uiDrawer.drawLabel(g, 6, 69, 196, 0, 20);
                this.uiDrawer.drawLabel(g, 7, 69, 211, 0, 20);
                UiDrawer.drawNumber(g, GameCanvas.player.getAttack(), 169, 154, 2, 1);
                UiDrawer.drawNumber(g, GameCanvas.player.getDefense(), 169, 169, 2, 1);
                UiDrawer.drawNumber(g, GameCanvas.player.getPhysique(), 169, 184, 2, 1);
                UiDrawer.drawNumber(g, GameCanvas.player.getStrength(), 169, 199, 2, 1);
                UiDrawer.drawNumber(g, GameCanvas.player.getAgility(), 169, 214, 2, 1);
                UiDrawer.drawBox(g, 107, 231, 67, 9, 655364, 4553113);
                UiDrawer.drawNumber(g, GameCanvas.player.money, 171, 232, 0, 1);
                this.uiDrawer.drawCoinIcon(g, 92, 230);
                return;
            }
            // Bag tab: equipment row, 4x6 grid, scroll bar, counter, highlight, tooltip, option
            // menu and the dialogs for states 9, 19, 3 and 26..29.
            case 1: {
                int infoY;
                // The tooltip panel goes to y 89 (top) or y 189 (bottom). In grid mode it moves to
                // the top when cursor is above 6.
                if (this.page > -1) {
                    if (this.cursor - this.scrollOffset > 0) {
                        infoY = 89;
                    }
                    else {
                        infoY = 189;
                    }
                }
                else if (this.cursor > 6) {
                    infoY = 89;
                }
                else {
                    infoY = 189;
                }
                this.uiDrawer.drawTitleFrame(g, 68, 93, 104, 40);
                UiDrawer.drawBox(g, 70, 107, 100, 24, 655364, 16444329);
                this.uiDrawer.drawLabel(g, 8, 86, 94, 0, 20);
                this.drawItemSlot(g, 73, 110, 0, 0);
                this.drawItemSlot(g, 111, 110, 1, 1);
                this.drawItemSlot(g, 149, 110, 2, 2);
                UiDrawer.drawBox(g, 58, 152, 119, 81, 655364, 4553113);
                UiDrawer.drawBox(g, 178, 152, 7, 81, 655364, 4553113);
                UiDrawer.drawBox(g, 68, 136, 104, 15, 655364, 1654360);
                UiDrawer.drawBox(g, 70, 246, 104, 9, 16777215, 1654360);
                this.uiDrawer.drawLabel(g, 9, 92, 138, 0, 17);
                this.drawInventoryGrid(g, 61, 155);
                this.listScrollBar.draw(g, 180, 154, this.cursor / 6);
                UiDrawer.drawNumber(g, this.cursor < 0 ? 0 : this.cursor + 1, 117, 247, 0, 1);
                UiDrawer.drawNumber(g, Player.bagCapacity, 117, 247, 0, 2);
                if (!this.pickingHotkey) {
                    if (this.cursor > -1 && this.page == -1) {
                        // selectedItem is cursor + 3 because getSlotItem reserves the first
                        // indices for the equipment row.
                        this.selectedItem = this.cursor + 3;
                        int slot = this.cursor;
                        // From cursor 24 on, drawInventoryGrid has scrolled, so the highlight
                        // stays in the fourth visible row. For example, cursor 31 becomes slot 18
                        // + 1 = 19, which is column 1, row 3.
                        if (slot >= 24) {
                            slot = 18 + slot % 6;
                        }
                        final int cellX = 61 + slot % 6 * 19;
                        final int cellY = 155 + slot / 6 * 19;
                        this.moveHighlight(cellX, cellY);
                        // The animated highlight is hidden while an option menu is open or state
                        // is beyond 1; states above 1 draw a fixed one below.
                        if (EnhanceScreen.optionCount < 1 && EnhanceScreen.state <= 1) {
                            this.drawHighlight(g, this.highlightX, this.highlightY, 20, 20);
                        }
                        if (EnhanceScreen.state == 1) {
                            // Moves the picked item's index into the visible window. With cursor
                            // 31 the first shown row is 5 - 3 = 2, so pendingIndex 14 becomes 14 -
                            // 12 = 2, which is row 0, column 2.
                            final int pendingOffset = this.pendingIndex - ((this.cursor >= 24 ? this.cursor / 6 : 3) - 3) * 6;
                            final int originRow = pendingOffset / 6;
                            if (originRow > -1 && originRow < 4) {
                                final int originX = this.gridX + pendingOffset % 6 * 19;
                                final int originY = this.gridY + pendingOffset / 6 * 19;
                                this.uiDrawer.drawSelectionMoving(g, originX, originY, 20, 20);
                            }
                        }
                        else if (EnhanceScreen.state > 1) {
                            this.drawHighlight(g, cellX, cellY, 20, 20);
                        }
                    }
                    else if (this.cursor > -1 && this.page > -1) {
                        // In list mode (page above -1) the row highlight is 26 px per row relative
                        // to scrollOffset.
                        this.selectedItem = this.cursor;
                        this.drawHighlight(g, 61, 155 + (this.cursor - this.scrollOffset) * 26, 132, 24);
                    }
                    else {
                        this.selectedItem = -1;
                        // With no cell selected, selectedItem is -1, so no tooltip is drawn unless
                        // the equipment row has focus.
                        if (this.inSubMenu) {
                            if (this.page > -2) {
                                this.drawHighlight(g, 101, 136, 63, 18);
                            }
                            else if (this.equipmentCursor > -1) {
                                this.selectedItem = this.equipmentCursor;
                                // Equipment cells are 38 px apart from x 73, matching drawItemSlot
                                // at 73, 111 and 149.
                                this.drawHighlight(g, 73 + this.equipmentCursor % 5 * 38, 109, 20, 20);
                            }
                        }
                    }
                }
                // The picker replaces the tooltip while an item hotkey is being chosen.
                if (this.pickingHotkey) {
                    this.drawTitleBar(g, 118, 58);
                    this.drawHotkeyPicker(g, 67, 180);
                }
                else if (EnhanceScreen.state != 29 && EnhanceScreen.state != 26 && EnhanceScreen.state != 28 && EnhanceScreen.state != 27) {
                    if (this.selectedItem != -1 && GameCanvas.player.getSlotItem(this.selectedItem) != null) {
                        final int textY = infoY + 5;
                        // The tooltip text is rebuilt only when needsRedraw is set, then drawn
                        // from the stored text every frame.
                        if (this.needsRedraw) {
                            this.needsRedraw = false;
                            showItemTooltip(GameCanvas.player.getSlotItem(this.selectedItem), 48, textY, 144, 47);
                        }
                        this.uiDrawer.drawInfoPanel(g, 43, infoY, 154, 0);
                        this.uiDrawer.drawInfoText(g);
                    }
                }
                if (EnhanceScreen.tradeMode) {
                    UiDrawer.drawBox(g, 53, 314, 52, 9, 7287808, 7287808);
                    UiDrawer.drawNumber(g, GameCanvas.player.money, 102, 315, 0, 1);
                    this.uiDrawer.drawCoinIcon(g, 40, 310);
                }
                // The option menu draws on top of the grid and tooltip; it draws nothing while
                // optionCount is 0.
                this.drawOptionMenu(g);
                // State 9 shows the sell quantity dialog; 19 and 3 show two-button dialogs whose
                // focus follows confirmed.
                if (EnhanceScreen.state == 9) {
                    this.drawQuantityDialog(g, 9, EnhanceScreen.sellCount, new int[]{23, 22}, this.confirmed ? 0 : 1);
                    return;
                }
                if (EnhanceScreen.state == 19) {
                    this.drawChoiceDialog(g, GameCanvas.texts[20], new int[]{23, 22}, this.confirmed ? 0 : 1, -1);
                    return;
                }
                if (EnhanceScreen.state == 3) {
                    this.drawChoiceDialog(g, GameCanvas.texts[3], new int[]{23, 22}, this.confirmed ? 0 : 1, -1);
                    return;
                }
                // For states 26..29 the dialog text set by onDialogResult is drawn; once
                // hasPending is false, the state returns to 0 after this frame.
                if (EnhanceScreen.state != 26 && EnhanceScreen.state != 29 && EnhanceScreen.state != 28 && EnhanceScreen.state != 27) {
                    return;
                }
                if (this.confirmPending) {
                    this.refreshDialog();
                }
                this.uiDrawer.drawInfoText(g);
                // cancel and closeDetail clear hasPending, so this returns state to 0 after those
                // paths.
                if (!this.hasPending) {
                    EnhanceScreen.state = 0;
                }
                return;
            }
            case 2: {
                // Skill tab: the tooltip moves to the top when the cursor is on rows 2 or 3 (cell
                // above 5) so it does not cover the cell.
                int infoY;
                if (this.cursor > 5) {
                    infoY = 89;
                }
                else {
                    infoY = 189;
                }
                // hasGains is recomputed on every paint from gains, so it is true only while some
                // level increase is pending.
                this.hasGains = false;
                for (int k = 0; k < this.gains.length; ++k) {
                    if (this.gains[k] > 0) {
                        this.hasGains = true;
                        break;
                    }
                }
                // The skill text is built once per change: name and level out of 9, then cost and
                // cooldown with a hotkey note for primary skills or a no-hotkey note otherwise,
                // then the level line and description.
                if (this.needsRedraw && this.cursor > -1) {
                    this.needsRedraw = false;
                    final int skillId = EnhanceScreen.treeSkillIds[this.page][this.cursor];
                    final boolean primary = EnhanceScreen.primarySkillFlags[this.page][this.cursor] == 1;
                    this.infoText = Skill.names[skillId];
                    this.infoText = new StringBuffer().append(this.infoText).append("`sR`c0aa90a").append(GameCanvas.player.skillLevels[skillId])
                            .append("/").append(9).append("`d").toString();
                    // Only primary skills get the cost and cooldown lines, read from the player's
                    // per-skill values.
                    if (primary) {
                        this.infoText = new StringBuffer().append(this.infoText).append("\nTi\u00eau th\u1ee5`c0aa90a")
                                .append(GameCanvas.player.skillCostOf(skillId)).append("`d").toString();
                        this.infoText = new StringBuffer().append(this.infoText).append("\tL\u00e0m l\u1ea1nh`c0aa90a")
                                .append(GameCanvas.player.skillCooldownOf(skillId)).append("Gi\u00e2y").append("`d").toString();
                        this.infoText = new StringBuffer().append(this.infoText)
                                .append("\n`cff0000K\u1ef9 n\u0103ng ch\u00ednh\uff0cb\u1ea1n c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng ph\u00edm t\u1eaft`d")
                                .toString();
                    }
                    else {
                        this.infoText = new StringBuffer().append(this.infoText)
                                .append("\n`cff0000K\u1ef9 n\u0103ng ph\u1ee5\uff0ckh\u00f4ng th\u1ec3 c\u00e0i \u0111\u1eb7t ph\u00edm t\u1eaft`d")
                                .toString();
                    }
                    String levelText;
                    // An unlearned skill describes level 1, since there is no current level to
                    // show.
                    if (GameCanvas.player.skillLevels[skillId] < 1) {
                        this.infoText = new StringBuffer().append(this.infoText)
                                .append("\n`cff0000C\u1ea5p ti\u1ebfp theo\uff1a`d\n").toString();
                        // Skill.levelDescription is indexed from 1, so skill id 0 is passed as 1.
                        levelText = Skill.levelDescription(skillId + 1, 1);
                    }
                    else {
                        // Levels above 8, that is 9, get the maximum-level heading; otherwise the
                        // current-level heading.
                        if (GameCanvas.player.skillLevels[skillId] > 8) {
                            this.infoText = new StringBuffer().append(this.infoText)
                                    .append("\n`ceb9745 C\u1ea5p cao nh\u1ea5t\uff1a`d\n").toString();
                        }
                        else {
                            this.infoText = new StringBuffer().append(this.infoText)
                                    .append("\n \u0110\u1eb3ng c\u1ea5p hi\u1ec7n t\u1ea1i\uff1a`d\n").toString();
                        }
                        levelText = Skill.levelDescription(skillId + 1, GameCanvas.player.skillLevels[skillId]);
                    }
                    this.infoText = new StringBuffer().append(this.infoText).append(Skill.descriptions[skillId]).toString();
                    UiDrawer.setInfoTextWithLevel(null, this.infoText, levelText, 48, infoY + 5, 144, 46, 0, false);
                }
                // Panel and corners are fixed; drawSkillTree then draws the cells of the current
                // page.
                this.uiDrawer.drawColoredPanel(g, 57, 98, 125, 137, -12224103);
                this.uiDrawer.drawCorner(g, 119, 166, 18, false, false);
                this.uiDrawer.drawCorner(g, 62, 103, 19, false, false);
                this.uiDrawer.drawCorner(g, 62, 230, 19, false, true);
                this.uiDrawer.drawCorner(g, 177, 103, 19, true, false);
                this.uiDrawer.drawCorner(g, 177, 230, 19, true, true);
                // Any page other than 1 draws tree 0, so page -1 after leaving the tab still shows
                // tree 0.
                this.drawSkillTree(g, 77, 106, this.page != 1 ? 0 : 1);
                // While the not-enough-money message is up, only its text is drawn, and the
                // tooltip and dialogs are skipped.
                if (this.insufficient) {
                    this.uiDrawer.drawInfoText(g);
                    return;
                }
                if (this.cursor > -1) {
                    this.uiDrawer.drawInfoPanel(g, 43, infoY, 154, 0);
                    this.uiDrawer.drawInfoText(g);
                }
                // Cost is for the next level, as in the handler. The title turns red (16711680)
                // when the cost is above the player's money.
                if (EnhanceScreen.state == 2) {
                    final int skillId = EnhanceScreen.treeSkillIds[this.page][this.cursor];
                    final int cost = Skill.upgradeCost(skillId, GameCanvas.player.skillLevels[skillId] + 1);
                    this.drawChoiceDialog(g, new StringBuffer().append("L\u1ec7 ph\u00ed\uff1a").append(cost).toString(),
                            new int[]{23, 22}, this.confirmed ? 0 : 1, cost > GameCanvas.player.money ? 16711680 : -1);
                }
                if (this.pickingHotkey) {
                    this.drawTitleBar(g, 118, 62);
                    this.drawHotkeyPicker(g, 67, 182);
                }
                this.drawOptionMenu(g);
                return;
            }
            case 3: {
                // The header arrow animation only runs on the recipe tab header, every third
                // frame.
                if (this.cursor == -1 && this.inSubMenu && GameCanvas.frameCounter % 3 == 0) {
                    if (this.wobbleFrame > 1) {
                        this.wobbleFrame = 0;
                    }
                    else {
                        ++this.wobbleFrame;
                    }
                }
                UiDrawer.drawBox(g, 105, 246, 30, 9, 16777215, 1654360);
                // Page 1 uses the material scroll bar and a counter at y 233; other pages use the
                // list bar and the counter at y 247.
                if (this.page == 1) {
                    this.materialScrollBar.draw(g, 182, 102, this.cursor);
                    UiDrawer.drawNumber(g, this.cursor < 0 ? 0 : this.cursor + 1, 160, 233, 0, 1);
                    UiDrawer.drawNumber(g, this.materialScrollBar.getSize(), 160, 233, 0, 2);
                }
                else {
                    this.listScrollBar.draw(g, 182, 95, this.cursor);
                    UiDrawer.drawNumber(g, this.cursor < 0 ? 0 : this.cursor + 1, 117, 247, 0, 1);
                    UiDrawer.drawNumber(g, this.listScrollBar.getSize(), 117, 247, 0, 2);
                }
                this.drawRecipeList(g, 54, 94, 123, 154);
                int infoY;
                // The tooltip moves up to y 88 when the cursor is more than two rows below
                // scrollOffset.
                if (this.cursor - this.scrollOffset > 2) {
                    infoY = 88;
                }
                else {
                    infoY = 188;
                }
                // State 20 is set by the recipe handler. This frame builds the material dialog
                // once and then returns the state to 0.
                if (EnhanceScreen.state == 20) {
                    if (this.needsRedraw) {
                        this.needsRedraw = false;
                        if (this.cursor > -1 && this.page > -1 && this.cursor < Item.recipes[this.page].length) {
                            this.showMaterialRequirement(this.cursor);
                        }
                    }
                    // The reset happens even when needsRedraw was false, so state 20 lasts at most
                    // one paint.
                    EnhanceScreen.state = 0;
                }
                else if (!this.inPickMode) {
                    if (this.needsRedraw) {
                        this.needsRedraw = false;
                        if (this.cursor > -1 && this.page > -1 && this.cursor < Item.recipes[this.page].length) {
                            // Recipes are packed like item ids: 2012 gives type 2 and quality 12,
                            // and quality 12 is in 9..16, so the tooltip shows star 5.
                            final int type = Item.recipes[this.page][this.cursor] / 1000;
                            final int quality = Item.recipes[this.page][this.cursor] % 1000;
                            int star = 0;
                            // Recipes of quality 9..16 are shown and crafted at star 5. This
                            // matches craftRecipe.
                            if (quality >= 9 && quality <= 16) {
                                star = 5;
                            }
                            this.showDetailTooltip(type, quality, star, 48, infoY + 5, 144, 46);
                        }
                    }
                    if (this.cursor > -1) {
                        this.uiDrawer.drawInfoPanel(g, 43, infoY, 154, 0);
                    }
                }
                // The info text is drawn on every frame; it holds either the tooltip or the dialog
                // text set most recently.
                this.uiDrawer.drawInfoText(g);
                return;
            }
            case 4:
                this.drawShop(g);
                return;
            case 5:
                this.drawMenuList(g);
                break;
            case 7:
                return;
            default:
                break;
        }
    }

    /**
     * Maps an attribute type id to its label. Several ids share one label (for example 1 and 18),
     * and unknown ids return null, which StringBuffer.append prints as the text null.
     */
    public static String getAttributeName(final int id) {
        String name = null;
        // Ids 6, 14 and 17 share one label, as do 24, 26 and 28 and also 25, 27 and 29.
        switch (id) {
            case 1:
            case 18: {
                name = "Công pháp";
                break;
            }
            case 2:
            case 19: {
                name = "Phòng thủ";
                break;
            }
            case 3: {
                name = "Thể lực";
                break;
            }
            case 4: {
                name = "Lực lượng";
                break;
            }
            case 5: {
                name = "Nhanh nhẹn";
                break;
            }
            case 6:
            case 14:
            case 17: {
                name = "Sinh mệnh";
                break;
            }
            case 8: {
                name = "Tỉ lệ Crit";
                break;
            }
            case 9: {
                name = "Lực Crit";
                break;
            }
            case 10: {
                name = "Uống máu";
                break;
            }
            case 11: {
                name = "Đỡ";
                break;
            }
            case 12: {
                name = "Hit";
                break;
            }
            case 13: {
                name = "Ngân lượng";
                break;
            }
            case 15: {
                name = "Phục hồi sinh lực";
                break;
            }
            case 16: {
                name = "Kinh nghiệm ";
                break;
            }
            case 20: {
                name = "Trúng độc";
                break;
            }
            case 21: {
                name = "Gây choáng";
                break;
            }
            case 22: {
                name = "Giảm sát thương";
                break;
            }
            case 23: {
                name = "Tiếp tục sát thương";
                break;
            }
            case 24:
            case 26:
            case 28: {
                name = "Phục hồi sinh lực";
                break;
            }
            case 25:
            case 27:
            case 29: {
                name = "Phục hồi phẫn nộ";
                break;
            }
            case 30: {
                name = "Vận may";
                break;
            }
            case 41: {
                name = "Đặt bẫy";
                break;
            }
            // null here is passed on unchanged by the callers, which append it.
            default: {
                name = null;
                break;
            }
        }
        return name;
    }

    /**
     * Formats an attribute value for tooltips and dialogs: listed ids get a percent sign. For
     * example (8, 15) gives 15% and (3, 15) gives 15.
     */
    private static String formatValue(final int id, final int value) {
        // Ids not listed fall to the default and print as plain numbers.
        switch (id) {
            case 8:
            case 11:
            case 12:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
            case 28:
            case 29: {
                return new StringBuffer().append(value).append("%").toString();
            }
            default: {
                return String.valueOf(value);
            }
        }
    }

    /**
     * Draws one equipment cell: a frame, then the item icon, or an empty placeholder picked by
     * type when the slot holds nothing.
     */
    private void drawItemSlot(final Graphics g, final int x, final int y, final int type, final int slot) {
        ClipUtil.resetClip(g);
        // The row is drawn at the fixed y 110 (112 for the placeholder, 111 for the icon); the y
        // argument does not change it.
        this.uiDrawer.drawSlotBox(g, x, 110, 18, 18);
        if (GameCanvas.player.getEquipment(slot) == null) {
            this.uiDrawer.drawEmptySlot(g, x + 2, 112, type);
            return;
        }
        final int iconX = x + 1;
        // The icon is offset 1 px into the 18x18 frame.
        if (this.player.getEquipment(slot) != null) {
            this.canvas.drawItemIcon(g, GameCanvas.player.getEquipment(slot).getIconId(), iconX, 111, GameCanvas.player.getEquipment(slot).getType());
        }
    }

    /**
     * Returns the prerequisite skill id when the skill has one (value above -1) and the player has
     * not learned it yet (level below 1); otherwise -1.
     */
    private static int missingPrerequisite(final int skillId) {
        if (Skill.prerequisites[skillId] > -1 && GameCanvas.player.skillLevels[Skill.prerequisites[skillId]] < 1) {
            return Skill.prerequisites[skillId];
        }
        return -1;
    }

    /**
     * Commits or refunds the pending increases in gains. With confirmed true they are added to
     * skillLevels; otherwise they go back to skillPoints. Either way gains ends all zero.
     */
    private void applyGains() {
        // The skill cost path sets confirmed true before calling this, so a bought level is always
        // committed.
        if (this.confirmed) {
            for (int i = 0; i < this.gains.length; ++i) {
                GameCanvas.player.skillLevels[i] += this.gains[i];
            }
            for (int i = 0; i < this.gains.length; ++i) {
                this.gains[i] = 0;
            }
        }
        else {
            // The refund adds each entry to skillPoints and clears it in the same pass.
            for (int i = 0; i < this.gains.length; ++i) {
                GameCanvas.player.skillPoints += this.gains[i];
                this.gains[i] = 0;
            }
        }
    }

    /**
     * Draws the 4x6 bag window, scrolled so the cursor row stays visible, with icon and count for
     * each filled cell; the startX and startY arguments are not used.
     */
    private void drawInventoryGrid(final Graphics g, final int startX, final int startY) {
        // gridX and gridY are shared with drawSelectionCursor to place the swap marker.
        this.gridX = 60;
        this.gridY = 154;
        int startPage = 0;
        ClipUtil.clipTo(g, 61, 155, 132, 75);
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 6; ++col) {
                this.uiDrawer.drawSlotBox(g, 61 + col * 19, 155 + row * 19, 18, 18);
            }
        }
        int drawX = 62;
        int drawY = 156;
        // Once the cursor row passes 3, the window starts (row - 3) * 6 cells later. Cursor 31 is
        // row 5, so cells 12..35 are shown.
        final int rowStart = this.cursor / 6;
        if (rowStart > 3) {
            startPage = (rowStart - 3) * 6;
        }
        int bagIdx = startPage;
        for (int i = 0; i < 24; ++i) {
            if (GameCanvas.player.getBagItem(bagIdx) != null) {
                final int icon = GameCanvas.player.getBagItem(bagIdx).getIconId();
                final int cellX = drawX + i % 6 * 19;
                final int cellY = drawY + i / 6 * 19;
                this.canvas.drawItemIcon(g, icon, cellX, cellY, GameCanvas.player.getBagItem(bagIdx).getType());
                // For counts under 10 an extra 0 is drawn 4 px left of the count, at the right
                // edge of the cell.
                if (GameCanvas.player.getBagItem(bagIdx).getCount() < 10) {
                    UiDrawer.drawNumber(g, 0, cellX + 19 - 5 + 1, cellY + 11, 0, 1);
                }
                UiDrawer.drawNumber(g, GameCanvas.player.getBagItem(bagIdx).getCount(), cellX + 19, cellY + 11, 0, 1);
            }
            ++bagIdx;
        }
    }

    /**
     * Moves the highlight toward a target 5 px per axis per call. Within 5 px it jumps to the
     * target, and snapHighlight is set once both axes arrive.
     */
    private void moveHighlight(final int targetX, final int targetY) {
        // In snap mode the highlight jumps straight to the target.
        if (this.snapHighlight) {
            this.highlightX = targetX;
            this.highlightY = targetY;
            return;
        }
        // From x 61 to target 80 the steps go 66, 71, 76, then 80 because 76 is within 5 px.
        if (this.highlightX < targetX - 5) {
            this.highlightX += 5;
        }
        else if (this.highlightX > targetX + 5) {
            this.highlightX -= 5;
        }
        else {
            this.highlightX = targetX;
        }
        if (this.highlightY < targetY - 5) {
            this.highlightY += 5;
        }
        else if (this.highlightY > targetY + 5) {
            this.highlightY -= 5;
        }
        else {
            this.highlightY = targetY;
        }
        // Reaching the target turns snapping back on, so the next frame draws the fixed selection.
        if (this.highlightX == targetX && this.highlightY == targetY) {
            this.snapHighlight = true;
        }
    }

    /**
     * Same highlight logic as the bag tab, used by the shop grid. Outside the sub-menu in trade
     * mode, it highlights the buy/sell switch instead. Like drawInventoryGrid, it ignores startX
     * and startY.
     */
    private void drawSelectionCursor(final Graphics g, final int startX, final int startY) {
        if (!this.inSubMenu) {
            if (!EnhanceScreen.tradeMode) {
                return;
            }
            this.drawHighlight(g, 90, 136, 63, 18);
            this.selectedItem = -1;
            return;
        }
        else {
            this.selectedItem = this.cursor + 3;
            // Cursors past the fourth row map to the last visible row, as in the bag tab: cursor
            // 31 becomes 18 + 1 = 19.
            final int slot = (this.cursor < 24) ? this.cursor : (18 + this.cursor % 6);
            final int col = slot % 6;
            final int row = slot / 6;
            final int cellX = 61 + col * 19;
            final int cellY = 155 + row * 19;
            this.moveHighlight(cellX, cellY);
            // The animated highlight is hidden while an option menu is open or state is beyond 1.
            if (EnhanceScreen.optionCount < 1 && EnhanceScreen.state <= 1) {
                this.drawHighlight(g, this.highlightX, this.highlightY, 20, 20);
            }
            if (EnhanceScreen.state == 1) {
                // position of the picked item relative to the first visible row
                final int pendingIdx = this.pendingIndex - ((this.cursor >= 24 ? this.cursor / 6 : 3) - 3) * 6;
                final int originCol = pendingIdx % 6;
                final int originRow = pendingIdx / 6;
                if (originRow > -1 && originRow < 4) {
                    final int originX = this.gridX + originCol * 19;
                    final int originY = this.gridY + originRow * 19;
                    this.uiDrawer.drawSelectionMoving(g, originX, originY, 20, 20);
                }
            }
            else if (EnhanceScreen.state > 1) {
                this.drawHighlight(g, cellX, cellY, 20, 20);
            }
            return;
        }
    }

    /**
     * Fills options and optionCount for one menu. Each row holds a text id for GameCanvas.getText
     * and the state to enter when chosen. Sets 9 and 10 change only the count and keep whatever
     * rows were last written.
     */
    private static void setOptions(final int set) {
        switch (set) {
            // Set 1, for a usable type 0 bag item: use (state 11), hotkey (7), discard (3), leave
            // (0).
            case 1: {
                EnhanceScreen.options[0][0] = 12;
                EnhanceScreen.options[0][1] = 11;
                EnhanceScreen.options[1][0] = 11;
                EnhanceScreen.options[1][1] = 7;
                EnhanceScreen.options[2][0] = 13;
                EnhanceScreen.options[2][1] = 3;
                EnhanceScreen.options[3][0] = 16;
                EnhanceScreen.options[3][1] = 0;
                EnhanceScreen.optionCount = 4;
                return;
            }
            // Set 2, for equipment when selling is disabled: equip (5), enhance-stone choice (26),
            // gem choice (29), discard (3), leave (0).
            case 2: {
                EnhanceScreen.options[0][0] = 8;
                EnhanceScreen.options[0][1] = 5;
                EnhanceScreen.options[1][0] = 19;
                EnhanceScreen.options[1][1] = 26;
                EnhanceScreen.options[2][0] = 20;
                EnhanceScreen.options[2][1] = 29;
                EnhanceScreen.options[3][0] = 13;
                EnhanceScreen.options[3][1] = 3;
                EnhanceScreen.options[4][0] = 16;
                EnhanceScreen.options[4][1] = 0;
                EnhanceScreen.optionCount = 5;
                return;
            }
            // Set 3, for a learned primary skill below the cap: learn (16), hotkey (7), leave (0).
            case 3: {
                EnhanceScreen.options[0][0] = 14;
                EnhanceScreen.options[0][1] = 16;
                EnhanceScreen.options[1][0] = 11;
                EnhanceScreen.options[1][1] = 7;
                EnhanceScreen.options[2][0] = 16;
                EnhanceScreen.options[2][1] = 0;
                EnhanceScreen.optionCount = 3;
                return;
            }
            // Set 4, for a skill that can be learned but not put on a hotkey: learn (16), leave
            // (0).
            case 4: {
                EnhanceScreen.options[0][0] = 14;
                EnhanceScreen.options[0][1] = 16;
                EnhanceScreen.options[1][0] = 16;
                EnhanceScreen.options[1][1] = 0;
                EnhanceScreen.optionCount = 2;
                return;
            }
            // Set 5, for a primary skill at level 9: hotkey (7) and leave (0).
            case 5: {
                EnhanceScreen.options[0][0] = 11;
                EnhanceScreen.options[0][1] = 7;
                EnhanceScreen.options[1][0] = 16;
                EnhanceScreen.options[1][1] = 0;
                EnhanceScreen.optionCount = 2;
                return;
            }
            // Set 6, for a non-primary skill at level 9: a single leave row.
            case 6: {
                EnhanceScreen.options[0][0] = 16;
                EnhanceScreen.options[0][1] = 0;
                EnhanceScreen.optionCount = 1;
                return;
            }
            // Set 7, in trade mode: sell quantity dialog (9) or leave.
            case 7: {
                EnhanceScreen.options[0][0] = 18;
                EnhanceScreen.options[0][1] = 9;
                EnhanceScreen.options[1][0] = 16;
                EnhanceScreen.options[1][1] = 0;
                EnhanceScreen.optionCount = 2;
                return;
            }
            // Set 8 enters state 10, the buy quantity dialog, or leaves.
            case 8: {
                EnhanceScreen.options[0][0] = 17;
                EnhanceScreen.options[0][1] = 10;
                EnhanceScreen.options[1][0] = 16;
                EnhanceScreen.options[1][1] = 0;
                EnhanceScreen.optionCount = 2;
                return;
            }
            // Only the count changes; rows 0..2 keep their last contents.
            case 9: {
                EnhanceScreen.optionCount = 3;
                return;
            }
            case 10: {
                EnhanceScreen.optionCount = 2;
                return;
            }
            // Set 11, for a type 0 item that Item.isUnusable reports: discard (3) or leave.
            case 11: {
                EnhanceScreen.options[0][0] = 13;
                EnhanceScreen.options[0][1] = 3;
                EnhanceScreen.options[1][0] = 16;
                EnhanceScreen.options[1][1] = 0;
                EnhanceScreen.optionCount = 2;
                return;
            }
            // Set 12, for type 4 items with id 6 or more: equipment choice for stones (27),
            // discard (3), leave (0).
            case 12: {
                EnhanceScreen.options[0][0] = 19;
                EnhanceScreen.options[0][1] = 27;
                EnhanceScreen.options[1][0] = 13;
                EnhanceScreen.options[1][1] = 3;
                EnhanceScreen.options[2][0] = 16;
                EnhanceScreen.options[2][1] = 0;
                EnhanceScreen.optionCount = 3;
                return;
            }
            // Set 13 offers rows leading to states 11, 3 and 0.
            case 13: {
                EnhanceScreen.options[0][0] = 12;
                EnhanceScreen.options[0][1] = 11;
                EnhanceScreen.options[1][0] = 13;
                EnhanceScreen.options[1][1] = 3;
                EnhanceScreen.options[2][0] = 16;
                EnhanceScreen.options[2][1] = 0;
                EnhanceScreen.optionCount = 3;
                return;
            }
            // Set 14, for type 4 items with id below 6: equipment choice for gems (28), discard
            // (3), leave (0).
            case 14: {
                EnhanceScreen.options[0][0] = 20;
                EnhanceScreen.options[0][1] = 28;
                EnhanceScreen.options[1][0] = 13;
                EnhanceScreen.options[1][1] = 3;
                EnhanceScreen.options[2][0] = 16;
                EnhanceScreen.options[2][1] = 0;
                EnhanceScreen.optionCount = 3;
                return;
            }
            // Set 15, for equipment when selling is enabled: like set 2 plus a row that enters
            // state 19.
            case 15: {
                EnhanceScreen.options[0][0] = 8;
                EnhanceScreen.options[0][1] = 5;
                EnhanceScreen.options[1][0] = 19;
                EnhanceScreen.options[1][1] = 26;
                EnhanceScreen.options[2][0] = 20;
                EnhanceScreen.options[2][1] = 29;
                EnhanceScreen.options[3][0] = 10;
                EnhanceScreen.options[3][1] = 19;
                EnhanceScreen.options[4][0] = 16;
                EnhanceScreen.options[4][1] = 0;
                EnhanceScreen.optionCount = 5;
                return;
            }
            // Set 16, for the equipment row: enhance (26), gem (29), leave (0).
            case 16: {
                EnhanceScreen.options[0][0] = 19;
                EnhanceScreen.options[0][1] = 26;
                EnhanceScreen.options[1][0] = 20;
                EnhanceScreen.options[1][1] = 29;
                EnhanceScreen.options[2][0] = 16;
                EnhanceScreen.options[2][1] = 0;
                EnhanceScreen.optionCount = 3;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the open option menu as a popup centred vertically, with a coloured bar and style 5 on
     * the selected row and a pointer beside it.
     */
    private void drawOptionMenu(final Graphics g) {
        if (EnhanceScreen.optionCount < 1 || this.slotCursor < 0) {
            return;
        }
        final int optionHeight = 16;
        // Each row is 16 px plus 20 px padding; 3 rows give 68 px.
        final int panelHeight = optionHeight * EnhanceScreen.optionCount + 20;
        // Subtraction binds before the shift, so 3 rows give (320 - 68) >> 1 = 126.
        final int menuTop = 320 - panelHeight >> 1;
        this.uiDrawer.drawPopup(g, 2, 72, menuTop, 95, panelHeight, 4553113);
        ClipUtil.resetClip(g);
        for (int i = 0; i < EnhanceScreen.optionCount; ++i) {
            int drawStyle;
            // Row y is menuTop + 10 + i * 16, written as i << 4.
            if (i == this.slotCursor) {
                g.setColor(253312600);
                g.fillRect(78, menuTop + 10 + (i << 4), 83, optionHeight);
                drawStyle = 5;
            }
            else {
                drawStyle = 2;
            }
            this.uiDrawer.drawTextSelected(g, GameCanvas.getText(EnhanceScreen.options[i][0]), drawStyle, 78, menuTop + 10 + (i << 4), 83, optionHeight, 20, true);
        }
        // The pointer is drawn 4 px below the top of the selected row.
        this.uiDrawer.drawPointer(g, 158, menuTop + 14 + (this.slotCursor << 4), false);
    }

    /**
     * Builds the tooltip for an owned item and stores it with UiDrawer.setInfoText. Starred items
     * get a star prefix and (+star) in the title; the text then depends on type 0, type 4 or any
     * other type.
     */
    private static void showItemTooltip(final Item item, final int startX, final int startY, final int width, final int height) {
        String title;
        // The `sH and `d markers are text style codes read by the text renderer, wrapping the
        // title.
        if (item.getStar() > 0) {
            title = new StringBuffer().append("`sH").append(Item.starPrefix(item.getStar())).append(item.getName()).append(" (+").append(item.getStar()).append(")").append("`d").toString();
        }
        else {
            title = new StringBuffer().append("`sH").append(item.getName()).append("`d").toString();
        }
        String body = "";
        // Type 0 items with an effect show an effect line, and the grade line only when their id
        // is above 4. Those without an effect show their description.
        if (item.getType() == 0) {
            if (item.getEffectId() > -1) {
                if (item.getId() > 4) {
                    body = new StringBuffer().append(title).append("\n").append(item.getGrade()).append("Cấp").toString();
                }
                else {
                    body = new StringBuffer().append(title).append("\n").toString();
                }
                body = new StringBuffer().append(body).append(Item.effectText(item.getEffectId())).toString();
            }
            else {
                body = new StringBuffer().append(title).append("\n").append(item.getDescription()).toString();
            }
        }
        else if (item.getType() == 4) {
            // Type 4 items add the effect text in red (`cff0000) after the description when they
            // have one.
            if (item.getEffectId() > -1) {
                body = new StringBuffer().append(title).append("\n").append(item.getDescription()).toString();
                body = new StringBuffer().append(body).append("\n`cff0000").append(Item.effectText(item.getEffectId())).toString();
            }
            else {
                body = new StringBuffer().append(title).append("\n").append(item.getDescription()).toString();
            }
        }
        else {
            // Other types list each attribute. In trade mode the title first gets the sell price
            // line.
            if (EnhanceScreen.tradeMode) {
                title = new StringBuffer().append(title).append("\nĐơn giá:").append(Player.sellPriceOf(item)).append("`d").toString();
            }
            // Each attribute line is label, +value, and with stars the star bonus in brackets from
            // Item.starBonus.
            final int attrCount = item.getAttrCount();
            for (int i = 0; i < attrCount; ++i) {
                title = new StringBuffer().append(title).append("\n").append(getAttributeName(item.getAttrType(i))).toString();
                title = new StringBuffer().append(title).append("`sR+").append(formatValue(item.getAttrType(i), item.getAttrValue(i))).toString();
                // starBonus takes the attribute type, item type, grade and star, so the bonus
                // differs between attributes of the same item.
                if (item.getStar() > 0) {
                    title = new StringBuffer().append(title).append("(+").append(Item.starBonus(item.getAttrType(i), item.getType(), item.getGrade(), item.getStar())).append(")").toString();
                }
                title = new StringBuffer().append(title).append("`d").toString();
            }
            // Items of other types always end with a line for the socketed gem: a fixed word when
            // none is set, otherwise its name and description.
            title = new StringBuffer().append(title).append("\nCrit:").toString();
            final int gemId = item.getGemId();
            // gemId is packed like other ids; -1 marks an empty socket.
            if (gemId == -1) {
                body = new StringBuffer().append(title).append("không").toString();
            }
            else {
                body = new StringBuffer().append(title).append("`c9922de").append(Item.fullNameOf(gemId)).toString();
                // The gem is split into type and level to look up its description.
                final int gemType = gemId / 1000;
                final int gemLevel = gemId % 1000;
                body = new StringBuffer().append(body).append("\n").append(Item.descriptionOf(gemType, gemLevel)).toString();
            }
        }
        // Only the body is stored; the title text is already part of it in every branch.
        UiDrawer.setInfoText(null, body, startX, startY, width, height, 0, false);
    }

    /**
     * Builds a tooltip from catalog data by type and quality, for items the player may not own
     * (recipes and shop entries). The layout follows showItemTooltip, with a star passed in.
     */
    private void showDetailTooltip(final int type, final int quality, final int star, final int startX, final int startY, final int width, final int height) {
        String title;
        if (star > 0) {
            title = new StringBuffer().append("`sH").append(Item.starPrefix(star)).append(Item.nameOf(type, quality)).append(" (+").append(star).append(")").append("`d").toString();
        }
        else {
            title = new StringBuffer().append("`sH").append(Item.nameOf(type, quality)).append("`d").toString();
        }
        String body = "";
        // Type 0 shows the level line only for quality above 4 and only when the item has an
        // effect.
        if (type == 0) {
            body = new StringBuffer().append(title).append("\n").toString();
            if (Item.effectIdOf(type, quality) > -1) {
                // Same test as the id above 4 check in showItemTooltip.
                if (quality > 4) {
                    body = new StringBuffer().append(body).append(Item.levelOf(type, quality)).append("Cấp").toString();
                }
                body = new StringBuffer().append(body).append(Item.effectText(Item.effectIdOf(type, quality))).toString();
            }
            else {
                body = new StringBuffer().append(body).append(Item.descriptionOf(type, quality)).toString();
            }
        }
        else if (type == 4) {
            if (Item.effectIdOf(type, quality) > -1) {
                body = new StringBuffer().append(title).append("\n").append(Item.descriptionOf(type, quality)).toString();
                body = new StringBuffer().append(body).append("\n`cff0000").append(Item.effectText(Item.effectIdOf(type, quality))).toString();
            }
            else {
                body = new StringBuffer().append(title).append("\n").append(Item.descriptionOf(type, quality)).toString();
            }
        }
        else {
            // In trade mode the price line uses Player.unitPriceOf, the catalog price, and not a
            // sell price.
            if (EnhanceScreen.tradeMode) {
                title = new StringBuffer().append(title).append("\nĐơn giá:").append(Player.unitPriceOf(type, quality)).append("`d").toString();
            }
            final short attrCount = Item.attrCountOf(type, quality);
            for (int i = 0; i < attrCount; ++i) {
                title = new StringBuffer().append(title).append("\n").append(getAttributeName(Item.attrTypeOf(type, quality, i))).toString();
                title = new StringBuffer().append(title).append("`sR+").append(formatValue(Item.attrTypeOf(type, quality, i), Item.attrValueOf(type, quality, i))).toString();
                if (star > 0) {
                    title = new StringBuffer().append(title).append("(+").append(Item.starBonus(Item.attrTypeOf(type, quality, i), type, Item.levelOf(type, quality), star)).append(")").toString();
                }
                title = new StringBuffer().append(title).append("`d").toString();
            }
            // Catalog items always show an empty gem line.
            body = new StringBuffer().append(title).append("\nCrit:không").toString();
        }
        UiDrawer.setInfoText(null, body, startX, startY, width, height, 0, false);
    }

    /**
     * Builds the material dialog for a row of recipe list 0. Each line shows a material name and
     * owned/needed. A shortfall switches the dialog to the auto-buy group 4; otherwise it opens
     * the craft group 8.
     */
    private void showMaterialRequirement(final int index) {
        final int type = Item.recipes[0][index] / 1000;
        final int quality = Item.recipes[0][index] % 1000;
        final short needCount = Item.materialCountOf(type, quality);
        String header;
        // craftableCounts is -1 when refreshCraftableCounts found any material short, so the
        // header reports the shortage.
        if (Item.craftableCounts[0][index] < 1) {
            header = "`sHVật liệu không đủ`d";
        }
        else {
            header = "`sHCần tiêu thụ vật liệu`d";
        }
        // Each pass overwrites the purchase target, so when several materials are short, only the
        // last one is offered for auto-buy.
        for (int i = 0; i < needCount; ++i) {
            final int materialId = Item.materialIdOf(type, quality, i);
            final short materialAmount = Item.materialAmountOf(type, quality, i);
            final int owned = GameCanvas.player.countItem(materialId / 1000, materialId % 1000);
            header = new StringBuffer().append(header).append("\nCần：:").append(Item.fullNameOf(materialId)).toString();
            header = new StringBuffer().append(header).append("\t`c15b62c").append(owned).append("/").append(materialAmount).append("`d").toString();
            // A material that is short is kept as the purchase target.
            if (owned < materialAmount) {
                this.targetItemId = materialId;
                this.costCount = materialAmount - owned;
                this.costAmount = Player.priceOf(this.targetItemId) * this.costCount;
            }
        }
        // Only the shortage path sets pendingAction to 8, so after a successful buy refreshDialog
        // calls craftRecipe.
        if (Item.craftableCounts[0][index] < 1) {
            header = new StringBuffer().append(header).append("\n`sH Tự động mua`d\n`sH Tiếp tục thiết lập ?").toString();
            this.pendingAction = 8;
            UiDrawer.showDialog(header, EnhanceScreen.setCancel, 156, 4, false);
        }
        else {
            // Both dialogs use setCancel; group 8 crafts on option 0.
            UiDrawer.showDialog(header, EnhanceScreen.setCancel, 156, 8, false);
        }
    }

    /**
     * Crafts recipe recipeIndex of list 0. Every material is checked first, so nothing is consumed
     * on a partial shortfall, and a free bag slot is required before any removal.
     */
    private void craftRecipe(final int recipeIndex) {
        boolean sufficient = true;
        final short packed = Item.recipes[0][recipeIndex];
        final int type = packed / 1000;
        final int quality = packed % 1000;
        final short needCount = Item.materialCountOf(type, quality);
        // The first pass only counts; nothing is removed unless every material is owned in full.
        for (int i = 0; i < needCount; ++i) {
            final int materialId = Item.materialIdOf(type, quality, i);
            final short materialAmount = Item.materialAmountOf(type, quality, i);
            final int owned = this.player.countItem(materialId / 1000, materialId % 1000);
            if (owned < materialAmount) {
                sufficient = false;
            }
        }
        // On a shortfall, cancel closes the flow the same way the dialog's cancel button would.
        if (!sufficient) {
            GameCanvas.showToast("Vật liệu không đủ", 1, 0);
            this.cancel();
            return;
        }
        // A free slot is required before any material is removed, so a full bag loses nothing.
        if (this.player.freeSlots() > 0) {
            for (int j = 0; j < needCount; ++j) {
                final int materialId = Item.materialIdOf(type, quality, j);
                final short materialAmount = Item.materialAmountOf(type, quality, j);
                this.player.removeItems(materialId / 1000, materialId % 1000, materialAmount);
            }
            // Counts are refreshed after removal so the list shows the reduced number of sets.
            refreshCraftableCounts();
            this.targetItemId = packed;
            this.costCount = 1;
            int grade = 0;
            // Quality 9..16 is crafted at grade 5, the same rule the tooltip uses for its star.
            if (this.targetItemId % 1000 >= 9 && this.targetItemId % 1000 <= 16) {
                grade = 5;
            }
            this.player.addCraftedItem(this.targetItemId / 1000, this.targetItemId % 1000, 1, grade, -1);
            // Group 17 offers to equip the new item; option 0 there swaps bag index itemCount - 3
            // into equipment slot 0.
            UiDrawer.showDialog("`sHThiết lập vũ khí thành công\n`sH Bây giờ trang bị ?", EnhanceScreen.okCancel, 156, 17, false);
            return;
        }
        // GameCanvas.texts[11] is the message shown when the bag has no free slot.
        GameCanvas.showToast(GameCanvas.texts[11], 1, 0);
        this.cancel();
    }

    /**
     * Recomputes, for every recipe in every list whose state is not -1, how many full sets of
     * materials the bag holds, or -1 when any material is short.
     */
    private static void refreshCraftableCounts() {
        for (int i = 0; i < Item.recipes.length; ++i) {
            for (int j = 0; j < Item.recipes[i].length; ++j) {
                // Recipes with state -1 keep their previous count.
                if (Player.recipeStates[i][j] != -1) {
                    final int type = Item.recipes[i][j] / 1000;
                    final int quality = Item.recipes[i][j] % 1000;
                    final short needCount = Item.materialCountOf(type, quality);
                    boolean sufficient = true;
                    // Counting starts at 99 and keeps the smallest owned / needed. For example 7
                    // of A needing 2 gives 3, and 5 of B needing 1 gives 5, so the count is 3.
                    int maxSets = 99;
                    for (int k = 0; k < needCount; ++k) {
                        final int itemId = Item.materialIdOf(type, quality, k);
                        final short needAmount = Item.materialAmountOf(type, quality, k);
                        final int owned = GameCanvas.player.countItem(itemId / 1000, itemId % 1000);
                        // Integer division: owning 5 of a material that needs 2 gives 2 sets.
                        final int possible = owned / needAmount;
                        if (possible < 1) {
                            sufficient = false;
                        }
                        else if (possible < maxSets) {
                            maxSets = possible;
                        }
                    }
                    // The result is cast to a byte; with no materials the count stays at 99.
                    if (sufficient) {
                        Item.craftableCounts[i][j] = (byte)maxSets;
                    }
                    else {
                        Item.craftableCounts[i][j] = -1;
                    }
                }
            }
        }
    }

    /**
     * Opens the equipment choice dialog for a picked stone (state 27) or gem (state 28). Names of
     * the filled slots 0..2 become rows, and equipSlots maps each row back to its slot.
     */
    private void buildUpgradeMenu() {
        // Blocks bag input until closeDetail clears lockInput.
        this.lockInput = true;
        final Vector list = new Vector();
        // With slot 0 empty and slots 1 and 2 filled, the rows are 0 and 1 and equipSlots holds 1
        // and 2.
        this.equipSlots = new byte[3];
        int count = 0;
        if (this.player.getEquipment(0) != null) {
            list.addElement(this.player.getEquipment(0).getName());
            this.equipSlots[count++] = 0;
        }
        if (this.player.getEquipment(1) != null) {
            list.addElement(this.player.getEquipment(1).getName());
            this.equipSlots[count++] = 1;
        }
        if (this.player.getEquipment(2) != null) {
            list.addElement(this.player.getEquipment(2).getName());
            // count is not incremented after the last slot because nothing is added after it.
            this.equipSlots[count] = 2;
        }
        final String[] items = new String[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            items[i] = (String)list.elementAt(i);
        }
        list.removeAllElements();
        // The picked bag item becomes the item to consume, packed as type * 1000 + id.
        this.targetItemId = GameCanvas.player.getBagItem(this.pendingIndex).getType() * 1000 + GameCanvas.player.getBagItem(this.pendingIndex).getId();
        // Gem inlay needs GameCanvas.inlayUnlocked above 0; otherwise group 11 offers the unlock.
        if (EnhanceScreen.state == 28) {
            if (GameCanvas.inlayUnlocked > 0) {
                UiDrawer.showDialog("`sH Hãy chọn loại trang bị bạn muốn khảm `d", items, 156, 13, false);
            }
            else {
                UiDrawer.showDialog("`sH Chức năng của đá khảm chưa mở \n`sH mở chức năng của đá khảm? ", EnhanceScreen.okCancel, 156, 11, false);
            }
        }
        else if (EnhanceScreen.state == 27) {
            // The stone path goes to group 14, which computes the success chance for the chosen
            // slot.
            UiDrawer.showDialog("`sH Chọn lựa trang bị bạn muốn cường hóa `d", items, 156, 14, false);
        }
        // Keys are reset so the press that opened the dialog is not read again by it.
        GameCanvas.resetKeys();
    }

    /**
     * Receives the chosen option of a UiDrawer dialog by group and carries on the flow. Option 0
     * is the first button or row. Group 5 and group 14 fall through to showEnhanceConfirm at the
     * end.
     */
    public final void onDialogResult(final int group, final int option) {
        // Group 18 is handled entirely by GameCanvas.handleDialogChoice.
        if (group == 18) {
            GameCanvas.handleDialogChoice(option);
            return;
        }
        // Group 1 is the stone choice. Option i is stoneItemIds[i] with its success chance taken
        // from successChances.
        if (group == 1) {
            this.pendingAction = 1;
            switch (option) {
                // The first stone, when missing, offers group 9 (PaymentHelper.buySuperStone)
                // instead of group 4, so costAmount and costCount are not set here.
                case 0: {
                    final int stoneId = EnhanceScreen.stoneItemIds[option];
                    final int owned = GameCanvas.player.countItem(stoneId / 1000, stoneId % 1000);
                    this.targetItemId = stoneId;
                    this.successChance = this.successChances[option];
                    if (owned < 1) {
                        UiDrawer.showDialog("`sH V\u1eadt li\u1ec7u c\u1ee7a b\u1ea1n kh\u00f4ng \u0111\u1ee7 `d\n`sH T\u1ef1 \u0111\u1ed9ng mua?",
                                EnhanceScreen.okCancel, 156, 9, false);
                        return;
                    }
                    this.showEnhanceConfirm();
                    return;
                }
                // Stones 1..3 cost Player.priceOf each, and a missing stone offers group 4 to buy
                // one.
                case 1:
                case 2:
                case 3: {
                    final int stoneId = EnhanceScreen.stoneItemIds[option];
                    final int owned = GameCanvas.player.countItem(stoneId / 1000, stoneId % 1000);
                    this.costAmount = Player.priceOf(stoneId);
                    this.targetItemId = stoneId;
                    this.costCount = 1;
                    this.successChance = this.successChances[option];
                    if (owned < 1) {
                        UiDrawer.showDialog("`sH V\u1eadt li\u1ec7u c\u1ee7a b\u1ea1n kh\u00f4ng \u0111\u1ee7 `d\n`sH T\u1ef1 \u0111\u1ed9ng mua?",
                                EnhanceScreen.okCancel, 156, 4, false);
                        return;
                    }
                    this.showEnhanceConfirm();
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // The gem price and quantity are set before the owned check, so group 4 can buy it.
        if (group == 2) {
            this.pendingAction = 2;
            // Group 2 is the gem choice. Each row maps to a gem item id in gemItemIds.
            final int gemId = EnhanceScreen.gemItemIds[option];
            final int owned = GameCanvas.player.countItem(gemId / 1000, gemId % 1000);
            this.costAmount = Player.priceOf(gemId);
            this.targetItemId = gemId;
            this.costCount = 1;
            // A missing gem offers group 4. After a purchase, refreshDialog reopens the inlay
            // confirm, since pendingAction is 2.
            if (owned < 1) {
                UiDrawer.showDialog("`sH V\u1eadt li\u1ec7u c\u1ee7a b\u1ea1n kh\u00f4ng \u0111\u1ee7 `d\n`sH T\u1ef1 \u0111\u1ed9ng mua?",
                        EnhanceScreen.okCancel, 156, 4, false);
                return;
            }
            this.showInlayConfirm();
            return;
        }
        // Group 11 is the inlay unlock offer; any option other than 0 cancels.
        if (group == 11) {
            if (option == 0) {
                PaymentHelper.unlockInlay();
                return;
            }
            this.cancel();
            return;
        }
        // Group 7 follows a dropped recipe: counts are refreshed first so the dialog reflects the
        // current bag.
        if (group == 7) {
            if (option == 0) {
                refreshCraftableCounts();
                this.showMaterialRequirement(this.selectedRecipe);
                return;
            }
            this.closeAll();
            return;
        }
        // Group 17 equips the new item: bag index itemCount - 3 goes into slot 0, and the previous
        // slot 0 item (possibly null) is placed back at that index.
        if (group == 17) {
            if (option == 0) {
                final Item equipped = this.player.getEquipment(0);
                // itemCount - 3 is read before and after the equip, so both calls address the same
                // index.
                this.player.equipFromBag(this.player.itemCount - 3, 0);
                this.player.placeItem(equipped, this.player.itemCount - 3);
                GameCanvas.showToast("Trang bị thành công", 1, 0);
            }
            this.cancel();
            return;
        }
        // Group 8 crafts the selected recipe on option 0; other options cancel.
        if (group == 8) {
            if (option == 0) {
                this.pendingAction = 8;
                this.craftRecipe(this.selectedRecipe);
                return;
            }
            this.cancel();
            return;
        }
        // Group 5 accepts enhancing with a dropped stone and falls through to
        // showEnhanceConfirm at the end.
        if (group == 5) {
            if (option != 0) {
                this.closeAll();
                return;
            }
            this.pendingAction = 1;
        }
        else {
            // Group 6 follows a dropped gem; option 0 goes straight to the inlay confirm.
            if (group == 6) {
                if (option == 0) {
                    this.pendingAction = 2;
                    this.showInlayConfirm();
                    return;
                }
                this.closeAll();
                return;
            }
            // Groups 12 and 10 open payment flows whatever option was chosen.
            if (group == 12) {
                PaymentHelper.buyDiscountCard();
                return;
            }
            if (group == 10) {
                PaymentHelper.buyMoney();
                return;
            }
            // Group 9 opens the stone purchase on option 0 and otherwise closes the detail.
            if (group == 9) {
                if (option == 0) {
                    PaymentHelper.buySuperStone();
                    return;
                }
                this.closeDetail();
                return;
            }
            // Group 4 is auto-buy. Money is checked first, and it is spent only when addItems
            // succeeded, so a full bag costs nothing.
            if (group == 4) {
                if (option == 0) {
                    // costAmount must already hold the total; it is set by the stone, gem and
                    // material paths.
                    if (this.player.money < this.costAmount) {
                        this.showNotEnoughResource();
                        return;
                    }
                    // After a successful purchase, refreshDialog reopens the enhance, inlay or
                    // craft step for pendingAction.
                    if (this.player.addItems(this.targetItemId / 1000, this.targetItemId % 1000, this.costCount)) {
                        this.player.spendMoney(this.costAmount);
                        this.refreshDialog();
                        return;
                    }
                    // The bag-full message closes through group 16 for drops and 15 otherwise.
                    UiDrawer.showDialog("`sH Hành trang đầy !\n`sH Hãy để ít nhất một khoảng trống.", null, 156, this.fromBag ? 16 : 15, false);
                    return;
                }
                this.cancel();
                return;
            }
            // Group 3 is the final enhance or inlay confirmation; option 0 applies it and consumes
            // one stone or gem.
            if (group == 3) {
                if (option == 0) {
                    // Enhance rolls GameCanvas.randomInt(0, 100) against successChance; success
                    // raises the star, and failure lowers it.
                    if (this.pendingAction == 1) {
                        final Item equipment = GameCanvas.player.getSlotItem(this.targetSlot);
                        final int chance = this.successChance;
                        // successChance is 0..100 here, clamped where it was computed.
                        if (GameCanvas.randomInt(0, 100) <= chance) {
                            equipment.raiseStar();
                            this.confirmed = true;
                        }
                        else {
                            equipment.lowerStar();
                            this.confirmed = false;
                        }
                        // A stone picked from the bag (state 27) is removed at its bag index;
                        // otherwise one unit is removed by id.
                        if (EnhanceScreen.state == 27) {
                            GameCanvas.player.removeBagItem(this.pendingIndex);
                        }
                        else {
                            GameCanvas.player.removeItems(this.targetItemId / 1000, this.targetItemId % 1000, 1);
                        }
                        UiDrawer.showDialog(this.confirmed
                                ? "`sH Chúc mừng bạn !\n`sH Cường hóa thành công !"
                                : "`sH Quá tồi !\n`sH Cường hóa thất bại !", null,
                                156, this.fromBag ? 16 : 15, false);
                        return;
                    }
                    // Inlay needs no roll: Player.applyGem puts the gem on the item, and then one
                    // gem is consumed the same way as a stone.
                    if (this.pendingAction == 2) {
                        Player.applyGem(this.targetItemId, GameCanvas.player.getSlotItem(this.targetSlot));
                        // State 28 is the bag gem path, so the picked bag entry is removed.
                        if (EnhanceScreen.state == 28) {
                            GameCanvas.player.removeBagItem(this.pendingIndex);
                        }
                        else {
                            GameCanvas.player.removeItems(this.targetItemId / 1000, this.targetItemId % 1000, 1);
                        }
                        this.confirmed = true;
                        UiDrawer.showDialog("`sH Chúc mừng bạn! \n Khảm đồ thành công", null,
                                156, this.fromBag ? 16 : 15, false);
                    }
                    return;
                }
                // Any option other than 0 shows a message and consumes nothing.
                UiDrawer.showDialog("B\u1ea1n \u0111\u00e3 b\u1ecf l\u1ee1\uff0cc\u01a1 h\u1ed9i \u0111\u1ec3 c\u00f3 v\u0169 kh\u00ed m\u1ea1nh \uff0cth\u1eadt \u0111\u00e1ng ti\u1ebfc!",
                        null, 156, this.fromBag ? 16 : 15, false);
                return;
            }
            // Group 15 closes back to the bag detail, and group 16 closes the whole drop or
            // enhance overlay.
            if (group == 15) {
                this.closeDetail();
                return;
            }
            if (group == 16) {
                this.closeAll();
                return;
            }
            // Group 13 maps the chosen row through equipSlots and shows the inlay confirm.
            if (group == 13) {
                this.pendingAction = 2;
                this.targetSlot = this.equipSlots[option];
                this.showInlayConfirm();
                return;
            }
            if (group != 14) {
                return;
            }
            // Group 14 maps the chosen row through equipSlots and computes the success chance for
            // that item's star.
            this.pendingAction = 1;
            this.targetSlot = this.equipSlots[option];
            final int currentStar = GameCanvas.player.getSlotItem(this.targetSlot).getStar();
            // Chance is base * 10 minus star * 10; base 8 at star 3 gives 80 - 30 = 50%.
            this.successChance = Item.baseSuccessRate(this.targetItemId) * 10 - currentStar * 10;
            // A base of 100 marks a stone that always succeeds; without this, 100 * 10 would give
            // 1000.
            if (Item.baseSuccessRate(this.targetItemId) == 100) {
                this.successChance = 100;
            }
            if (this.successChance < 0) {
                this.successChance = 0;
            }
            // Items above star 9 stop here with a toast and no confirm.
            if (currentStar > 9) {
                GameCanvas.showToast("Trang bị đã ở mức cao nhất", 1, 0);
                this.closeDetail();
                return;
            }
        }
        // Reached by groups 5 and 14; it shows the confirmation that group 3 answers.
        this.showEnhanceConfirm();
    }

    /**
     * Reopens the step named by pendingAction, for example after an auto-buy. The pending flag is
     * cleared first so paint does not call this again.
     */
    private void refreshDialog() {
        // Cleared first; the enhance and inlay paths do not set it again.
        this.confirmPending = false;
        if (this.pendingAction == 1) {
            this.showEnhanceConfirm();
        }
        else if (this.pendingAction == 2) {
            this.showInlayConfirm();
        }
        else if (this.pendingAction == 8) {
            this.craftRecipe(this.selectedRecipe);
        }
        else if (this.pendingAction == 17) {
            UiDrawer.showDialog("`sH Mua thành công \n`sH Bây giờ trang bị ?", EnhanceScreen.okCancel, 156, 17, false);
        }
    }

    /**
     * Builds the inlay confirmation for the item at targetSlot: its current attribute values with
     * star bonus, the gem about to be set (targetItemId), and the consumption line. The result is
     * group 3.
     */
    private void showInlayConfirm() {
        final Item equipment = GameCanvas.player.getSlotItem(this.targetSlot);
        String body;
        if (equipment.getStar() > 0) {
            body = new StringBuffer().append("`sH").append(Item.starPrefix(equipment.getStar())).append(equipment.getName()).append(" (+").append(equipment.getStar()).append(")").append("`d").toString();
        }
        else {
            body = new StringBuffer().append("`sH").append(equipment.getName()).append("`d").toString();
        }
        // The effects heading, gem description and consumption line appear only with showEffects.
        if (this.showEffects) {
            body = new StringBuffer().append(body).append("\n`sH<Hiệu quả của đá khảm>`d").toString();
        }
        String valueColor = "`c000000";
        final int attrCount = equipment.getAttrCount();
        for (int i = 0; i < attrCount; ++i) {
            // Each value shown is the base value plus the current star bonus.
            final int baseValue = equipment.getAttrValue(i);
            final int bonusValue = Item.starBonus(equipment.getAttrType(i), equipment.getType(), equipment.getGrade(), equipment.getStar());
            body = new StringBuffer().append(body).append("\n").append(valueColor).append(getAttributeName(equipment.getAttrType(i))).append(":").toString();
            body = new StringBuffer().append(body).append(formatValue(equipment.getAttrType(i), baseValue + bonusValue)).toString();
            body = new StringBuffer().append(body).append("`d").append(valueColor).toString();
        }
        body = new StringBuffer().append(body).append("\nCrit:").toString();
        // The gem line names the gem about to be set, not the item's current gem.
        final int gemId = this.targetItemId;
        if (gemId == -1) {
            body = new StringBuffer().append(body).append("không").toString();
        }
        else {
            body = new StringBuffer().append(body).append("`cff0000(").append(Item.fullNameOf(gemId)).append(")").toString();
            final int gemType = gemId / 1000;
            final int gemLevel = gemId % 1000;
            if (this.showEffects) {
                body = new StringBuffer().append(body).append(Item.descriptionOf(gemType, gemLevel)).append("`d").toString();
            }
        }
        // The consumption line names one unit of targetItemId.
        if (this.showEffects) {
            body = new StringBuffer().append(body).append("\nTiêu thụ：:`c9400f2").append(Item.fullNameOf(this.targetItemId)).append("x 1`d").toString();
        }
        // The dialog is 176 wide, wider than the 156 of the other dialogs, to fit the attribute
        // lines.
        body = new StringBuffer().append(body).append("\n`sHĐá khảm ?").toString();
        UiDrawer.showDialog(body, EnhanceScreen.okCancel, 176, 3, false);
    }

    /**
     * Builds the enhance confirmation for the item at targetSlot. Each attribute shows current and
     * next-star value, and the dialog adds the current gem, the consumption and the success
     * chance. The answer arrives as group 3.
     */
    private void showEnhanceConfirm() {
        final Item equipment = GameCanvas.player.getSlotItem(this.targetSlot);
        String body;
        if (equipment.getStar() > 0) {
            body = new StringBuffer().append("`sH").append(Item.starPrefix(equipment.getStar())).append(equipment.getName()).append(" (+").append(equipment.getStar()).append(")").append("`d").toString();
        }
        else {
            body = new StringBuffer().append("`sH").append(equipment.getName()).append("`d").toString();
        }
        if (this.showEffects) {
            body = new StringBuffer().append(body).append("\n`sH<Hiệu quả cường hóa>`d").toString();
        }
        String valueColor = "`c000000";
        final int attrCount = equipment.getAttrCount();
        // Base 20 with a bonus of 3 now and 5 at the next star prints 23 -> 25.
        for (int i = 0; i < attrCount; ++i) {
            final int baseValue = equipment.getAttrValue(i);
            final int currentBonus = Item.starBonus(equipment.getAttrType(i), equipment.getType(), equipment.getGrade(), equipment.getStar());
            final int nextBonus = Item.starBonus(equipment.getAttrType(i), equipment.getType(), equipment.getGrade(), equipment.getStar() + 1);
            String nextColor;
            // Attributes whose bonus changes at the next star show the new value in red; others
            // keep the default colour.
            if (currentBonus == nextBonus) {
                nextColor = valueColor;
            }
            else {
                nextColor = "`cff0000";
            }
            body = new StringBuffer().append(body).append("\n").append(valueColor).append(getAttributeName(equipment.getAttrType(i))).append(":").toString();
            body = new StringBuffer().append(body).append(formatValue(equipment.getAttrType(i), baseValue + currentBonus)).toString();
            body = new StringBuffer().append(body).append(" -> ").toString();
            body = new StringBuffer().append(body).append(nextColor).append("`sR").append(formatValue(equipment.getAttrType(i), baseValue + nextBonus)).toString();
            body = new StringBuffer().append(body).append("`d").append(valueColor).toString();
        }
        // Unlike the inlay dialog, the gem line here shows the gem already on the item.
        body = new StringBuffer().append(body).append("\nCrit:").toString();
        final int gemId = equipment.getGemId();
        if (gemId == -1) {
            body = new StringBuffer().append(body).append("không").toString();
        }
        else {
            body = new StringBuffer().append(body).append("`cff0000(").append(Item.fullNameOf(gemId)).append(")").toString();
            final int gemType = gemId / 1000;
            final int gemLevel = gemId % 1000;
            if (this.showEffects) {
                body = new StringBuffer().append(body).append(Item.descriptionOf(gemType, gemLevel)).append("`d").toString();
            }
        }
        if (this.showEffects) {
            body = new StringBuffer().append(body).append("\nTiêu thụ：:`c9400f2").append(Item.fullNameOf(this.targetItemId)).append("x1`d").toString();
        }
        // successChance was set by group 1, group 14 or receiveDrop before this runs.
        body = new StringBuffer().append(body).append("\nTỉ lệ thành công：:`cff0000").append(this.successChance).append("%`d").toString();
        body = new StringBuffer().append(body).append("\n`sHTiếp tục cường hóa ?").toString();
        UiDrawer.showDialog(body, EnhanceScreen.okCancel, 176, 3, false);
    }

    /**
     * Lets the skill, shop and recipe handlers take keys again after a message dialog, and
     * rebuilds the tooltip.
     */
    public final void resetSelection() {
        this.insufficient = false;
        this.inPickMode = false;
        UiDrawer.closeDialog();
        this.needsRedraw = true;
    }

    /**
     * Closes a dialog and returns to the bag detail. It clears every pending flag, puts the cursor
     * back on pendingIndex and refreshes player stats.
     */
    private void closeDetail() {
        this.insufficient = false;
        this.inPickMode = false;
        this.hasPending = false;
        this.pendingSlotFlag = false;
        this.lockInput = false;
        // The cursor returns to the picked cell; if pendingIndex is -1, it returns to the header.
        this.cursor = this.pendingIndex;
        this.hasGains = false;
        UiDrawer.closeDialog();
        this.needsRedraw = true;
        // refreshStats runs because an enhance, inlay or equip may have changed the item.
        this.player.refreshStats();
        // The picked stone or gem flows (27 and 28) also forget their bag index and return to
        // state 0.
        if (EnhanceScreen.state == 27 || EnhanceScreen.state == 28) {
            this.pendingSlotFlag = false;
            this.pendingIndex = -1;
            EnhanceScreen.state = 0;
        }
    }

    /**
     * Closes the whole enhance overlay, as used for the drop-box flow, and refreshes stats.
     */
    private void closeAll() {
        this.fromBag = false;
        GameCanvas.overlayActive = false;
        GameCanvas.enhanceDialogOpen = false;
        UiDrawer.closeDialog();
        this.needsRedraw = true;
        this.player.refreshStats();
    }

    /**
     * Cancels the current dialog by the route it was opened from: closeAll for drops, closeDetail
     * otherwise.
     */
    public final void cancel() {
        this.confirmPending = false;
        GameCanvas.dialogBusy = false;
        // fromBag is set by receiveDrop, so drops leave the overlay entirely.
        if (this.fromBag) {
            this.closeAll();
        }
        else {
            this.closeDetail();
        }
    }

    /**
     * Shows the not-enough-money message and sets insufficient; its result group 10 opens the
     * money purchase.
     */
    private void showNotEnoughResource() {
        this.insufficient = true;
        GameCanvas.resetKeys();
        // No buttons are passed; the message uses group 10.
        UiDrawer.showDialog("`sH Ngân lượng của bạn không đủ!\n`sH Kém một chút", null, 156, 10, false);
    }

    /**
     * Handles an item taken from a drop box. With recordOnly set, it only records a pending equip
     * and leaves the box untouched.
     */
    public final void receiveDrop(final DropBox box, final int dropIndex, final boolean recordOnly) {
        // A full bag stops the drop before anything changes and closes the overlay.
        final int free = GameCanvas.player.freeSlots();
        if (free < 1) {
            GameCanvas.showToast("Trang bị đã ở mức cao nhất", 1, 0);
            this.closeAll();
            return;
        }
        // With recordOnly, the drop is kept only as the target for pendingAction 17, and the box
        // and drop table stay unchanged.
        if (recordOnly) {
            this.fromBag = true;
            this.pendingAction = 17;
            this.targetItemId = Item.dropItems[dropIndex];
            this.costCount = 1;
            return;
        }
        // The drop is read before its entry is cleared, so the id stays usable below.
        final short dropId = Item.dropItems[dropIndex];
        // The box is marked opened and emptied, and the drop entry is set to -1, so the same drop
        // cannot be taken twice.
        box.opened = true;
        box.contents[0] = -1;
        Item.dropItems[dropIndex] = -1;
        this.targetItemId = dropId;
        this.selectedItem = 0;
        this.fromBag = true;
        final int type = dropId / 1000;
        final int quality = dropId % 1000;
        String details = new StringBuffer().append("`sH Nhận được").append(Item.nameOf(type, quality)).append("`d").toString();
        // Type 4 drops offer enhance or inlay on equipment slot 0. Other non-zero types offer the
        // recipe flow.
        if (type != 0) {
            if (type == 4) {
                this.targetSlot = this.selectedItem;
                // With slot 0 empty, the stone or gem is only announced and goes to the bag.
                if (GameCanvas.player.getSlotItem(this.selectedItem) == null) {
                    UiDrawer.showDialog(details, null, 156, 16, false);
                    this.player.addItems(type, quality, 1);
                    return;
                }
                // Quality above 6 takes the enhance path; quality 6 or less takes the inlay path
                // through group 6.
                if (quality > 6) {
                    final int star = GameCanvas.player.getSlotItem(this.selectedItem).getStar();
                    // Same chance rule as group 14, for the item in slot 0.
                    this.successChance = Item.baseSuccessRate(this.targetItemId) * 10 - star * 10;
                    if (Item.baseSuccessRate(this.targetItemId) == 100) {
                        this.successChance = 100;
                    }
                    if (this.successChance < 0) {
                        this.successChance = 0;
                    }
                    // At a star above 9 only the announcement is shown; the stone still goes to
                    // the bag.
                    if (star > 9) {
                        UiDrawer.showDialog(details, null, 156, this.fromBag ? 16 : 15, false);
                    }
                    else {
                        details = new StringBuffer().append(details).append("\n\n`sHCường hóa vũ khí hiện tại?").toString();
                        UiDrawer.showDialog(details, EnhanceScreen.okCancel, 156, 5, false);
                    }
                    // The stone is added after the dialog opens. If group 5 and group 3 follow,
                    // the state is not 27, so one unit is removed by id.
                    this.player.addItems(type, quality, 1);
                    return;
                }
                // The gem path also adds the gem first; group 6 leads to the inlay confirm.
                details = new StringBuffer().append(details).append("\n\n`sHKhảm đá vũ khí hiện tại").toString();
                UiDrawer.showDialog(details, EnhanceScreen.okCancel, 156, 6, false);
                this.player.addItems(type, quality, 1);
                return;
            }
            // Other types offer the recipe: group 7 on option 0 shows its material needs.
            details = new StringBuffer().append(details).append("\n\n`sHThiết lập vật phẩm?").toString();
            UiDrawer.showDialog(details, EnhanceScreen.okCancel, 156, 7, false);
            // Player.recipeIndexOf maps the drop id to the recipe row used by group 7.
            this.selectedRecipe = Player.recipeIndexOf(dropId);
        }
    }

    /**
     * Draws one skill tree as a 4x3 grid on a 32 px pitch with the frame, icon and level badge of
     * each skill, then the fixed arrows and connectors of that tree and the highlight. The x and y
     * arguments are not used.
     */
    private void drawSkillTree(final Graphics g, final int x, final int y, final int tree) {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 3; ++j) {
                // Cells are row-major: row i, column j is cell i * 3 + j, the same numbering as
                // cursor and slotLinks.
                final int skillId = EnhanceScreen.treeSkillIds[tree][i * 3 + j];
                if (skillId != -1) {
                    this.uiDrawer.drawSkillFrame(g, 77 + j * 32, 106 + i * 32, true);
                    // The icon is only drawn when the player has a Skill object for that id; the
                    // frame and level badge are drawn either way.
                    if (GameCanvas.player.skills[skillId] != null) {
                        final int iconId = GameCanvas.player.skills[skillId].iconId;
                        this.canvas.drawItemIcon(g, iconId, 79 + j * 32, 108 + i * 32, 5);
                    }
                    // A small second frame at the lower right of each cell holds the level number.
                    this.uiDrawer.drawSkillFrame(g, 89 + j * 32, 117 + i * 32, false);
                    UiDrawer.drawNumber(g, GameCanvas.player.skillLevels[skillId], 92 + j * 32, 119 + i * 32, 0, 0);
                }
            }
        }
        // Arrows and connectors are hard-coded per tree and are not derived from slotLinks.
        if (tree == 0) {
            this.uiDrawer.drawArrow(g, 114, 139, true, true, false);
            this.uiDrawer.drawArrow(g, 114, 171, true, true, false);
            this.uiDrawer.drawArrow(g, 146, 171, true, true, false);
            this.uiDrawer.drawArrow(g, 146, 203, true, true, false);
            this.uiDrawer.drawArrow(g, 114, 203, true, true, false);
            this.uiDrawer.drawArrow(g, 105, 143, false, true, false);
            this.uiDrawer.drawArrow(g, 105, 175, false, true, false);
            ClipUtil.resetClip(g);
            drawConnector(g, 116, 126, 5, 5, true);
            drawConnector(g, 116, 158, 5, 5, true);
            drawConnector(g, 148, 126, 5, 37, true);
            drawConnector(g, 148, 190, 5, 5, true);
            drawConnector(g, 116, 190, 5, 5, true);
            drawConnector(g, 104, 145, 6, 5, false);
            drawConnector(g, 104, 177, 6, 5, false);
        }
        else {
            this.uiDrawer.drawArrow(g, 114, 139, true, true, false);
            this.uiDrawer.drawArrow(g, 114, 203, true, true, false);
            this.uiDrawer.drawArrow(g, 146, 203, true, true, false);
            this.uiDrawer.drawArrow(g, 105, 143, false, true, false);
            this.uiDrawer.drawArrow(g, 105, 207, false, true, false);
            ClipUtil.resetClip(g);
            drawConnector(g, 116, 126, 5, 5, true);
            drawConnector(g, 116, 158, 5, 37, true);
            drawConnector(g, 148, 190, 5, 5, true);
            drawConnector(g, 104, 145, 5, 5, false);
            drawConnector(g, 104, 209, 5, 5, false);
        }
        // Cell highlight: cursor 7 is column 1, row 2, so it is drawn at (76 + 32, 105 + 64) =
        // (108, 169).
        if (this.cursor > -1 && this.cursor < 12) {
            this.drawHighlight(g, 76 + (this.cursor % 3 << 5), 105 + (this.cursor / 3 << 5), 24, 24);
        }
        else if (this.cursor == -1 && this.inSubMenu) {
            // On the header, the highlight sits over the label of the current tree: x 53 for tree
            // 0 and 125 for tree 1.
            int headerX;
            if (this.page == 1) {
                headerX = 125;
            }
            else {
                headerX = 53;
            }
            this.drawHighlight(g, headerX, 95, 65, 18);
        }
    }

    /**
     * Draws a 4-pixel-wide striped connector, vertical when vertical is true and horizontal when
     * false.
     */
    private static void drawConnector(final Graphics g, final int x, final int y, final int width, final int height, final boolean vertical) {
        if (vertical) {
            g.setColor(65536);
            g.fillRect(x, y, 1, height);
            g.fillRect(x + width - 1, y, 1, height);
            g.setColor(12698027);
            g.fillRect(x + 1, y, 1, height);
            g.setColor(6903892);
            g.fillRect(x + 2, y, 1, height);
            g.setColor(9011567);
            g.fillRect(x + 3, y, 1, height);
        }
        else {
            g.setColor(65536);
            g.fillRect(x, y, width, 1);
            g.fillRect(x, y + height - 1, width, 1);
            g.setColor(12698027);
            g.fillRect(x, y + 1, width, 1);
            g.setColor(6903892);
            g.fillRect(x, y + 2, width, 1);
            g.setColor(9011567);
            g.fillRect(x, y + 3, width, 1);
        }
    }

    /**
     * Draws the hotkey bar for the group containing slotCursor with a blinking red outline and
     * highlights the current slot in that group.
     */
    private void drawHotkeyPicker(final Graphics g, final int x, final int y) {
        // Blink cycle: ticks 0..5 draw the outline; 6..10 skip it; 11 resets to 0 and the
        // increment makes it 1.
        if (this.blinkTick > 5) {
            if (this.blinkTick > 10) {
                this.blinkTick = 0;
            }
        }
        else {
            ClipUtil.resetClip(g);
            g.setColor(16711680);
            g.drawRect(66, y - 21, 106, 21);
        }
        ++this.blinkTick;
        // Four slots per group, so slot 6 shows group 1.
        this.uiDrawer.drawHotkeyBar(g, 67, y, this.slotCursor / 4);
        // Slots are 24 px apart; slot 6 is column 2 of its group, at x 76 + 48 = 124.
        this.drawHighlight(g, 76 + this.slotCursor % 4 * 24, y - 21, 24, 24);
    }

    /**
     * Binds hotkey slot slotCursor. kind 1 stores a skill id taken from the tree cell, and kind 2
     * stores a bag index and marks the item with its slot.
     */
    private void bindHotkey(final int kind) {
        // Without kind 1, id stays the cursor, which is a bag index in the bag tab.
        int slot = this.slotCursor;
        int id = this.cursor;
        if (kind == 1) {
            id = EnhanceScreen.treeSkillIds[this.page][this.cursor];
        }
        // The slot is cleared before writing, so any previous binding on it is dropped first.
        GameCanvas.player.clearHotkey(slot);
        Player.hotkeys[slot][0] = kind;
        Player.hotkeys[slot][1] = id;
        // For items, unbindHotkey detaches the item from any other slot before it records its new
        // slot.
        if (kind == 2 && GameCanvas.player.getBagItem(id) != null) {
            Player.unbindHotkey(GameCanvas.player.getBagItem(id));
            GameCanvas.player.getBagItem(id).hotkeySlot = (byte)slot;
        }
        GameCanvas.showToast("Thiết lập thành công!", 1, 0);
    }

    /**
     * Visible rows per list: 4 for tab 7, 3 for the bag tab's list mode and 7 elsewhere, including
     * the recipe list.
     */
    private int visibleRowCount() {
        if (this.menuIndex == 7) {
            return 4;
        }
        if (this.menuIndex == 1) {
            return 3;
        }
        return 7;
    }

    /**
     * Scrolls down only when index is below the last visible row, putting it on that row.
     */
    private void scrollToIndex(final int index) {
        if (index - this.scrollOffset > this.visibleRowCount() - 1) {
            this.scrollOffset = index - (this.visibleRowCount() - 1);
        }
    }

    /**
     * Scrolls up only when index is above the first visible row. Negative indices, the header,
     * leave the offset alone.
     */
    private void clampScroll(final int index) {
        if (index < 0 || index >= this.scrollOffset) {
            return;
        }
        this.scrollOffset = index;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    /**
     * Draws one recipe row background with notched top corners. The row height is fixed by the
     * constants 22 and 25, not by the height argument.
     */
    private static void drawRoundedPanel(final Graphics g, final int x, final int y, final int width, final int height, final int color) {
        final int startX = x + 3;
        final int startY = y + 2;
        g.setColor(1654360);
        g.drawRect(startX, y, width - 6 - 1, 2);
        g.drawRect(x, startY, width - 1, 22);
        g.setColor(6664396);
        g.drawRect(x + 1, startY + 1, width - 3, 20);
        g.setColor(color);
        g.fillRect(x + 2, startY + 1, width - 4, 21);
        g.fillRect(startX, startY, width - 6, 1);
        g.setColor(12380656);
        g.fillRect(startX + 1, startY - 1, width - 8, 1);
        g.fillRect(startX, startY, 1, 1);
        g.fillRect(startX + width - 7, startY, 1, 1);
        g.fillRect(startX - 2, startY + 1, 2, 1);
        g.fillRect(startX - 2 + width - 4, startY + 1, 2, 1);
        g.fillRect(x + 1, y + 25 - 2, width - 2, 1);
    }

    /**
     * Draws the system menu, or in place of it the volume popup (state 8) or the purchase (13) and
     * exit (14) confirmations.
     */
    private void drawMenuList(final Graphics g) {
        ClipUtil.resetClip(g);
        final int rowHeight = TextRenderer.lineHeight;
        // Each row is the line height plus 3 px, plus 30 px padding. With a line height of 16, 5
        // rows give 19 * 5 - 3 + 30 = 122.
        final int panelHeight = (rowHeight + 3) * EnhanceScreen.menuTextIds.length - 3 + 30;
        final int panelY = 320 - panelHeight >> 1;
        // The volume popup is sized from eight character widths plus 20 px and centred
        // horizontally.
        if (EnhanceScreen.state == 8) {
            final int panelWidth = (GameCanvas.charWidth << 3) + 20;
            this.uiDrawer.drawPopup(g, 2, 240 - panelWidth >> 1, 119, panelWidth, 82, 4553113);
            ClipUtil.resetClip(g);
            g.setColor(16777215);
            g.setFont(GameCanvas.font);
            g.drawString(GameCanvas.texts[6], 120, 146, 33);
            this.uiDrawer.drawVolumeBar(g, 120, 162, 1);
            return;
        }
        // States 13 and 14 use drawChoiceDialog with confirmed as the focus, matching the toggles
        // in updateMenu.
        if (EnhanceScreen.state == 13) {
            this.drawChoiceDialog(g, GameCanvas.texts[36], new int[] { 23, 22 }, (this.confirmed ? 0 : 1), -1);
            return;
        }
        if (EnhanceScreen.state == 14) {
            this.drawChoiceDialog(g, GameCanvas.texts[17], new int[] { 23, 22 }, (this.confirmed ? 0 : 1), -1);
            return;
        }
        // Only the plain list reaches this popup; the states above return first.
        this.uiDrawer.drawPopup(g, 2, 40, panelY, 160, panelHeight, 4553113);
        for (int i = 0; i < EnhanceScreen.menuTextIds.length; ++i) {
            final int startY = panelY + (rowHeight + 3) * i + 15;
            ClipUtil.resetClip(g);
            int textStyle;
            if (this.menuIndex == i) {
                textStyle = 5;
                g.setColor(253312600);
                g.fillRect(45, startY - 2, 150, rowHeight + 4);
                g.setColor(0);
                g.drawRect(45, startY - 2, 150 - 1, rowHeight + 3);
                g.setColor(16777215);
                g.drawRect(46, startY - 1, 147, rowHeight + 1);
            }
            else {
                textStyle = 2;
            }
            // Row 0 is always drawn in style 1, overriding the selected style even when it has
            // focus.
            if (i == 0) {
                textStyle = 1;
            }
            // The x position centres the label from the length of its raw text data, scaled by
            // 10/26.
            final int textX = 240 - UiDrawer.textData[EnhanceScreen.menuTextIds[i]].length * 10 / 26 >> 1;
            this.uiDrawer.drawTextSelected(g, GameCanvas.getText(EnhanceScreen.menuTextIds[i]), textStyle, textX, startY, 160, rowHeight, 20, true);
        }
    }

    /**
     * Reads the layout row for GameCanvas.mapIndex: size, start cell and marker pairs. It then
     * sizes the content and centres it in the 136x117 window, allowing panning only on axes where
     * it does not fit.
     */
    public final void openLayout() {
        final int index = GameCanvas.mapIndex;
        final byte columns = EnhanceScreen.layouts[index][0];
        final byte rows = EnhanceScreen.layouts[index][1];
        this.startCell = EnhanceScreen.layouts[index][2];
        // The marker pairs start at byte 4, after columns, rows, start cell and count.
        byte p = 4;
        final byte count = EnhanceScreen.layouts[index][3];
        this.markerTypes = new byte[count];
        this.markerCells = new byte[count];
        for (int i = 0; i < count; ++i) {
            this.markerCells[i] = EnhanceScreen.layouts[index][p++];
            this.markerTypes[i] = EnhanceScreen.layouts[index][p++];
        }
        // Layout 0 has one marker, so p ends at 6 and its ten cell masks are bytes 6..15.
        this.layoutOffset = p;
        this.windowW = 136;
        this.windowH = 117;
        // Layout 0 gives gridW = 5 * 26 - 2 + 20 = 148 and gridH = 2 * 26 - 2 + 20 = 70.
        this.gridW = columns * 26 - 2 + (this.panMargin << 1);
        this.gridH = rows * 26 - 2 + (this.panMargin << 1);
        // >> keeps the sign, so layout 0 gives panX = 10 + (-12 >> 1) = 4 and panY = 10 + (47 >>
        // 1) = 33.
        this.panX = this.panMargin + (this.windowW - this.gridW >> 1);
        this.panY = this.panMargin + (this.windowH - this.gridH >> 1);
        // Layout 0 pans only horizontally: 148 is above 136 but 70 fits in 117.
        if (this.windowW < this.gridW) {
            this.canPanX = true;
        }
        else {
            this.canPanX = false;
        }
        if (this.windowH < this.gridH) {
            this.canPanY = true;
            return;
        }
        this.canPanY = false;
    }

    /**
     * Draws the map popup: title, the layout cells with their open sides, markers, start and
     * player positions, edge arrows where panning is possible, and a legend.
     */
    private void drawLayoutPanel(final Graphics g) {
        this.uiDrawer.drawPopup(g, 2, 32, 58, 176, 204, 4553113);
        ClipUtil.clipTo(g, 32, 58, 176, 204);
        g.setColor(1654360);
        g.fillRect(52, 88, this.windowW, this.windowH);
        final int titleHeight = TextRenderer.lineHeight;
        if (GameCanvas.mapTitle != null) {
            TextRenderer.drawText(g, GameCanvas.mapTitle, 16777159, 0, 52, 63, 156, titleHeight, 0, 6);
        }
        // Drawing is clipped to the map window so panned cells outside it are cut off.
        ClipUtil.clipTo(g, 52, 88, this.windowW, this.windowH);
        final int layoutIdx = GameCanvas.mapIndex;
        final byte columns = EnhanceScreen.layouts[layoutIdx][0];
        final byte rows = EnhanceScreen.layouts[layoutIdx][1];
        // Content starts 20 px right and 30 px down of the pan offset. Each cell then adds 32 and
        // 58, so with panX 4, column 0 sits at x 56.
        final int startX = 20 + this.panX;
        final int startY = 30 + this.panY;
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                // Masks are row-major from layoutOffset, and -1 marks a cell that is not drawn.
                final byte cellMask = EnhanceScreen.layouts[layoutIdx][this.layoutOffset + row * columns + col];
                if (cellMask != -1) {
                    // Cells are 24 px with a 2 px gap, hence the 26 px pitch; fill is white and
                    // the line colour black.
                    final int cellX = startX + 32 + col * 26;
                    final int cellY = startY + 58 + row * 26;
                    final int fillColor = 16777215;
                    final int lineColor = 0;
                    g.setColor(lineColor);
                    g.fillRect(cellX, cellY, 24, 24);
                    g.setColor(fillColor);
                    g.fillRect(cellX + 2, cellY + 2, 20, 20);
                    // bits 0..3 open the top, bottom, left and right side of the cell
                    for (int dir = 0; dir < 4; ++dir) {
                        if ((1 << dir & cellMask) != 0x0) {
                            if (dir == 0) {
                                g.setColor(fillColor);
                                g.fillRect(cellX + 8, cellY, 8, 2);
                            }
                            else if (dir == 2) {
                                g.setColor(fillColor);
                                g.fillRect(cellX, cellY + 8, 2, 8);
                            }
                            else if (dir == 3) {
                                // Right and bottom openings also paint over the 2 px gap to the
                                // next cell, so adjacent open sides join into a passage.
                                g.setColor(lineColor);
                                g.fillRect(cellX + 24, cellY + 7, 2, 10);
                                g.setColor(fillColor);
                                g.fillRect(cellX + 22, cellY + 8, 4, 8);
                            }
                            else if (dir == 1) {
                                g.setColor(lineColor);
                                g.fillRect(cellX + 7, cellY + 24, 10, 2);
                                g.setColor(fillColor);
                                g.fillRect(cellX + 8, cellY + 22, 8, 4);
                            }
                        }
                    }
                }
            }
        }
        // Every extra marker is drawn with kind 2; markerTypes is not read here.
        if (this.markerCells != null) {
            for (int k = 0; k < this.markerCells.length; ++k) {
                // Marker cells are split by columns: cell 9 in a 5-column layout is column 4, row
                // 1, plus 8 px to centre the marker.
                final byte markerCell = this.markerCells[k];
                final int markerX = startX + 8 + 32 + 26 * (markerCell % columns);
                final int markerY = startY + 8 + 58 + 26 * (markerCell / columns);
                this.canvas.drawMarker(g, 2, markerX, markerY);
            }
        }
        // The start marker (kind 0) and the player marker (kind 1) use the same cell maths.
        final int startMarkerX = startX + 8 + 32 + 26 * (this.startCell % columns);
        final int startMarkerY = startY + 8 + 58 + 26 * (this.startCell / columns);
        this.canvas.drawMarker(g, 0, startMarkerX, startMarkerY);
        // GameCanvas.playerCell supplies the player's cell on this map.
        final int playerMarkerX = startX + 8 + 32 + 26 * (GameCanvas.playerCell % columns);
        final int playerMarkerY = startY + 8 + 58 + 26 * (GameCanvas.playerCell / columns);
        this.canvas.drawMarker(g, 1, playerMarkerX, playerMarkerY);
        // Each arrow appears only while panning in its direction is still possible, with the same
        // bounds as updateMapScroll.
        if (this.canPanY && this.panY < this.panMargin) {
            this.uiDrawer.drawArrow(g, 115, 77, true, false, true);
        }
        if (this.canPanY && this.panY > this.windowH - this.gridH + this.panMargin) {
            this.uiDrawer.drawArrow(g, 115, this.windowH + 88 + 11, true, true, true);
        }
        if (this.canPanX && this.panX < this.panMargin) {
            this.uiDrawer.drawArrow(g, 50, 88 + (this.windowH >> 1) - 5, false, true, true);
        }
        if (this.canPanX && this.panX > this.windowW - this.gridW + this.panMargin) {
            this.uiDrawer.drawArrow(g, this.windowW + 52 + 2, 88 + (this.windowH >> 1) - 5, false, false, true);
        }
        ClipUtil.resetClip(g);
        // The legend is drawn outside the map clip, pairing each marker kind with a label.
        this.canvas.drawMarker(g, 0, 38, 218);
        TextRenderer.drawText(g, "Thành chủ", 16777159, 16777215, 54, 210, 50, 20, 0, 3);
        this.canvas.drawMarker(g, 1, 120, 218);
        TextRenderer.drawText(g, "Triệu Vân", 16777159, 16777215, 134, 210, 50, 20, 0, 3);
        this.canvas.drawMarker(g, 2, 38, 242);
        TextRenderer.drawText(g, "BOSS", 16777159, 16777215, 54, 234, 50, 20, 0, 3);
    }

    /**
     * Draws a centred popup 118 px wide holding text 29 over the picker; height sets the popup
     * height, and frame is not used.
     */
    private void drawTitleBar(final Graphics g, final int frame, final int height) {
        final int panelTop = 320 - height >> 1;
        this.uiDrawer.drawPopup(g, 2, 61, panelTop, 118, height, 4553113);
        ClipUtil.resetClip(g);
        this.uiDrawer.drawTextSelected(g, GameCanvas.getText(29), 2, 66, panelTop + 8, 108, height - 16, 20, true);
    }

    /**
     * Draws visibleRowCount recipe rows from scrollOffset. The selected row is raised 3 px with a
     * highlighted style, and a lock icon marks rows whose recipeStates is not 0.
     */
    private void drawRecipeList(final Graphics g, final int panelX, final int panelY, final int panelWidth, final int panelHeight) {
        ClipUtil.resetClip(g);
        g.setFont(GameCanvas.font);
        // The row loop covers the visible window even past the list end; the bounds check below
        // skips text for rows that do not exist.
        for (int row = this.scrollOffset; row < this.scrollOffset + this.visibleRowCount(); ++row) {
            ClipUtil.clipTo(g, 54, 91, 123, 157);
            int rowTop;
            int textColor;
            // The cursor row sits 3 px higher than its slot and gets an extra line above it.
            if (row == this.cursor) {
                rowTop = 94 + (this.cursor - this.scrollOffset) * 20 - 3;
                g.setColor(1654360);
                g.fillRect(57, rowTop - 1, 117, 1);
                drawRoundedPanel(g, 54, rowTop, 123, 25, 1654360);
                g.setColor(15896064);
                textColor = 5;
            }
            else {
                rowTop = 94 + (row - this.scrollOffset) * 20;
                drawRoundedPanel(g, 54, rowTop, 123, 25, 1654360);
                g.setColor(16777159);
                textColor = 2;
            }
            if (row > -1 && this.page > -1 && row < Item.recipes[this.page].length) {
                final int itemType = Item.recipes[this.page][row] / 1000;
                final int itemLevel = Item.recipes[this.page][row] % 1000;
                // Only recipes with state 0 can be chosen in updateBagScreen, so every other row
                // shows the lock.
                if (Player.recipeStates[this.page][row] != 0) {
                    this.uiDrawer.drawLockIcon(g, 57, rowTop + 4);
                }
                ClipUtil.clipTo(g, 54, 91, 123, 157);
                if (Item.craftableCounts[this.page][row] > 0) {
                    new StringBuffer().append(Item.nameOf(itemType, itemLevel)).append("(x").append(Item.craftableCounts[this.page][row]).append(")").toString();
                }
                if (row == this.cursor) {
                    this.uiDrawer.drawTextSelected(g, GameCanvas.getText(Item.recipeTitleIds[row]), textColor, 70, rowTop + 3, 123, 25, 20, true);
                }
                else {
                    this.uiDrawer.drawTextNormal(g, GameCanvas.getText(Item.recipeTitleIds[row]), textColor, 70, rowTop + 3, 123, 25, 20, true);
                }
            }
        }
        if (this.cursor > -1) {
            final int rowTop = 94 + (this.cursor - this.scrollOffset) * 20;
            // The row pointer is hidden while hasGains is set, for example after a recipe is
            // chosen.
            if (!this.hasGains) {
                this.uiDrawer.drawPointer(g, 59, rowTop, true);
            }
        }
    }

    /**
     * Draws a centred two-or-more-button popup sized to the title: width is charWidth times the
     * title length plus 40, and height adds one row per option. options are text ids into
     * GameCanvas.texts.
     */
    private void drawChoiceDialog(final Graphics g, final String title, final int[] options, final int selected, final int textColor) {
        final int titleLength = title.length();
        final int lineHeight = TextRenderer.lineHeight;
        // With a charWidth of 12 and a 10-character title, the width is 160, so x = (240 - 160) >>
        // 1 = 40.
        final int dialogWidth = GameCanvas.charWidth * titleLength + 40;
        // One row for the title plus one per option, each lineHeight + 5 px.
        final int dialogHeight = -5 + (lineHeight + 5) * (options.length + 1) + 20;
        final int x = 240 - dialogWidth >> 1;
        final int y = 320 - dialogHeight >> 1;
        this.uiDrawer.drawPopup(g, 2, x, y, dialogWidth, dialogHeight, 4553113);
        g.setClip(0, 0, 240, 320);
        int titleColor;
        // -1 means no colour override, so the title is white.
        if (textColor == -1) {
            titleColor = 16777215;
        }
        else {
            titleColor = textColor;
        }
        TextRenderer.drawText(g, title, titleColor, 16777215, x + 5, y + 10, dialogWidth - 10, lineHeight, 0, 3);
        for (int i = 0; i < options.length; ++i) {
            final int rowY = y + 10 + (lineHeight + 5) * (i + 1);
            if (selected == i) {
                g.setColor(253312600);
                g.fillRect(x + 10, rowY - 2, dialogWidth - 20, lineHeight + 4);
                g.setColor(0);
                g.drawRect(x + 10, rowY - 2, dialogWidth - 21, lineHeight + 3);
                g.setColor(16777215);
                g.drawRect(x + 11, rowY - 1, dialogWidth - 23, lineHeight + 1);
            }
            // Option rows follow the title, and the selected one gets a filled bar with a black
            // and white outline.
            TextRenderer.drawText(g, GameCanvas.texts[options[i]], 16777215, 16777215, x + 5, rowY, dialogWidth - 10, lineHeight, 0, 3);
        }
    }

    /**
     * Opens the shop overlay on the buy side with the focus on its header; paint then draws it
     * through drawShop.
     */
    public final void openShop() {
        EnhanceScreen.active = true;
        EnhanceScreen.tradeMode = true;
        this.needsRedraw = true;
        this.inSubMenu = false;
        this.page = -1;
        this.menuIndex = 0;
        this.loadShopItems(GameCanvas.shopIndex);
    }

    /**
     * Loads the list for a shop index, clamped to the last list. In store mode 0, the discount
     * card is put in front of the list.
     */
    public final void loadShopItems(final int index) {
        int list = index;
        // An index past the end uses the last shop list rather than failing.
        if (list >= Item.shopLists.length) {
            list = Item.shopLists.length - 1;
        }
        EnhanceScreen.shopItems = null;
        // In mode 0 a new array is built with one extra slot so index 0 can hold the discount
        // card.
        if (GameCanvas.storeMode == 0) {
            EnhanceScreen.shopItems = new short[Item.shopLists[list].length + 1];
            TextRenderer.fill(EnhanceScreen.shopItems, 0, 1);
            EnhanceScreen.shopItems[0] = Item.discountCardId;
            System.arraycopy(Item.shopLists[list], 0, EnhanceScreen.shopItems, 1, Item.shopLists[list].length);
        }
        else {
            // Other modes use the list array directly, so shopItems and Item.shopLists refer to
            // the same array.
            EnhanceScreen.shopItems = Item.shopLists[list];
        }
        EnhanceScreen.listLength = (short)EnhanceScreen.shopItems.length;
    }

    /**
     * Draws the shop. In trade mode it also reads its own input, because update does not route
     * to this screen while active is set.
     */
    private void drawShop(final Graphics g) {
        UiDrawer.drawBox(g, 58, 152, 119, 81, 655364, 4553113);
        UiDrawer.drawBox(g, 178, 152, 7, 81, 655364, 4553113);
        int contentX;
        int contentY;
        int contentWidth;
        // In trade mode the header shows a buy/sell label with arrows that wobble while the header
        // has focus.
        if (EnhanceScreen.tradeMode) {
            UiDrawer.drawBox(g, 90, 136, 61, 15, 655364, 1654360);
            boolean highlight = false;
            int offset = 0;
            // The arrows only animate and highlight while the focus is on the header.
            if (!this.inSubMenu) {
                highlight = true;
                if (GameCanvas.frameCounter % 3 == 0) {
                    if (this.wobbleFrame > 1) {
                        this.wobbleFrame = 0;
                    }
                    else {
                        ++this.wobbleFrame;
                    }
                }
                offset = this.wobbleFrame;
            }
            this.uiDrawer.drawArrow(g, 102 - offset, 139, false, true, highlight);
            this.uiDrawer.drawArrow(g, offset + 136, 139, false, false, highlight);
            contentX = 43;
            contentY = 73;
            contentWidth = 154;
        }
        else {
            contentX = 58;
            contentY = 92;
            contentWidth = 127;
        }
        this.uiDrawer.drawInfoPanel(g, contentX, contentY, contentWidth, 0);
        ClipUtil.resetClip(g);
        UiDrawer.drawBox(g, 105, 246, 30, 9, 16777215, 1654360);
        // The sell side (menuIndex 1) shows the bag grid and its item tooltip; the buy side draws
        // the shop grid.
        if (this.menuIndex == 1) {
            if (EnhanceScreen.tradeMode) {
                this.uiDrawer.drawLabel(g, 18, 120, 138, 0, 17);
            }
            final int x = 61;
            final int y = 155;
            this.drawInventoryGrid(g, x, y);
            this.listScrollBar.draw(g, 180, 154, this.cursor / 6);
            UiDrawer.drawNumber(g, (this.cursor < 0) ? 0 : (this.cursor + 1), 117, 247, 0, 1);
            UiDrawer.drawNumber(g, Player.bagCapacity, 117, 247, 0, 2);
            this.drawSelectionCursor(g, x, y);
            if (this.inSubMenu && this.selectedItem != -1 && GameCanvas.player.getSlotItem(this.selectedItem) != null && this.needsRedraw) {
                this.needsRedraw = false;
                final Item item = GameCanvas.player.getSlotItem(this.selectedItem);
                showItemTooltip(item, contentX + 5, contentY + 5, contentWidth - 10, 46);
            }
        }
        else {
            if (EnhanceScreen.tradeMode) {
                this.uiDrawer.drawLabel(g, 17, 120, 138, 0, 17);
            }
            final int x = 61;
            final int y = 155;
            this.gridX = 60;
            this.gridY = 154;
            ClipUtil.clipTo(g, x, y, 132, 75);
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 6; ++j) {
                    this.uiDrawer.drawSlotBox(g, x + j * 19, y + i * 19, 18, 18);
                }
            }
            int drawX = 62;
            int drawY = 156;
            // Same scroll rule as drawInventoryGrid: the window starts (row - 3) * 6 cells in once
            // the cursor row passes 3.
            final int rowStart = this.cursor / 6;
            int startPage = 0;
            if (rowStart > 3) {
                startPage = (rowStart - 3) * 6;
            }
            int shopIndex = startPage;
            for (int i = 0; i < 24; ++i) {
                // Cells past the end of shopItems stay empty frames.
                if (shopIndex < EnhanceScreen.shopItems.length && shopIndex > -1) {
                    final short shopId = EnhanceScreen.shopItems[shopIndex];
                    final int cellX = drawX + i % 6 * 19;
                    final int cellY = drawY + i / 6 * 19;
                    this.canvas.drawItemIcon(g, Item.iconOf(shopId / 1000, shopId % 1000), cellX, cellY, shopId / 1000);
                }
                ++shopIndex;
            }
            this.listScrollBar.draw(g, 180, 154, this.cursor / 6);
            UiDrawer.drawNumber(g, (this.cursor < 0) ? 0 : (this.cursor + 1), 117, 247, 0, 1);
            UiDrawer.drawNumber(g, Player.bagCapacity, 117, 247, 0, 2);
            this.drawSelectionCursor(g, x, y);
            if (this.inSubMenu) {
                // The shop tooltip is built from catalog data with star 0, only for cursors inside
                // the list.
                if (this.cursor != -1 && this.cursor < EnhanceScreen.listLength) {
                    if (this.needsRedraw) {
                        this.needsRedraw = false;
                        this.showDetailTooltip(EnhanceScreen.shopItems[this.cursor] / 1000, EnhanceScreen.shopItems[this.cursor] % 1000, 0, contentX + 7, contentY + 7, contentWidth - 10, 46);
                    }
                }
            }
        }
        // Shows the side counter: page 1 or 2 out of 2.
        if (EnhanceScreen.tradeMode) {
            UiDrawer.drawNumber(g, (this.menuIndex == 1) ? 2 : 1, 62, 140, 0, 1);
            UiDrawer.drawNumber(g, 2, 62, 140, 0, 2);
        }
        this.uiDrawer.drawInfoText(g);
        // Outside the grid, a hint text is set once per change: the buy/sell hint in trade mode, a
        // shop slogan otherwise.
        if (!this.inSubMenu && !this.insufficient && this.needsRedraw) {
            this.needsRedraw = false;
            String info;
            if (EnhanceScreen.tradeMode) {
                info = "`cff0000 Trái，Phải`d Nhấn phím chọn chuyển đổi `cff0000 mua hoặc bán`d Tính năng";
            }
            else {
                info = "`cff0000 Cửa hàng tự do`d Vật phẩm tốt giá rẻ.";
            }
            UiDrawer.setInfoText(null, info, contentX + 5, contentY + 5, contentWidth - 10, 46, 0, false);
        }
        UiDrawer.drawBox(g, 107, 234, 67, 9, 655364, 4553113);
        UiDrawer.drawNumber(g, GameCanvas.player.money, 171, 235, 0, 1);
        this.uiDrawer.drawCoinIcon(g, 92, 233);
        if (!this.insufficient) {
            // On the buy side near the first cell, outside store mode 1, an image is loaded once
            // into canvas.maskImage.
            if (this.cursor < 1 && !this.insufficient && this.menuIndex != 1) {
                if (GameCanvas.storeMode != 1) {
                    if (this.canvas.maskImage == null) {
                        this.canvas.maskImage = GameCanvas.loadImage("/zhe.png");
                    }
                    ClipUtil.resetClip(g);
                }
            }
            this.drawOptionMenu(g);
            if (EnhanceScreen.state == 9) {
                this.drawQuantityDialog(g, 9, EnhanceScreen.sellCount, new int[] { 23, 22 }, (this.confirmed ? 0 : 1));
            }
            else if (EnhanceScreen.state == 10) {
                this.drawQuantityDialog(g, 10, EnhanceScreen.buyCount, new int[] { 23, 22 }, (this.confirmed ? 0 : 1));
            }
        }
        // update does not route keys here, so trade-mode input runs at the end of the draw.
        if (EnhanceScreen.tradeMode) {
            if (!this.inSubMenu) {
                // Down enters the grid at cell 0 and resizes the list bar for the bag rows.
                if (GameCanvas.isKeyPressed(33024)) {
                    this.inSubMenu = true;
                    this.needsRedraw = true;
                    this.cursor = 0;
                    this.page = -1;
                    setupScrollBar(this.listScrollBar, 1, 76, 1, Player.bagCapacity / 6);
                    return;
                }
                // Left and right both toggle menuIndex between 0 and 1.
                if (GameCanvas.isKeyPressed(4112)) {
                    this.menuIndex = 1 - this.menuIndex;
                    return;
                }
                if (GameCanvas.isKeyPressed(8256)) {
                    this.menuIndex = 1 - this.menuIndex;
                    return;
                }
                // Key 262144 closes the shop, clearing active and tradeMode together.
                if (GameCanvas.isKeyPressed(262144)) {
                    if (EnhanceScreen.active) {
                        GameCanvas.overlayActive = false;
                    }
                    UiDrawer.closeDialog();
                    this.menuIndex = 0;
                    this.slotCursor = 0;
                    EnhanceScreen.active = (EnhanceScreen.tradeMode = false);
                }
            }
            else if (this.menuIndex == 0) {
                // Inside the grid, the buy side uses the shop handler and the sell side uses the
                // bag handler.
                this.updateShop();
            }
            else {
                this.updateBagTab();
            }
        }
    }

    /**
     * Draws the buy (mode 10) or sell (mode 9) quantity popup: header, total cost (red when above
     * the player's money), quantity with arrows where it can still change, and the action rows.
     */
    private void drawQuantityDialog(final Graphics g, final int mode, final int quantity, final int[] actions, final int focused) {
        String header;
        if (mode == 9) {
            header = GameCanvas.texts[8];
        }
        else {
            header = GameCanvas.texts[7];
        }
        final int charLen = header.length() + 2;
        final int textH = TextRenderer.lineHeight;
        final int panelW = GameCanvas.charWidth * charLen + 40;
        // Rows are the header, cost, quantity and then the actions, each lineHeight + 3 px.
        final int panelH = -3 + (textH + 3) * (actions.length + 3) + 20;
        final int panelX = 240 - panelW >> 1;
        final int panelY = 320 - panelH >> 1;
        // unitPrice was set when the dialog opened: by updateShop for buying, and by state 9 for
        // selling.
        final int cost = EnhanceScreen.unitPrice * quantity;
        this.uiDrawer.drawPopup(g, 2, panelX, panelY, panelW, panelH, 4553113);
        g.setClip(0, 0, 240, 320);
        TextRenderer.drawText(g, header, 16777215, 16777215, panelX + 5, panelY + 10, panelW - 10, textH, 0, 3);
        final int costY = panelY + 10 + (textH + 3);
        ClipUtil.resetClip(g);
        // 16711680 is pure red in RGB, used when the total exceeds the player's money.
        TextRenderer.drawText(g, new StringBuffer().append("T\u1ed5ng s\u1ed1\uff1a").append(cost).toString(), (GameCanvas.player.money >= cost) ? 16777215 : 16711680, 16777215, panelX + 10, costY, panelW - 40, textH, 0, 6);
        final int stepperY = panelY + 10 + (textH + 3 << 1);
        TextRenderer.drawText(g, "S\u1ed1 l\u01b0\u1ee3ng\uff1a", 16777215, 16777215, panelX + 10, stepperY, panelW - 20, textH, 0, 6);
        TextRenderer.drawText(g, String.valueOf(quantity), 16777215, 16777215, panelX + 46, stepperY, panelW - 46 - 10, textH, 0, 3);
        boolean showRight = true;
        boolean showLeft = true;
        // Every sixth frame the arrows shift 1 px outward.
        final boolean nudge = GameCanvas.frameCounter % 6 == 0;
        // Buying allows 1..99, except that single-buy and special items show no arrows. Selling
        // allows 1 up to the stack count.
        if (mode == 10) {
            if (Item.isSingleBuy(EnhanceScreen.shopItems[this.pendingIndex] / 1000) || Item.isSpecialItem(EnhanceScreen.shopItems[this.pendingIndex] / 1000)) {
                showRight = false;
                showLeft = false;
            }
            else {
                if (quantity >= 99) {
                    showRight = false;
                }
                if (quantity < 2) {
                    showLeft = false;
                }
            }
        }
        else {
            // Selling cannot exceed the count of the stack at selectedSlot.
            if (quantity >= GameCanvas.player.getBagItem(this.selectedSlot).getCount()) {
                showRight = false;
            }
            if (quantity < 2) {
                showLeft = false;
            }
        }
        if (showLeft) {
            // The arrows sit 15 px either side of the quantity's centre.
            final int cx = panelX + ((nudge ? -1 : 0) + 46 + (panelW - 46 - 10 >> 1)) - 15;
            final int cy = stepperY + 3;
            this.uiDrawer.drawArrow(g, cx, cy, false, true, true);
        }
        if (showRight) {
            final int cx = panelX + ((nudge ? 1 : 0) + 46 + (panelW - 46 - 10 >> 1)) + 15;
            final int cy = stepperY + 3;
            this.uiDrawer.drawArrow(g, cx, cy, false, false, true);
        }
        ClipUtil.resetClip(g);
        for (int i = 0; i < actions.length; ++i) {
            final int rowY = panelY + 10 + (textH + 3) * (i + 3);
            if (focused == i) {
                g.setColor(253312600);
                g.fillRect(panelX + 10, rowY - 2, panelW - 20, textH + 4);
                g.setColor(0);
                g.drawRect(panelX + 10, rowY - 2, panelW - 21, textH + 3);
                g.setColor(16777215);
                g.drawRect(panelX + 11, rowY - 1, panelW - 23, textH + 1);
            }
            TextRenderer.drawText(g, GameCanvas.texts[actions[i]], 16777215, 16777215, panelX + 5, rowY, panelW - 10, textH, 0, 3);
        }
    }

    /**
     * Shop grid input, and in state 10 the buy quantity dialog. It does nothing while the message
     * dialog from insufficient is open.
     */
    private void updateShop() {
        // insufficient is set by the discount card and money dialogs and cleared by resetSelection
        // or closeDetail.
        if (this.insufficient) {
            return;
        }
        // State 10: left and right change buyCount within 1..99; single-buy and special items stay
        // at 1.
        if (EnhanceScreen.state == 10) {
            if (GameCanvas.isKeyPressed(4112)) {
                --EnhanceScreen.buyCount;
                if (EnhanceScreen.buyCount < 1) {
                    EnhanceScreen.buyCount = 1;
                }
            }
            else if (GameCanvas.isKeyPressed(8256)) {
                // For single-buy and special items the count is forced back to 1 rather than
                // increased.
                if (Item.isSingleBuy(EnhanceScreen.shopItems[this.pendingIndex] / 1000) || Item.isSpecialItem(EnhanceScreen.shopItems[this.pendingIndex] / 1000)) {
                    EnhanceScreen.buyCount = 1;
                }
                else {
                    ++EnhanceScreen.buyCount;
                    if (EnhanceScreen.buyCount > 99) {
                        EnhanceScreen.buyCount = 99;
                    }
                }
            }
            else if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(65568)) {
                if (this.confirmed) {
                    // The price is taken again from Player.priceOf for the current count, not from
                    // unitPrice.
                    final int totalPrice = Player.priceOf(EnhanceScreen.shopItems[this.pendingIndex]) * EnhanceScreen.buyCount;
                    if (totalPrice > GameCanvas.player.money) {
                        this.showNotEnoughResource();
                        return;
                    }
                    // addItems runs before spendMoney, so a failed add (GameCanvas.texts[11]
                    // toast) costs nothing.
                    if (GameCanvas.player.addItems(EnhanceScreen.shopItems[this.pendingIndex] / 1000, EnhanceScreen.shopItems[this.pendingIndex] % 1000, EnhanceScreen.buyCount)) {
                        // Free items skip spendMoney.
                        if (totalPrice > 0) {
                            GameCanvas.player.spendMoney(totalPrice);
                        }
                        GameCanvas.showToast("Giao dịch thành công", 1, 0);
                    }
                    else {
                        GameCanvas.showToast(GameCanvas.texts[11], 1, 0);
                    }
                    // Bought or not, the dialog resets to count 1 and state 0.
                    EnhanceScreen.buyCount = 1;
                    this.pendingIndex = -1;
                    EnhanceScreen.state = 0;
                    UiDrawer.closeDialog();
                    this.needsRedraw = true;
                }
                else {
                    EnhanceScreen.state = 0;
                    this.pendingIndex = -1;
                    EnhanceScreen.buyCount = 1;
                }
            }
            else if (GameCanvas.isKeyPressed(262144)) {
                EnhanceScreen.state = 0;
                this.pendingIndex = -1;
                EnhanceScreen.buyCount = 1;
            }
            else if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(33024)) {
                // Up and down switch between the two buttons.
                this.confirmed = !this.confirmed;
            }
        }
        else {
            // Grid navigation wraps within a row: left on column 0 jumps to column 5 of the same
            // row.
            if (GameCanvas.isKeyPressed(4112)) {
                // A wrap snaps the highlight, while a single step animates it.
                if (this.cursor % 6 == 0) {
                    this.cursor += 5;
                    this.snapHighlight = true;
                }
                else {
                    --this.cursor;
                    this.snapHighlight = false;
                }
                UiDrawer.closeDialog();
                this.needsRedraw = true;
                return;
            }
            if (GameCanvas.isKeyPressed(8256)) {
                if (this.cursor % 6 == 5) {
                    this.cursor -= 5;
                    this.snapHighlight = true;
                }
                else {
                    ++this.cursor;
                    this.snapHighlight = false;
                }
                UiDrawer.closeDialog();
                this.needsRedraw = true;
                return;
            }
            if (GameCanvas.isKeyPressed(33024)) {
                // Rows come from bagCapacity, not listLength. Down on the last row wraps to the
                // top: with 36 slots, cursor 33 becomes 33 - 30 = 3.
                if (this.cursor / 6 == Player.bagCapacity / 6 - 1) {
                    this.cursor -= Player.bagCapacity - 6;
                    this.snapHighlight = true;
                }
                else {
                    this.cursor += 6;
                    this.snapHighlight = false;
                }
                UiDrawer.closeDialog();
                this.needsRedraw = true;
                return;
            }
            if (GameCanvas.isKeyPressed(16388)) {
                // Up from the top row leaves the grid back to the header.
                if (this.cursor / 6 == 0) {
                    this.cursor = -1;
                    this.inSubMenu = false;
                    this.snapHighlight = true;
                }
                else {
                    this.cursor -= 6;
                    this.snapHighlight = false;
                }
                UiDrawer.closeDialog();
                this.needsRedraw = true;
                return;
            }
            if (!GameCanvas.isKeyPressed(131072) && !GameCanvas.isKeyPressed(65568)) {
                if (GameCanvas.isKeyPressed(262144)) {
                    this.inSubMenu = false;
                    this.cursor = -1;
                    UiDrawer.closeDialog();
                    this.needsRedraw = true;
                }
            }
            else if (this.cursor < EnhanceScreen.listLength && this.cursor > -1) {
                // The discount card opens group 12 instead of the quantity dialog and blocks input
                // until it is cleared.
                if (EnhanceScreen.shopItems[this.cursor] == Item.discountCardId) {
                    this.pendingIndex = this.cursor;
                    this.insufficient = true;
                    GameCanvas.resetKeys();
                    UiDrawer.showDialog("`sH3 Thẻ giảm giá\n`sH Rất nhiều lợi ích!", null, 156, 12, false);
                    return;
                }
                // Opens the buy dialog at count 1 with the first button focused and fixes
                // unitPrice for its cost line.
                EnhanceScreen.state = 10;
                this.pendingIndex = this.cursor;
                EnhanceScreen.buyCount = 1;
                // unitPrice is static, so the sell dialog overwrites it when it opens.
                EnhanceScreen.unitPrice = Player.priceOf(EnhanceScreen.shopItems[this.pendingIndex]);
                this.confirmed = true;
            }
        }
    }

    /**
     * Draws the selection 1 px up and left of the cell; fixed while snapHighlight is set, animated
     * otherwise.
     */
    private void drawHighlight(final Graphics g, int x, int y, final int width, final int height) {
        --x;
        --y;
        if (this.snapHighlight) {
            this.uiDrawer.drawSelectionFixed(g, x, y, width, height);
            return;
        }
        this.uiDrawer.drawSelectionMoving(g, x, y, width, height);
    }

    /**
     * Forwards length, the third argument and steps to ScrollBar.setup, always with 1 as the first
     * value.
     */
    private static void setupScrollBar(final ScrollBar bar, final int unused, final int length, final int unused2, final int steps) {
        bar.setup(1, length, unused2, steps);
    }

    /**
     * Handles bag tab input. page -1 is the bag grid, -2 is the equipment row (equipmentCursor
     * 0..2), and state 1 holds a picked item waiting to be swapped.
     */
    private void updateBagTab() {
        // lockInput is set while the equipment choice dialog is up.
        if (this.lockInput) {
            return;
        }
        // States 0 and 1 move the cursor. In state 1 an item has been picked, and 131072 or 65568
        // swaps it with the cell under the cursor.
        if (EnhanceScreen.state == 0 || EnhanceScreen.state == 1) {
            if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(65568)) {
                // Swapping with itself is skipped; either way the pick ends and state returns to
                // 0.
                if (EnhanceScreen.state == 1) {
                    // Pressing on the same cell cancels the pick without calling swapBagItems.
                    if (this.pendingIndex != this.cursor) {
                        GameCanvas.player.swapBagItems(this.pendingIndex, this.cursor);
                    }
                    this.pendingSlotFlag = false;
                    this.pendingIndex = -1;
                    EnhanceScreen.state = 0;
                    return;
                }
                // A filled bag cell opens an option menu whose set depends on the item: trade
                // mode, equipment, type 0 or type 4.
                if (this.page == -1 && this.cursor > -1 && GameCanvas.player.getBagItem(this.cursor) != null) {
                    this.pendingIndex = this.cursor;
                    this.selectedSlot = this.cursor;
                    this.slotCursor = 0;
                    EnhanceScreen.optionCount = 0;
                    // In trade mode every item gets set 7 with the sell count starting at 1.
                    if (EnhanceScreen.tradeMode) {
                        EnhanceScreen.sellCount = 1;
                        setOptions(7);
                    }
                    else {
                        final Item selected = GameCanvas.player.getBagItem(this.cursor);
                        // Equipment gets set 15 when selling is enabled and set 2 otherwise.
                        if (Player.isEquipment(selected)) {
                            if (Player.sellEnabled) {
                                setOptions(15);
                            }
                            else {
                                setOptions(2);
                            }
                        }
                        else if (selected.getType() == 0) {
                            // Type 0 items that Item.isUnusable reports can only be discarded (set
                            // 11); others get set 1.
                            if (Item.isUnusable(selected.getType(), selected.getId())) {
                                setOptions(11);
                            }
                            else {
                                setOptions(1);
                            }
                        }
                        else if (selected.getType() == 4) {
                            // Type 4 ids below 6 are gems (set 14, state 28); higher ids are
                            // stones (set 12, state 27).
                            if (selected.getId() < 6) {
                                setOptions(14);
                            }
                            else {
                                setOptions(12);
                            }
                        }
                    }
                    // A bag item of another type still enters state 15 here, with whatever rows
                    // and count setOptions last left.
                    this.confirmed = true;
                    this.hasGains = true;
                    EnhanceScreen.state = 15;
                    this.hasPending = true;
                }
                else if (this.page == -2 && this.cursor == -1 && GameCanvas.player.getEquipment(this.equipmentCursor) != null) {
                    this.pendingIndex = this.cursor;
                    this.selectedSlot = this.cursor;
                    this.slotCursor = 0;
                    EnhanceScreen.optionCount = 0;
                    setOptions(16);
                    EnhanceScreen.state = 15;
                    this.hasPending = true;
                }
            }
            else if (GameCanvas.isKeyPressed(262144)) {
                // Key 262144 outside a pick leaves the grid. During a pick (state 1) or state 29
                // it only drops the pick and returns the cursor to the picked cell.
                if (EnhanceScreen.state != 1 && EnhanceScreen.state != 29) {
                    this.cursor = -1;
                    this.inSubMenu = false;
                    EnhanceScreen.optionCount = 0;
                    this.scrollOffset = 0;
                    UiDrawer.closeDialog();
                    this.needsRedraw = true;
                }
                else {
                    this.pendingSlotFlag = false;
                    this.cursor = this.pendingIndex;
                    this.pendingIndex = -1;
                    this.scrollOffset = 0;
                    EnhanceScreen.state = 0;
                    UiDrawer.closeDialog();
                    this.needsRedraw = true;
                }
                this.hasPending = false;
            }
            else if (GameCanvas.isKeyPressed(4112)) {
                // On the header, left moves equipmentCursor on the equipment row (wrapping 0..2)
                // or cycles page through -1..3.
                if (this.cursor == -1) {
                    if (this.page == -2) {
                        --this.equipmentCursor;
                        if (this.equipmentCursor < 0) {
                            this.equipmentCursor = 2;
                        }
                    }
                    else {
                        --this.page;
                        if (this.page < -1) {
                            this.page = 3;
                        }
                    }
                }
                else if (this.page == -1) {
                    // In the grid, left wraps within the row as in updateShop.
                    if (this.cursor % 6 == 0) {
                        this.cursor += 5;
                        this.snapHighlight = true;
                    }
                    else {
                        --this.cursor;
                        this.snapHighlight = false;
                    }
                }
                UiDrawer.closeDialog();
                this.needsRedraw = true;
            }
            else if (GameCanvas.isKeyPressed(8256)) {
                if (this.cursor == -1) {
                    if (this.page == -2) {
                        ++this.equipmentCursor;
                        if (this.equipmentCursor > 2) {
                            this.equipmentCursor = 0;
                        }
                    }
                    else {
                        ++this.page;
                        if (this.page > 3) {
                            this.page = -1;
                        }
                    }
                }
                else if (this.page == -1) {
                    if (this.cursor % 6 == 5) {
                        this.cursor -= 5;
                        this.snapHighlight = true;
                    }
                    else {
                        ++this.cursor;
                        this.snapHighlight = false;
                    }
                }
                UiDrawer.closeDialog();
                this.needsRedraw = true;
            }
            else if (GameCanvas.isKeyPressed(33024)) {
                // Down from the header first selects equipment column 0; a second press enters the
                // grid at cell 0.
                if (this.cursor == -1) {
                    // equipmentCursor is -1 only before the first down press.
                    if (this.equipmentCursor == -1) {
                        this.equipmentCursor = 0;
                    }
                    else {
                        this.cursor = 0;
                        this.page = -1;
                    }
                }
                else if (this.page == -1) {
                    // The last row wraps to the top, as in updateShop.
                    if (this.cursor / 6 == Player.bagCapacity / 6 - 1) {
                        this.cursor -= Player.bagCapacity - 6;
                        this.snapHighlight = true;
                    }
                    else {
                        this.cursor += 6;
                        this.snapHighlight = false;
                    }
                }
                else {
                    // In list mode the cursor stops at 8 and the list scrolls to keep it visible.
                    ++this.cursor;
                    if (this.cursor > 8) {
                        this.cursor = 8;
                    }
                    if (this.cursor < -1) {
                        this.cursor = 0;
                    }
                    this.scrollToIndex(this.cursor);
                }
                UiDrawer.closeDialog();
                this.needsRedraw = true;
            }
            else if (GameCanvas.isKeyPressed(16388)) {
                // Up on the header moves from the grid header to the equipment row, and from there
                // out of the tab.
                if (this.cursor == -1) {
                    if (this.page != -2) {
                        this.page = -2;
                    }
                    else {
                        this.inSubMenu = false;
                    }
                }
                else if (this.page == -1) {
                    // Up from the top grid row returns to the equipment row; in trade mode it
                    // leaves the grid entirely.
                    if (this.cursor / 6 == 0) {
                        this.cursor = -1;
                        this.page = -2;
                        // In trade mode drawShop handles the header, so the sub-menu is left.
                        if (EnhanceScreen.tradeMode) {
                            this.inSubMenu = false;
                        }
                        this.snapHighlight = true;
                    }
                    else {
                        this.cursor -= 6;
                        this.snapHighlight = false;
                    }
                }
                else {
                    --this.cursor;
                    this.clampScroll(this.cursor);
                }
                UiDrawer.closeDialog();
                this.needsRedraw = true;
            }
        }
        else if (EnhanceScreen.state == 7) {
            // Item hotkey picker: same wrap within groups of four as the skill tab; 131072 or
            // 65568 binds the bag index with kind 2.
            if (GameCanvas.isKeyPressed(4112)) {
                if (this.slotCursor % 4 == 0) {
                    this.slotCursor += 3;
                }
                else {
                    --this.slotCursor;
                }
            }
            else if (GameCanvas.isKeyPressed(8256)) {
                if (this.slotCursor % 4 == 3) {
                    this.slotCursor -= 3;
                }
                else {
                    ++this.slotCursor;
                }
            }
            if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(65568)) {
                // bindHotkey(2) uses cursor as the bag index, the cell the option menu was opened
                // on.
                this.bindHotkey(2);
                EnhanceScreen.state = 0;
                this.pickingHotkey = false;
                this.pendingSlotFlag = false;
                this.pendingIndex = -1;
            }
            else if (GameCanvas.isKeyPressed(262144)) {
                EnhanceScreen.state = 0;
                this.pickingHotkey = false;
                this.pendingSlotFlag = false;
                this.pendingIndex = -1;
            }
        }
        else if (EnhanceScreen.state == 15) {
            // State 15 for the bag: the same row movement as the skill tab, then the new state is
            // acted on in this same call.
            if (GameCanvas.isKeyPressed(33024)) {
                ++this.slotCursor;
                if (this.slotCursor > EnhanceScreen.optionCount - 1) {
                    this.slotCursor = 0;
                }
            }
            else if (GameCanvas.isKeyPressed(16388)) {
                --this.slotCursor;
                if (this.slotCursor < 0) {
                    this.slotCursor = EnhanceScreen.optionCount - 1;
                }
            }
            // The chosen row's next state replaces state before the branches below read it.
            if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(65568)) {
                EnhanceScreen.state = EnhanceScreen.options[this.slotCursor][1];
                EnhanceScreen.optionCount = 0;
            }
            else if (GameCanvas.isKeyPressed(262144)) {
                EnhanceScreen.state = 0;
                EnhanceScreen.optionCount = 0;
                this.pendingSlotFlag = false;
                this.pendingIndex = -1;
            }
            // State 5 equips the item at selectedSlot when the player's level is high enough. The
            // previous equipment goes back into the same bag slot.
            if (EnhanceScreen.state == 5) {
                // Player level must be at least the item level, otherwise the toast
                // GameCanvas.texts[1] is shown.
                if (GameCanvas.player.level >= GameCanvas.player.getBagItem(this.selectedSlot).getLevel()) {
                    // Item type picks the slot: type 1 to slot 0, 2 to 1, 3 to 2, 6 to 3 and 5 to
                    // 4.
                    if (GameCanvas.player.getBagItem(this.selectedSlot).getType() == 1) {
                        final Item exist = GameCanvas.player.getEquipment(0);
                        GameCanvas.player.equipFromBag(this.selectedSlot, 0);
                        GameCanvas.player.placeItem(exist, this.selectedSlot);
                    }
                    else if (GameCanvas.player.getBagItem(this.selectedSlot).getType() == 6) {
                        final Item exist = GameCanvas.player.getEquipment(3);
                        GameCanvas.player.equipFromBag(this.selectedSlot, 3);
                        GameCanvas.player.placeItem(exist, this.selectedSlot);
                    }
                    else if (GameCanvas.player.getBagItem(this.selectedSlot).getType() == 3) {
                        final Item exist = GameCanvas.player.getEquipment(2);
                        GameCanvas.player.equipFromBag(this.selectedSlot, 2);
                        GameCanvas.player.placeItem(exist, this.selectedSlot);
                    }
                    else if (GameCanvas.player.getBagItem(this.selectedSlot).getType() == 2) {
                        final Item exist = GameCanvas.player.getEquipment(1);
                        GameCanvas.player.equipFromBag(this.selectedSlot, 1);
                        GameCanvas.player.placeItem(exist, this.selectedSlot);
                    }
                    else if (GameCanvas.player.getBagItem(this.selectedSlot).getType() == 5) {
                        final Item exist = GameCanvas.player.getEquipment(4);
                        GameCanvas.player.equipFromBag(this.selectedSlot, 4);
                        GameCanvas.player.placeItem(exist, this.selectedSlot);
                    }
                    // The player sprite is reloaded so the new equipment shows.
                    GameCanvas.spriteState = 0;
                    GameCanvas.reloadSprite(24);
                    UiDrawer.closeDialog();
                    this.needsRedraw = true;
                }
                else {
                    GameCanvas.showToast(GameCanvas.texts[1], 1, 0);
                }
                this.pendingSlotFlag = false;
                this.pendingIndex = -1;
                EnhanceScreen.state = 0;
                return;
            }
            // State 21 unequips the equipment row column; failure shows the toast
            // GameCanvas.texts[11].
            if (EnhanceScreen.state == 21) {
                // Only state 0 and the equipment row reach this, through option set 16.
                if (GameCanvas.player.unequip(this.equipmentCursor)) {
                    GameCanvas.spriteState = 0;
                    GameCanvas.reloadSprite(24);
                }
                else {
                    GameCanvas.showToast(GameCanvas.texts[11], 1, 0);
                }
                this.pendingSlotFlag = false;
                this.pendingIndex = -1;
                EnhanceScreen.state = 0;
            }
            else if (EnhanceScreen.state != 3) {
                if (EnhanceScreen.state == 11) {
                    // State 11 uses the item and returns to state 0 at once.
                    GameCanvas.player.useItem(this.selectedSlot);
                    this.pendingSlotFlag = false;
                    this.pendingIndex = -1;
                    EnhanceScreen.state = 0;
                }
                else if (EnhanceScreen.state == 7) {
                    this.pickingHotkey = true;
                    this.slotCursor = 0;
                }
                else if (EnhanceScreen.state != 2) {
                    // State 9 opens the sell quantity dialog, whose total uses the item's sell
                    // price.
                    if (EnhanceScreen.state == 9) {
                        EnhanceScreen.unitPrice = Player.sellPriceOf(GameCanvas.player.getBagItem(this.selectedSlot));
                    }
                    else if (EnhanceScreen.state == 0) {
                        EnhanceScreen.optionCount = 0;
                        this.pendingSlotFlag = false;
                        this.pendingIndex = -1;
                    }
                    else if (EnhanceScreen.state == 29) {
                        // State 29 opens the gem choice (group 2) for the item at selectedItem, or
                        // offers the unlock (group 11).
                        this.targetSlot = this.selectedItem;
                        if (GameCanvas.inlayUnlocked > 0) {
                            UiDrawer.showDialog("`sH Hãy chọn đá khảm`d", EnhanceScreen.gemOptions, 156, 2, false);
                        }
                        else {
                            UiDrawer.showDialog("`sH Chức năng của đá khảm chưa được mở\n`sH Bây giờ mở?", EnhanceScreen.okCancel, 156, 11, false);
                        }
                        GameCanvas.resetKeys();
                    }
                    else if (EnhanceScreen.state == 26) {
                        // State 26 opens the stone choice (group 1) with each row's success chance
                        // appended, or stops above star 9.
                        this.targetSlot = this.selectedItem;
                        final int currentStar = GameCanvas.player.getSlotItem(this.targetSlot).getStar();
                        // Star 9 is the last level that can still be enhanced.
                        if (currentStar <= 9) {
                            final String[] dialogOptions = new String[EnhanceScreen.stoneOptions.length];
                            System.arraycopy(EnhanceScreen.stoneOptions, 0, dialogOptions, 0, dialogOptions.length);
                            this.successChances = new int[dialogOptions.length];
                            for (int i = 0; i < dialogOptions.length; ++i) {
                                // Same rule as group 14: base 6 at star 2 gives 60 - 20 = 40%, and
                                // a base of 100 means always 100%.
                                this.successChances[i] = Item.baseSuccessRate(EnhanceScreen.stoneItemIds[i]) * 10 - currentStar * 10;
                                if (Item.baseSuccessRate(EnhanceScreen.stoneItemIds[i]) == 100) {
                                    this.successChances[i] = 100;
                                }
                                if (this.successChances[i] < 0) {
                                    this.successChances[i] = 0;
                                }
                                dialogOptions[i] = new StringBuffer().append(dialogOptions[i]).append("(Tỉ lệ thành công").append(this.successChances[i]).append("%)").toString();
                            }
                            UiDrawer.showDialog("`sH Hãy chọn đá cường hóa`d", dialogOptions, 156, 1, false);
                            GameCanvas.resetKeys();
                        }
                        else {
                            GameCanvas.showToast("Trang bị đã ở mức cao nhất", 1, 0);
                            this.closeDetail();
                        }
                    }
                    else if (EnhanceScreen.state == 27) {
                        // States 27 and 28 open the equipment choice for the picked stone or gem.
                        this.buildUpgradeMenu();
                    }
                    else if (EnhanceScreen.state == 28) {
                        this.buildUpgradeMenu();
                    }
                }
            }
        }
        else if (EnhanceScreen.state == 9) {
            // State 9 sell dialog: left and right keep sellCount between 1 and the stack count.
            if (GameCanvas.isKeyPressed(4112)) {
                if (EnhanceScreen.sellCount > 1) {
                    --EnhanceScreen.sellCount;
                }
            }
            else if (GameCanvas.isKeyPressed(8256)) {
                if (EnhanceScreen.sellCount < GameCanvas.player.getBagItem(this.selectedSlot).getCount()) {
                    ++EnhanceScreen.sellCount;
                }
            }
            else if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(65568)) {
                // Each unit sells for at least 1, since a non-positive sell price is raised to 1.
                final int sellPrice = Player.sellPriceOf(GameCanvas.player.getBagItem(this.selectedSlot));
                final int remain = GameCanvas.player.getBagItem(this.selectedSlot).getCount() - EnhanceScreen.sellCount;
                // Example: sell price 0 and sellCount 3 give 1 * 3 = 3 money.
                final int price = sellPrice <= 0 ? 1 : sellPrice;
                final int totalPrice = price * EnhanceScreen.sellCount;
                GameCanvas.player.addMoney(totalPrice);
                GameCanvas.player.getBagItem(this.selectedSlot).setCount(remain);
                // An emptied stack is removed from the bag.
                if (remain < 1) {
                    GameCanvas.player.removeBagItem(this.selectedSlot);
                }
                GameCanvas.showToast("Giao dịch thành công", 1, 0);
                this.pendingSlotFlag = false;
                this.pendingIndex = -1;
                EnhanceScreen.state = 0;
                UiDrawer.closeDialog();
                this.needsRedraw = true;
            }
            else if (GameCanvas.isKeyPressed(262144)) {
                this.pendingSlotFlag = false;
                this.pendingIndex = -1;
                EnhanceScreen.state = 0;
            }
        }
        else if (EnhanceScreen.state == 2) {
            // In state 2 on the bag tab, only key 262144 is read; it closes the dialog and returns
            // to state 0.
            if (GameCanvas.isKeyPressed(262144)) {
                EnhanceScreen.state = 0;
                this.pendingSlotFlag = false;
                this.pendingIndex = -1;
                UiDrawer.closeDialog();
                this.needsRedraw = true;
            }
        }
        else if (EnhanceScreen.state == 19) {
            // State 19 takes one unit from the stack, removing it when empty, and pays the item's
            // sell price.
            if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(65568)) {
                if (this.confirmed) {
                    // The Item reference is kept, so the price can still be read after the stack
                    // is removed.
                    final Item equip = GameCanvas.player.getBagItem(this.selectedSlot);
                    final int remain = equip.getCount() - 1;
                    equip.setCount(remain);
                    if (remain < 1) {
                        GameCanvas.player.removeBagItem(this.selectedSlot);
                    }
                    // The price is read after the count was lowered, so it is based on the reduced
                    // stack.
                    final int price = Player.sellPriceOf(equip);
                    GameCanvas.player.addMoney(price);
                    GameCanvas.showToast(new StringBuffer().append("分解获得:").append(price).append("两").toString(), 1, 80);
                }
                this.hasGains = false;
                this.pendingSlotFlag = false;
                this.pendingIndex = -1;
                EnhanceScreen.state = 0;
            }
            else if (GameCanvas.isKeyPressed(262144)) {
                this.hasGains = false;
                this.pendingSlotFlag = false;
                this.pendingIndex = -1;
                EnhanceScreen.state = 0;
            }
            else if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(33024)) {
                this.confirmed = !this.confirmed;
            }
        }
        else if (EnhanceScreen.state == 3) {
            // State 3 discards the whole bag entry at selectedSlot when the first button is
            // confirmed.
            if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(65568)) {
                if (this.confirmed) {
                    // removeBagItem drops the entire stack, not one unit.
                    GameCanvas.player.removeBagItem(this.selectedSlot);
                    EnhanceScreen.state = 0;
                    GameCanvas.showToast("Hoạt động thành công", 1, 0);
                }
                else {
                    EnhanceScreen.state = 0;
                }
                this.pendingSlotFlag = false;
                this.pendingIndex = -1;
                UiDrawer.closeDialog();
                this.needsRedraw = true;
            }
            else if (GameCanvas.isKeyPressed(262144)) {
                EnhanceScreen.state = 0;
                this.pendingSlotFlag = false;
                this.pendingIndex = -1;
                UiDrawer.closeDialog();
                this.needsRedraw = true;
            }
            else if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(33024)) {
                this.confirmed = !this.confirmed;
            }
        }
    }

    /**
     * System menu input. In state 0 it moves the row and acts on it; other states are the volume
     * control (8), a purchase choice (12), a purchase confirm (13) and an exit confirm (14), and
     * all of these share the toggle and 262144 handling at the end.
     */
    private void updateMenu() {
        // State 0 returns on every path, so the shared handling at the end applies only to the
        // other states.
        if (EnhanceScreen.state == 0) {
            if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(65568)) {
                // Row 1 starts a purchase through GameCanvas.openPurchase and opens the confirm
                // (state 13) with the first button focused.
                if (this.menuIndex == 1) {
                    GameCanvas.openPurchase("Loader_hytx");
                    this.slotCursor = 0;
                    EnhanceScreen.state = 13;
                    this.confirmed = true;
                    this.loaderActive = true;
                }
                else if (this.menuIndex == 0) {
                    // Row 0 opens the payment shop through PaymentHelper.
                    PaymentHelper.openShop();
                }
                else if (this.menuIndex == 2) {
                    // Row 2 opens the map and parses its layout before the next paint.
                    GameCanvas.mapScreenOpen = true;
                    this.openLayout();
                }
                else if (this.menuIndex == 3) {
                    // Rows 3 and 4 open the volume control and the exit confirm, with the second
                    // button focused.
                    EnhanceScreen.state = 8;
                    this.confirmed = false;
                }
                else if (this.menuIndex == 4) {
                    EnhanceScreen.state = 14;
                    this.confirmed = false;
                }
                GameCanvas.needsRepaint = true;
                return;
            }
            // Key 262144 closes the menu and its overlay; menuIndex -1 leaves no row selected.
            if (GameCanvas.isKeyPressed(262144)) {
                this.menuIndex = -1;
                this.inSubMenu = false;
                GameCanvas.systemMenuOpen = false;
                GameCanvas.overlayActive = false;
                return;
            }
            // Up and down wrap over the five rows.
            if (GameCanvas.isKeyPressed(33024)) {
                ++this.menuIndex;
                if (this.menuIndex > EnhanceScreen.menuTextIds.length - 1) {
                    this.menuIndex = 0;
                }
            }
            else if (GameCanvas.isKeyPressed(16388)) {
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    this.menuIndex = EnhanceScreen.menuTextIds.length - 1;
                }
            }
            return;
        }
        if (EnhanceScreen.state == 8) {
            // Volume runs 0..8; applyVolume is called after each change, and right also turns
            // sound on.
            if (GameCanvas.isKeyPressed(4112)) {
                if (--GameCanvas.volumeLevel < 0) {
                    GameCanvas.volumeLevel = 0;
                }
                GameCanvas.applyVolume(GameCanvas.musicPlayer);
            }
            else if (GameCanvas.isKeyPressed(8256)) {
                // Right turns sound on even when the volume is already 8.
                GameCanvas.soundOn = true;
                if (GameCanvas.volumeLevel < 8) {
                    ++GameCanvas.volumeLevel;
                    GameCanvas.applyVolume(GameCanvas.musicPlayer);
                }
            }
        }
        else if (EnhanceScreen.state == 12) {
            // State 12 sends one of two purchase codes chosen by slotCursor, then returns to state
            // 0.
            if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(65568)) {
                EnhanceScreen.state = 13;
                // slotCursor toggles between 0 and 1 with up and down in this state.
                if (this.slotCursor == 0) {
                    GameCanvas.sendPurchase("Zhaoyun_1_hytx");
                }
                else {
                    GameCanvas.sendPurchase("Zhaoyun_2_hytx");
                }
                EnhanceScreen.state = 0;
                this.slotCursor = 0;
                GameCanvas.showToast(GameCanvas.texts[16], 1, 0);
            }
            else if (!GameCanvas.isKeyPressed(262144)) {
                if (GameCanvas.isKeyPressed(33024)) {
                    this.slotCursor = 1 - this.slotCursor;
                }
                else if (GameCanvas.isKeyPressed(16388)) {
                    this.slotCursor = 1 - this.slotCursor;
                }
            }
            else {
                EnhanceScreen.state = 0;
                this.slotCursor = 0;
                GameCanvas.needsRepaint = true;
            }
        }
        else if (EnhanceScreen.state == 13) {
            // State 13 sends its purchase codes only when the first button is focused; either way
            // it returns to state 0.
            if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(65568)) {
                if (this.confirmed) {
                    GameCanvas.sendPurchase(GameCanvas.purchaseCode);
                    GameCanvas.sendPurchase("SMS_HYTX_ZHAOYUN");
                    EnhanceScreen.state = 0;
                    this.slotCursor = 0;
                    GameCanvas.showToast(GameCanvas.texts[16], 1, 0);
                }
                EnhanceScreen.state = 0;
                this.slotCursor = 0;
                GameCanvas.needsRepaint = true;
            }
        }
        else if (EnhanceScreen.state == 14) {
            // State 14, with the first button, closes every overlay, resets the game state and
            // returns to the title.
            if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(65568)) {
                if (this.confirmed) {
                    this.menuIndex = -1;
                    GameCanvas.bagScreenOpen = false;
                    GameCanvas.overlayActive = false;
                    GameCanvas.systemMenuOpen = false;
                    this.menuIndex = 0;
                    GameCanvas.gameState = 0;
                    this.inSubMenu = false;
                    GameCanvas.returnToTitle = true;
                    GameCanvas.exitToMenu(false);
                }
                EnhanceScreen.state = 0;
                this.slotCursor = 0;
            }
            GameCanvas.needsRepaint = true;
        }
        // Shared by states other than 0: up and down toggle which of the two buttons is focused.
        if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(33024)) {
            this.confirmed = !this.confirmed;
            GameCanvas.needsRepaint = true;
            return;
        }
        // Key 262144 in any non-zero state returns to the plain menu list.
        if (GameCanvas.isKeyPressed(262144)) {
            EnhanceScreen.state = 0;
            this.slotCursor = 0;
            GameCanvas.needsRepaint = true;
        }
    }
}
