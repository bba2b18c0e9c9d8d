/**
 * The hero: level, HP, MP, money, skills, the five equipment slots and the bag. The bag holds
 * bagCapacity cells, and an empty cell is null. The static part holds the hotkeys, recipe states
 * and prices.
 */
public final class Player {
    public static int bagCapacity = 36;
    /**
     * Hotkey rows {kind, id}: kind 0 empty, 1 a skill (id the skill id), 2 an item (id its bag
     * index, and the item's hotkeySlot names the row).
     */
    public static int[][] hotkeys = new int[8][2];
    /** Per recipe of Item.recipes: 0 owned, 1 not yet, -1 hidden. */
    public static byte[][] recipeStates = {{0, 0, 0, 0, 0, 1, 1, 1}};
    public static boolean sellEnabled = true;

    public int level = 5;
    public int hp;
    public int mp;
    public int money = 2000;
    public int skillPoints = 0;
    public int extraPages = 0;
    /** Bag index + 3 of the last crafted item. */
    public int itemCount = 0;
    /**
     * One entry per skill id in skillLevels and skills, both sized from Skill.names, so a skill id
     * indexes both alike.
     */
    public int[] skillLevels = new int[Skill.names.length];
    public Skill[] skills = new Skill[Skill.names.length];
    /**
     * Sized from bagCapacity when the Player is built; changing bagCapacity later does not resize
     * an existing bag.
     */
    private Item[] bag = new Item[Player.bagCapacity];
    // slots 0 weapon, 1 armour, 2 hat, 3 necklace, 4 ring
    private Item[] equipment = new Item[5];

    /**
     * A new game's hero, with a wooden sword and a cloth armour on, a few potions and materials,
     * three pieces of equipment to try (one too high to equip), a gem and two stones.
     */
    public Player() {
        for (int i = 0; i < this.skills.length; ++i) {
            this.skills[i] = new Skill(i);
        }
        // hotkeys is static and shared, so building a new hero clears the whole hotkey bar.
        for (int i = 0; i < Player.hotkeys.length; ++i) {
            Player.hotkeys[i][0] = 0;
            Player.hotkeys[i][1] = 0;
        }
        this.equipment[0] = new Item(1, 0, 1);
        this.equipment[1] = new Item(2, 0, 1);
        // These take 11 cells, so with the default 36 cells they all fit and the results can be
        // ignored.
        this.addItems(0, 0, 5);
        this.addItems(0, 1, 3);
        this.addItems(0, 2, 1);
        this.addItems(0, 6, 4);
        this.addItems(0, 7, 2);
        this.addItems(1, 1, 1);
        this.addItems(1, 2, 1);
        this.addItems(3, 0, 1);
        this.addItems(4, 0, 1);
        this.addItems(4, 7, 2);
        // HP and MP are filled only after the equipment is on, since max HP counts equipment
        // bonuses.
        this.hp = this.getMaxHp();
        this.mp = this.getMaxMp();
    }

    /**
     * Shop price of a packed id, 80% while the discount card is owned (GameCanvas.storeMode 1).
     */
    public static int priceOf(final int packed) {
        final int price = Item.tablePriceOf(packed);
        if (GameCanvas.storeMode == 1) {
            // Multiplying first keeps the fraction. 99 becomes 792 / 10 = 79, where 99 / 10 * 8
            // would give 72.
            return price * 8 / 10;
        }
        return price;
    }

    public static int unitPriceOf(final int type, final int id) {
        // Packs as type * 1000 + id, so type 3 id 7 is 3007. Ids must stay below 1000 or they run
        // into the next type.
        return priceOf(type * 1000 + id);
    }

    /** A quarter of the table price. Cheap items sell for 0. */
    public static int sellPriceOf(final Item item) {
        if (item == null) {
            return 0;
        }
        // Integer division: a table price of 10 sells for 2, and anything under 4 sells for 0. The
        // store discount does not apply here.
        return Item.tablePriceOf(item.getType() * 1000 + item.getId()) / 4;
    }

    public static boolean isEquipment(final Item item) {
        return item != null && Item.isSingleBuy(item.getType());
    }

    /** Inlays the gem gemPacked in the item, replacing any gem it held. */
    public static void applyGem(final int gemPacked, final Item item) {
        if (item != null) {
            // The old gem is overwritten, not returned to the bag.
            item.gemId = gemPacked;
        }
    }

