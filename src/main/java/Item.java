/**
 * One stack of items in the bag or one piece of equipment, plus the static item tables. Items are
 * named by a packed id, type * 1000 + id. Types: 0 consumables and materials; 1, 2, 3, 5, 6
 * equipment; 4 gems (ids 0..5) and enhance stones (ids 6..9).
 */
public final class Item {
    /** Crafting recipes as packed ids. List 0 is the crafting tab. */
    public static short[][] recipes = {{1001, 1003, 1004, 1005, 1009, 1010, 1011, 1012}};
    /** Full sets the owned materials allow per recipe, -1 when short. Written by EnhanceScreen. */
    public static byte[][] craftableCounts = {{0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Names are read by position, in the same order as recipes[0].
     */
    public static String[] recipeNames = {"Kiếm Thanh Đồng", "Thương Sắt", "Đao Thép", "Cung Gỗ", "Kiếm Long Đảm",
        "Kích Phương Thiên", "Đao Yển Nguyệt", "Cung Xạ Nhật"};
    // text ids in UiDrawer.textData of the crafting list rows
    public static int[] recipeTitleIds = {30, 31, 32, 33, 34, 35, 36, 37};
    /** Shop lists of packed ids, indexed by GameCanvas.shopIndex. */
    public static short[][] shopLists = {{0, 1, 5, 6, 7, 8, 1000, 2000, 3000, 4006, 4007, 4008, 4000}};
    /** The discount card (type 0). It is sold through the paid dialog and never enters the bag. */
    public static short discountCardId = 9;
    /** What each DropBox holds, by its index: a stone, a gem, an equipment recipe, a consumable. -1 once taken. */
    public static short[] dropItems = {4007, 4002, 1001, 1};

    // one row per item, found by its packed id
    private static short[] ids = {
        0, 1, 2, 5, 6, 7, 8, 9,
        1000, 1001, 1003, 1004, 1005, 1009, 1010, 1011, 1012, 1002, 2000, 2001, 3000, 3009, 5000, 6000,
        4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 4009
    };
    /**
     * Every table from ids to effects is read by the same row, so each needs 34 entries in the
     * order of ids. Rows need no sort order, because rowOf searches them all.
     */
    private static String[] names = {
        "Bình máu nhỏ", "Bình nội lực nhỏ", "Tàng bảo đồ", "Bình máu lớn", "Quặng sắt", "Da thú", "Tinh thạch", "Thẻ giảm giá",
        "Kiếm Gỗ", "Kiếm Thanh Đồng", "Thương Sắt", "Đao Thép", "Cung Gỗ", "Kiếm Long Đảm",
        "Kích Phương Thiên", "Đao Yển Nguyệt", "Cung Xạ Nhật", "Thanh Long Đao", "Áo Vải", "Giáp Da", "Mũ Vải", "Mũ Thiết", "Nhẫn Đồng", "Dây Chuyền",
        "Vẩy Rồng", "Huyền Vũ", "Khổng Tước", "Bạch Hổ", "Thanh Long", "Gold",
        "Đá Cường Hóa 1", "Đá Cường Hóa 2", "Đá Cường Hóa 3", "Đá Cường Hóa Siêu Cấp"
    };
    private static String[] descriptions = {
        "Hồi phục một ít sinh lực.",
        "Hồi phục một ít nội lực.",
        "Tấm bản đồ cũ ghi dấu một kho báu.",
        "Hồi phục nhiều sinh lực.",
        "Vật liệu rèn vũ khí.",
        "Vật liệu may giáp.",
        "Vật liệu quý để chế tạo.",
        "Giảm 20% giá mọi vật phẩm trong cửa hàng.",
        "Thanh kiếm gỗ cho người mới.",
        "Kiếm đúc bằng thanh đồng.",
        "Thương rèn bằng sắt.",
        "Đao thép sắc bén.",
        "Cung làm từ gỗ dẻo.",
        "Bảo kiếm mang khí thế rồng.",
        "Kích của dũng tướng.",
        "Đao nặng của danh tướng.",
        "Cung bắn xa trăm bước.",
        "Thần đao của cao thủ.",
        "Áo vải thô.",
        "Giáp may từ da thú.",
        "Mũ vải mềm.",
        "Mũ rèn bằng sắt.",
        "Nhẫn đúc bằng đồng.",
        "Dây chuyền hộ thân.",
        "Tăng tốc độ phòng thủ 15%",
        "Tăng tỉ lệ sinh lực 50%",
        "Tăng tỉ lệ phục hồi máu10%",
        "Tăng tỉ lệ Crit15%",
        "Tăng tỉ lệ gây choáng20%",
        "Tăng tỉ lệ tấn công20%",
        "Dùng để cường hóa trang bị.",
        "Dùng để cường hóa trang bị, tỉ lệ cao hơn.",
        "Dùng để cường hóa trang bị, tỉ lệ rất cao.",
        "Cường hóa trang bị chắc chắn thành công."
    };
    private static byte[] levels = {
        1, 1, 1, 10, 1, 1, 1, 1,
        1, 3, 4, 6, 2, 5, 8, 10, 12, 30, 1, 3, 1, 5, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    private static short[] icons = {
        0, 1, 2, 3, 4, 5, 6, 7,
        20, 21, 24, 25, 26, 22, 27, 28, 29, 23, 30, 31, 40, 41, 50, 60,
        70, 71, 72, 73, 74, 75, 80, 81, 82, 83
    };
    /**
     * The discount card costs 0 here because it is sold only through the paid dialog.
     */
    private static int[] prices = {
        50, 60, 300, 200, 3, 10, 40, 0,
        100, 400, 500, 700, 300, 1200, 2000, 3000, 4000, 8000, 100, 350, 80, 900, 150, 150,
        500, 500, 500, 500, 500, 500, 100, 250, 500, 2000
    };
    // {attrType, value, ...}, attribute ids as in EnhanceScreen.getAttributeName
    private static short[][] attrs = {
        {}, {}, {}, {}, {}, {}, {}, {},
        {1, 10}, {1, 25, 4, 3}, {1, 30, 4, 5}, {1, 40, 3, 4}, {1, 20, 5, 6}, {1, 45, 8, 5},
        {1, 60, 4, 8}, {1, 75, 3, 8}, {1, 70, 5, 10, 8, 5}, {1, 150, 4, 20, 8, 10},
        {2, 8}, {2, 18, 6, 30}, {2, 4, 3, 2}, {2, 12, 3, 5, 11, 3}, {5, 3, 12, 2}, {3, 3, 6, 20},
        {}, {}, {}, {}, {}, {}, {}, {}, {}, {}
    };
    // {packedId, amount, ...} needed to craft the item
    private static short[][] materials = {
        {}, {}, {}, {}, {}, {}, {}, {},
        {}, {6, 3, 7, 1}, {6, 4, 7, 2}, {6, 6, 8, 1}, {7, 3}, {7, 1, 8, 2}, {6, 5, 8, 3}, {6, 8, 8, 4}, {7, 6, 8, 5}, {},
        {}, {}, {}, {}, {}, {},
        {}, {}, {}, {}, {}, {}, {}, {}, {}, {}
    };
    // effect id of each row, -1 for none
    private static byte[] effects = {
        0, 1, -1, 2, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    // per effect id: {kind (0 HP, 1 MP), amount}
    private static short[][] effectTable = {{0, 100}, {1, 50}, {0, 300}};

    int type;
    int id;
    int count;
    int star = 0;
    int gemId = -1;
    /** Hotkey row this item is bound to, -1 for none. */
    public byte hotkeySlot = -1;

    public Item(final int type, final int id, final int count) {
        this.type = type;
        this.id = id;
        this.count = count;
    }

    /**
     * Row of the packed id type * 1000 + id in the tables, or -1 when unknown.
     */
    private static int rowOf(final int type, final int id) {
        // An id must stay below 1000 so that fullNameOf can split the packed value back. For
        // example, type 4, id 7 packs to 4007.
        final int packed = type * 1000 + id;
        // A linear search over all rows, run on every lookup.
        for (int i = 0; i < Item.ids.length; ++i) {
            if (Item.ids[i] == packed) {
                return i;
            }
        }
        return -1;
    }

    public static String nameOf(final int type, final int id) {
        final int row = rowOf(type, id);
        return row < 0 ? "?" : Item.names[row];
    }

    public static String descriptionOf(final int type, final int id) {
        final int row = rowOf(type, id);
        return row < 0 ? "" : Item.descriptions[row];
    }

    /** Effect id of the item, -1 when it has none. */
    public static int effectIdOf(final int type, final int id) {
        final int row = rowOf(type, id);
        return row < 0 ? -1 : Item.effects[row];
    }

    public static int levelOf(final int type, final int id) {
        final int row = rowOf(type, id);
        return row < 0 ? 0 : Item.levels[row];
    }

    public static int iconOf(final int type, final int id) {
        final int row = rowOf(type, id);
        return row < 0 ? 0 : Item.icons[row];
    }

    public static short attrCountOf(final int type, final int id) {
        final int row = rowOf(type, id);
        return row < 0 ? 0 : (short)(Item.attrs[row].length / 2);
    }

    /** Attribute id of attribute i of the item, i below attrCountOf. */
    public static int attrTypeOf(final int type, final int id, final int i) {
        // Unlike the getters above, this does not catch an unknown item: rowOf returns -1 and the
        // array read throws ArrayIndexOutOfBoundsException.
        return Item.attrs[rowOf(type, id)][i * 2];
    }

    public static int attrValueOf(final int type, final int id, final int i) {
        return Item.attrs[rowOf(type, id)][i * 2 + 1];
    }

    /** Number of different materials the item's recipe needs. */
    public static short materialCountOf(final int type, final int id) {
        final int row = rowOf(type, id);
        return row < 0 ? 0 : (short)(Item.materials[row].length / 2);
    }

    /** Packed id of material i of the item's recipe, i below materialCountOf. */
    public static int materialIdOf(final int type, final int id, final int i) {
        // An unknown item throws here too, as in attrTypeOf.
        return Item.materials[rowOf(type, id)][i * 2];
    }

    public static short materialAmountOf(final int type, final int id, final int i) {
        return Item.materials[rowOf(type, id)][i * 2 + 1];
    }

    public static String fullNameOf(final int packed) {
        // 4007 splits into nameOf(4, 7). An empty id of -1 becomes type 0, id -1, and gives "?".
        return nameOf(packed / 1000, packed % 1000);
    }

    /**
     * Text of an effect, for example "Hồi phục 100 sinh lực". Unknown ids give an empty string.
     */
    public static String effectText(final int effectId) {
        if (effectId < 0 || effectId >= Item.effectTable.length) {
            return "";
        }
        // Any kind other than 0 reads as MP.
        return new StringBuffer().append("Hồi phục ").append(Item.effectTable[effectId][1])
                .append(Item.effectTable[effectId][0] == 0 ? " sinh lực" : " nội lực").toString();
    }

    /**
     * Colour markup for the title of an item with this many stars: orange from 7, blue from 4.
     */
    public static String starPrefix(final int star) {
        // 7 is checked before 4, so seven or more stars always give orange.
        if (star >= 7) {
            return "`cff8000";
        }
        if (star >= 4) {
            return "`c00a0ff";
        }
        return "";
    }

    /**
     * Flat bonus of star stars on one of the flat stats (attack 1, defence 2, physique 3, strength
     * 4, agility 5, HP 6): star * (grade + 4) / 4, doubled for attack and HP. Other attributes
     * and items without stars get 0.
     */
    public static int starBonus(final int attrType, final int itemType, final int grade, final int star) {
        if (star < 1 || attrType < 1 || attrType > 6) {
            return 0;
        }
        // Integer division applies. Three stars at grade 10 give 3 * 14 / 4 = 10, which doubles to
        // 20 for attack. One star at grade 1 gives 1.
        final int bonus = star * (grade + 4) / 4;
        return attrType == 1 || attrType == 6 ? bonus * 2 : bonus;
    }

    /**
     * Success rate of an enhance stone in tens of percent. 100 always succeeds, other items give 0.
     */
    public static int baseSuccessRate(final int packed) {
        switch (packed) {
            case 4006:
                return 5;
            case 4007:
                return 7;
            case 4008:
                return 9;
            case 4009:
                return 100;
            default:
                return 0;
        }
    }

    /** Equipment types, bought one at a time. */
    public static boolean isSingleBuy(final int type) {
        // Type 4, the gems and stones, is not a single buy.
        return type == 1 || type == 2 || type == 3 || type == 5 || type == 6;
    }

    /** Gems and stones. */
    public static boolean isSpecialItem(final int type) {
        return type == 4;
    }

    /** Consumables without an effect (materials, the treasure map) can't be used. */
    public static boolean isUnusable(final int type, final int id) {
        // A type 0 id missing from the tables is also unusable, because its effect id is -1.
        return type == 0 && effectIdOf(type, id) == -1;
    }

    /** Table price of a packed id, without any discount. */
    static int tablePriceOf(final int packed) {
        final int row = rowOf(packed / 1000, packed % 1000);
        // An unknown id costs 0.
        return row < 0 ? 0 : Item.prices[row];
    }

    /** Kind of an effect: 0 restores HP, 1 restores MP, -1 unknown. */
    static int effectKindOf(final int effectId) {
        if (effectId < 0 || effectId >= Item.effectTable.length) {
            return -1;
        }
        return Item.effectTable[effectId][0];
    }

    static int effectAmountOf(final int effectId) {
        if (effectId < 0 || effectId >= Item.effectTable.length) {
            return 0;
        }
        return Item.effectTable[effectId][1];
    }

    public int getType() {
        return this.type;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return nameOf(this.type, this.id);
    }

    public String getDescription() {
        return descriptionOf(this.type, this.id);
    }

    public int getIconId() {
        return iconOf(this.type, this.id);
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    /** Level needed to equip or use the item. */
    public int getLevel() {
        return levelOf(this.type, this.id);
    }

    /** Grade used by the star bonus, the same as the level. */
    public int getGrade() {
        return levelOf(this.type, this.id);
    }

    public int getStar() {
        return this.star;
    }

    /** Adds a star, up to 10. */
    public void raiseStar() {
        // Capped at 10 stars.
        if (this.star < 10) {
            ++this.star;
        }
    }

    /** Removes a star, down to 0. */
    public void lowerStar() {
        // Floored at 0 stars.
        if (this.star > 0) {
            --this.star;
        }
    }

    public int getEffectId() {
        return effectIdOf(this.type, this.id);
    }

    /** Packed id of the inlaid gem, -1 for none. */
    public int getGemId() {
        return this.gemId;
    }

    public int getAttrCount() {
        return attrCountOf(this.type, this.id);
    }

    public int getAttrType(final int i) {
        return attrTypeOf(this.type, this.id, i);
    }

    public int getAttrValue(final int i) {
        return attrValueOf(this.type, this.id, i);
    }
}
