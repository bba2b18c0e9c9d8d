/**
 * Stand-in for the SMS billing service that the game charges its purchases through (an outside
 * service that can't be had here). It answers every charge unpaid; only a test's own call to
 * answerPaid can make it answer paid.
 */
public final class SmsBilling {
    private static boolean paid = false;

    private SmsBilling() {
    }

    /**
     * Asks for the charge of one purchase code; true only when it was paid.
     */
    public static boolean charge(final String code) {
        return code != null && SmsBilling.paid;
    }

    /**
     * For tests only: makes every later charge answer paid (true) or unpaid (false).
     */
    public static void answerPaid(final boolean value) {
        SmsBilling.paid = value;
    }
}