    /** Empties the hotkey row the item is bound to and marks it unbound. */
    public static void unbindHotkey(final Item item) {
        if (item == null) {
            return;
        }
        final int slot = item.hotkeySlot;
        // Clears the row only while it still holds an item binding, so a row since given to a
        // skill keeps it. The range check guards a stale slot number.
        if (slot > -1 && slot < Player.hotkeys.length && Player.hotkeys[slot][0] == 2) {
            Player.hotkeys[slot][0] = 0;
            Player.hotkeys[slot][1] = 0;
        }
        // The item is always unbound afterwards, whether or not the row was cleared.
        item.hotkeySlot = -1;
    }

    /** Index of the packed id in the crafting list Item.recipes[0], -1 if none. */
    public static int recipeIndexOf(final int packed) {
        // Only the first row of Item.recipes is searched.
        for (int i = 0; i < Item.recipes[0].length; ++i) {
            if (Item.recipes[0][i] == packed) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sum over the equipment slots of the attribute's values and star bonuses.
     */
    private int equipmentBonus(final int attrType) {
        int total = 0;
        for (int slot = 0; slot < this.equipment.length; ++slot) {
            final Item item = this.equipment[slot];
            if (item == null) {
                continue;
            }
            final int count = item.getAttrCount();
            for (int i = 0; i < count; ++i) {
                if (item.getAttrType(i) == attrType) {
                    // The star bonus is added once per matching attribute entry, so an item
                    // listing the attribute twice gets it twice.
                    total += item.getAttrValue(i) + Item.starBonus(attrType, item.getType(), item.getGrade(), item.getStar());
                }
            }
        }
        return total;
    }

    public int getMaxHp() {
        // Physique itself includes attribute 3, so each point of it adds 5 HP. At level 5 without
        // equipment bonuses: 100 + 100 + 10 * 5 = 250.
        return 100 + 20 * this.level + this.getPhysique() * 5 + this.equipmentBonus(6);
    }

    public int getMaxMp() {
        // Equipment does not change max MP; level 5 gives 100.
        return 50 + 10 * this.level;
    }

    public int getAttack() {
        return 8 + 2 * this.level + this.equipmentBonus(1);
    }

    public int getDefense() {
        return 4 + this.level + this.equipmentBonus(2);
    }

    public int getPhysique() {
        return 5 + this.level + this.equipmentBonus(3);
    }

    public int getStrength() {
        return 5 + this.level + this.equipmentBonus(4);
    }

    public int getAgility() {
        return 5 + this.level + this.equipmentBonus(5);
    }

    /** Clamps HP and MP to their maxima, for example after an equipment change. */
    public void refreshStats() {
        // Only lowers: a higher maximum does not raise current HP or MP.
        final int maxHp = this.getMaxHp();
        final int maxMp = this.getMaxMp();
        if (this.hp > maxHp) {
            this.hp = maxHp;
        }
        if (this.mp > maxMp) {
            this.mp = maxMp;
        }
    }

    /** The item in bag cell i, null when the cell is empty or out of range. */
    public Item getBagItem(final int i) {
        if (i < 0 || i >= this.bag.length) {
            return null;
        }
        return this.bag[i];
    }

    public Item getEquipment(final int slot) {
        if (slot < 0 || slot >= this.equipment.length) {
            return null;
        }
        return this.equipment[slot];
    }

    /** Slot numbering of EnhanceScreen: 0..2 equipment slots, then bag cell n - 3. */
    public Item getSlotItem(final int n) {
        // Only equipment slots 0..2 are reachable here; a negative n also yields null.
        if (n < 3) {
            return this.getEquipment(n);
        }
        return this.getBagItem(n - 3);
    }

    private int firstFreeCell() {
        for (int i = 0; i < this.bag.length; ++i) {
            if (this.bag[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /** Points the hotkey row of the item in cell index at that cell again after a move. */
    private void rebindHotkey(final int index) {
        final Item item = this.getBagItem(index);
        if (item != null && item.hotkeySlot > -1 && item.hotkeySlot < Player.hotkeys.length) {
            // Only the index is rewritten; the row's kind is taken to be 2 already.
            Player.hotkeys[item.hotkeySlot][1] = index;
        }
    }

    /**
     * Adds count items. Type 0 fills stacks of the same id up to 99 and then new cells; other
     * types (equipment, gems and stones) take one cell each, so taking a cell takes one of them.
     * Returns false and changes nothing when they do not fit.
     */
    public boolean addItems(final int type, final int id, final int count) {
        // A zero or negative count adds nothing and still reports success.
        if (count < 1) {
            return true;
        }
        if (type == 0) {
            // Room is counted before the bag is touched, so a failed call leaves it as it was.
            int room = 0;
            for (int i = 0; i < this.bag.length; ++i) {
                if (this.bag[i] == null) {
                    room += 99;
                }
                else if (this.bag[i].getType() == type && this.bag[i].getId() == id && this.bag[i].getCount() < 99) {
                    room += 99 - this.bag[i].getCount();
                }
            }
            if (room < count) {
                return false;
            }
            int left = count;
            // Part stacks are topped up first, lowest cell first, so items merge before new cells
            // are taken. With a stack of 95 and count 10, 4 go onto that stack and 6 into a new
            // cell.
            for (int i = 0; i < this.bag.length && left > 0; ++i) {
                final Item item = this.bag[i];
                if (item != null && item.getType() == type && item.getId() == id && item.getCount() < 99) {
                    final int add = Math.min(99 - item.getCount(), left);
                    item.setCount(item.getCount() + add);
                    left -= add;
                }
            }
            for (int i = 0; i < this.bag.length && left > 0; ++i) {
                if (this.bag[i] == null) {
                    final int add = Math.min(99, left);
                    this.bag[i] = new Item(type, id, add);
                    left -= add;
                }
            }
            return true;
        }
        if (this.freeSlots() < count) {
            return false;
        }
        int left = count;
        for (int i = 0; i < this.bag.length && left > 0; ++i) {
            if (this.bag[i] == null) {
                this.bag[i] = new Item(type, id, 1);
                --left;
            }
        }
        return true;
    }

    /**
     * Puts one new item with the given star and gem in the first free cell and records it in
     * itemCount (cell + 3). Returns false when the bag is full.
     */
    public boolean addCraftedItem(final int type, final int id, final int count, final int star, final int gem) {
        final int cell = this.firstFreeCell();
        if (cell < 0) {
            return false;
        }
        final Item item = new Item(type, id, count);
        // Star is clamped to 0..10.
        item.star = star < 0 ? 0 : (star > 10 ? 10 : star);
        item.gemId = gem;
        this.bag[cell] = item;
        // Matches the getSlotItem numbering, so getSlotItem(itemCount) returns this item.
        this.itemCount = cell + 3;
        return true;
    }

    /**
     * Takes count items of the id from the bag, across stacks. Emptied cells are cleared and their
     * hotkeys unbound. Returns false and changes nothing when the bag holds fewer.
     */
    public boolean removeItems(final int type, final int id, final int count) {
        // Checked first so there is never a partial removal. A count of zero or less passes and
        // removes nothing.
        if (this.countItem(type, id) < count) {
            return false;
        }
        int left = count;
        // Takes from the lowest cells first.
        for (int i = 0; i < this.bag.length && left > 0; ++i) {
            final Item item = this.bag[i];
            if (item != null && item.getType() == type && item.getId() == id) {
                final int take = Math.min(item.getCount(), left);
                item.setCount(item.getCount() - take);
                left -= take;
                if (item.getCount() < 1) {
                    this.removeBagItem(i);
                }
            }
        }
        return true;
    }

    /** Clears bag cell i and unbinds its hotkey. */
    public void removeBagItem(final int i) {
        final Item item = this.getBagItem(i);
        if (item != null) {
            Player.unbindHotkey(item);
            this.bag[i] = null;
        }
    }

    /** Number of items of the id in the bag. */
    public int countItem(final int type, final int id) {
        int total = 0;
        for (int i = 0; i < this.bag.length; ++i) {
            if (this.bag[i] != null && this.bag[i].getType() == type && this.bag[i].getId() == id) {
                total += this.bag[i].getCount();
            }
        }
        return total;
    }

    /** Number of empty bag cells. */
    public int freeSlots() {
        int free = 0;
        for (int i = 0; i < this.bag.length; ++i) {
            if (this.bag[i] == null) {
                ++free;
            }
        }
        return free;
    }

    /** Puts the item in bag cell bagIndex, or clears the cell when item is null. */
    public void placeItem(final Item item, final int bagIndex) {
        if (bagIndex < 0 || bagIndex >= this.bag.length) {
            return;
        }
        // The old occupant is unbound only when it is a different item, so placing the same item
        // again keeps its hotkey. The item is not taken out of any other cell it is in.
        if (this.bag[bagIndex] != null && this.bag[bagIndex] != item) {
            Player.unbindHotkey(this.bag[bagIndex]);
        }
        this.bag[bagIndex] = item;
        this.rebindHotkey(bagIndex);
    }

    /**
     * Moves the item in bag cell bagIndex to equipment slot, leaving the cell empty. The caller
     * places the item that was in the slot.
     */
    public void equipFromBag(final int bagIndex, final int slot) {
        final Item item = this.getBagItem(bagIndex);
        if (item == null || slot < 0 || slot >= this.equipment.length) {
            return;
        }
        // An equipped item is not in the bag, so a hotkey holding its bag index would be stale.
        Player.unbindHotkey(item);
        this.bag[bagIndex] = null;
        // Overwrites the slot: the caller must read getEquipment(slot) first, or the old item is
        // lost.
        this.equipment[slot] = item;
        this.refreshStats();
    }

    /**
     * Moves the item in the slot to the first free bag cell. Returns false when the bag is full or
     * the slot is empty.
     */
    public boolean unequip(final int slot) {
        final Item item = this.getEquipment(slot);
        final int cell = this.firstFreeCell();
        if (item == null || cell < 0) {
            return false;
        }
        this.bag[cell] = item;
        this.equipment[slot] = null;
        // Clamps HP and MP in case the removed item raised their maxima.
        this.refreshStats();
        return true;
    }

    /** Swaps two bag cells, and their hotkeys follow them. */
    public void swapBagItems(final int a, final int b) {
        if (a < 0 || b < 0 || a >= this.bag.length || b >= this.bag.length) {
            return;
        }
        final Item item = this.bag[a];
        this.bag[a] = this.bag[b];
        this.bag[b] = item;
        // rebindHotkey skips a cell that is now empty.
        this.rebindHotkey(a);
        this.rebindHotkey(b);
    }

    /**
     * Uses one item of bag cell bagIndex: restores HP or MP up to the maximum. Returns false when
     * the item has no effect.
     */
    public boolean useItem(final int bagIndex) {
        final Item item = this.getBagItem(bagIndex);
        if (item == null) {
            return false;
        }
        final int effectId = item.getEffectId();
        final int kind = Item.effectKindOf(effectId);
        // Only type 0 items are used up. Kind 0 restores HP, and any other non-negative kind
        // restores MP.
        if (item.getType() != 0 || kind < 0) {
            return false;
        }
        if (kind == 0) {
            this.hp = Math.min(this.hp + Item.effectAmountOf(effectId), this.getMaxHp());
        }
        else {
            this.mp = Math.min(this.mp + Item.effectAmountOf(effectId), this.getMaxMp());
        }
        item.setCount(item.getCount() - 1);
        if (item.getCount() < 1) {
            this.removeBagItem(bagIndex);
        }
        return true;
    }

    public void addMoney(final int n) {
        // Unchecked: a negative n lowers money, possibly below zero.
        this.money += n;
    }

    /** Takes n money. Returns false and takes nothing when n is not positive or too much. */
    public boolean spendMoney(final int n) {
        // Spending all of it is allowed and leaves 0.
        if (n < 1 || n > this.money) {
            return false;
        }
        this.money -= n;
        return true;
    }

    /** Empties hotkey row slot and unbinds the item it held. */
    public void clearHotkey(final int slot) {
        if (slot < 0 || slot >= Player.hotkeys.length) {
            return;
        }
        if (Player.hotkeys[slot][0] == 2) {
            final Item item = this.getBagItem(Player.hotkeys[slot][1]);
            // The item is unbound only if it still points at this row, so a stale row does not
            // clear another binding.
            if (item != null && item.hotkeySlot == slot) {
                item.hotkeySlot = -1;
            }
        }
        Player.hotkeys[slot][0] = 0;
        Player.hotkeys[slot][1] = 0;
    }

    /** MP cost of a skill: 5 + 3 per level, at least level 1. */
    public int skillCostOf(final int skillId) {
        int lv = 1;
        // Levels 0 and 1 both cost 8, as do ids out of range; level 3 costs 14.
        if (skillId > -1 && skillId < this.skillLevels.length && this.skillLevels[skillId] > 1) {
            lv = this.skillLevels[skillId];
        }
        return 5 + 3 * lv;
    }

    /** Cooldown of a skill in seconds. */
    public int skillCooldownOf(final int skillId) {
        // For ids 0..14 this gives 3..7 seconds; ids 4, 9 and 14 wait 7.
        return 3 + skillId % 5;
    }
}
