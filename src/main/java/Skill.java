/**
 * The 15 skills, ids 0..14, in the two skill trees of EnhanceScreen. The static tables hold the
 * names and texts, and an instance holds the skill's icon.
 */
public final class Skill {
    /**
     * The order of names fixes the skill ids and the size of the per-skill arrays. Every
     * prerequisite has a lower id than its skill, so learning in id order always meets them.
     */
    public static String[] names = {
        "Thái Cực Tâm Pháp", "Kim Cương Chưởng", "Thiết Bố Sam", "Kim Chung Tráo", "Lăng Ba Vi Bộ",
        "Cửu Âm Chân Kinh", "Hàng Long Thập Bát Chưởng", "Độc Cô Cửu Kiếm", "Nhất Dương Chỉ", "Lục Mạch Thần Kiếm",
        "Dịch Cân Kinh", "Càn Khôn Đại Na Di", "Thiên Sơn Chiết Mai Thủ", "Bắc Minh Thần Công", "Tiêu Dao Du"
    };
    public static String[] descriptions = {
        "Tâm pháp nhập môn, tăng nội lực.",
        "Chưởng pháp cương mãnh đánh một kẻ địch.",
        "Luyện thân như sắt, tăng phòng thủ.",
        "Chân khí hộ thể, giảm sát thương nhận vào.",
        "Bộ pháp linh hoạt, tăng nhanh nhẹn.",
        "Bí kíp võ học, tăng sinh mệnh.",
        "Mười tám chưởng rồng bay đánh kẻ địch phía trước.",
        "Kiếm pháp vô chiêu, đánh liên tiếp nhiều đòn.",
        "Điểm chỉ từ xa, gây choáng kẻ địch.",
        "Sáu đạo kiếm khí đánh kẻ địch ở xa.",
        "Luyện gân cốt, tăng thể lực.",
        "Chuyển lực đánh của kẻ địch trả lại.",
        "Cầm nã thủ pháp, khóa chặt kẻ địch.",
        "Hút nội lực của kẻ địch.",
        "Thân pháp tiêu dao, tăng tỉ lệ Crit."
    };
    /** Skill that must be learned first, -1 for none. */
    public static int[] prerequisites = {-1, -1, 0, 2, 2, 4, 1, 6, -1, 8, 9, -1, 9, 11, 12};

    // per skill: the label of its level bonus, the bonus per level and 1 when it is a percentage
    private static String[] levelLabels = {
        "Nội lực +", "Sát thương +", "Phòng thủ +", "Giảm sát thương +", "Nhanh nhẹn +",
        "Sinh mệnh +", "Sát thương +", "Sát thương +", "Gây choáng +", "Sát thương +",
        "Thể lực +", "Phản đòn +", "Sát thương +", "Hút nội lực +", "Tỉ lệ Crit +"
    };
    /**
     * levelLabels, levelSteps and levelPercent run parallel to names, one entry per skill id.
     */
    private static short[] levelSteps = {10, 10, 5, 2, 3, 30, 15, 12, 3, 20, 3, 4, 12, 5, 2};
    private static byte[] levelPercent = {0, 1, 0, 1, 0, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1};

    public int iconId;

    public Skill(final int id) {
        // Skill ids 0..14 get icon ids 100..114.
        this.iconId = 100 + id;
    }

    /**
     * Money needed to raise the skill to the given level.
     */
    public static int upgradeCost(final int skillId, final int level) {
        // Raising skill 3 to level 2 costs 200 + 60 = 260.
        return 100 * level + 20 * skillId;
    }

    /**
     * Bonus of a skill at a level, for example "Sát thương +30%". skillNumber is the skill id + 1.
     */
    public static String levelDescription(final int skillNumber, final int level) {
        // skillNumber is 1-based; 0 or anything above 15 indexes outside the tables and throws.
        final int skillId = skillNumber - 1;
        final StringBuffer text = new StringBuffer().append(Skill.levelLabels[skillId]).append(Skill.levelSteps[skillId] * level);
        // Only the percent flag adds the sign. Skill number 3 (id 2) at level 4 gives "Phòng thủ
        // +20" with no percent.
        if (Skill.levelPercent[skillId] == 1) {
            text.append("%");
        }
        return text.toString();
    }
}
