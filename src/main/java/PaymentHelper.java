/**
 * The purchases offered by the enhance screen's dialogs. Each one charges its own code through the
 * SMS billing service; a refusal hands the screen back, a payment grants what was bought.
 */
public final class PaymentHelper {
    private static final int MONEY_AMOUNT = 10000;

    private PaymentHelper() {
    }

    /**
     * System menu row 0: leaves the menu and opens the stand-alone buy/sell shop.
     */
    public static void openShop() {
        GameCanvas.systemMenuOpen = false;
        EnhanceScreen.state = 0;
        EnhanceScreen.getInstance().openShop();
    }

    public static void unlockInlay() {
        if (PaymentHelper.charge("SMS_INLAY")) {
            GameCanvas.inlayUnlocked = 1;
        }
        // The screen is handed back whether the charge was paid or refused.
        EnhanceScreen.getInstance().cancel();
    }

    public static void buyDiscountCard() {
        if (PaymentHelper.charge("SMS_DISCOUNT_CARD")) {
            GameCanvas.storeMode = 1;
            // Reloaded so the open shop list is rebuilt under store mode 1.
            EnhanceScreen.getInstance().loadShopItems(GameCanvas.shopIndex);
        }
        EnhanceScreen.getInstance().cancel();
    }

    public static void buyMoney() {
        if (PaymentHelper.charge("SMS_MONEY")) {
            GameCanvas.player.addMoney(PaymentHelper.MONEY_AMOUNT);
        }
        EnhanceScreen.getInstance().cancel();
    }

    /**
     * The super stone. Paid, it goes to the bag and the waiting enhance dialog is rebuilt.
     */
    public static void buySuperStone() {
        // The stone is added only after a payment. If addItems returns false, the dialog is
        // cancelled just as for a refusal.
        if (PaymentHelper.charge("SMS_SUPER_STONE") && GameCanvas.player.addItems(4, 9, 1)) {
            // The method returns without cancel so the waiting enhance dialog stays open.
            EnhanceScreen.getInstance().confirmPending = true;
            return;
        }
        EnhanceScreen.getInstance().cancel();
    }

    /**
     * Sends the charge and tells the player what came of it.
     */
    private static boolean charge(final String code) {
        final boolean paid = SmsBilling.charge(code);
        // The "|" puts the refusal message on two toast lines.
        GameCanvas.showToast(paid ? "Giao dịch thành công" : "Giao dịch thất bại|Chưa thanh toán", 1, 0);
        return paid;
    }
}
