package bg.market.partner.lookup;

/** The Bulgarian company id (ЕИК): 9 digits, 13 with a branch suffix. */
public final class EikNumber {

    private EikNumber() {}

    public enum Kind {
        /** An ordinary 9-digit company number. */
        EIK9,
        /** A 13-digit branch number (the first 9 are the company's own). */
        BRANCH13,
        /** 10 digits: a personal id, not a company number. */
        PERSONAL10,
        /** Wrong length or a failed control digit. */
        INVALID
    }

    public static String digits(String input) {
        return input == null ? "" : input.replaceAll("\\D", "");
    }

    /** The kind, judged by length and control digits. */
    public static Kind kind(String input) {
        // Non-digits are stripped first, so "123 456 786" is judged as 123456786.
        String d = digits(input);
        return switch (d.length()) {
            case 9 -> nineValid(d) ? Kind.EIK9 : Kind.INVALID;
            // Ten digits count as a personal id without any control check.
            case 10 -> Kind.PERSONAL10;
            case 13 -> nineValid(d.substring(0, 9)) && branchValid(d)
                    ? Kind.BRANCH13 : Kind.INVALID;
            default -> Kind.INVALID;
        };
    }

    /** Whether it is a well-formed company number (9 or 13 digits, control passes). */
    public static boolean valid(String input) {
        Kind k = kind(input);
        return k == Kind.EIK9 || k == Kind.BRANCH13;
    }

    /** Whether it at least has a company number shape (9 or 13 digits), without the control digits. */
    public static boolean wellFormed(String input) {
        // Length only; "000000000" passes here even if valid() refuses it.
        int n = digits(input).length();
        return n == 9 || n == 13;
    }

    private static final int[] BRANCH_WEIGHTS = {2, 7, 3, 5};
    private static final int[] BRANCH_WEIGHTS_AGAIN = {4, 9, 5, 7};

    /**
     * Expects at least 9 digits. Weights 1 to 8, then 3 to 10 if the remainder is 10. Example:
     * 1234 5678 gives 1+4+9+16+25+36+49+64 = 204, 204 % 11 = 6, so 123456786 passes.
     */
    static boolean nineValid(String d) {
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            sum += (d.charAt(i) - '0') * (i + 1);
        }
        int rest = sum % 11;
        if (rest == 10) {
            sum = 0;
            for (int i = 0; i < 8; i++) {
                sum += (d.charAt(i) - '0') * (i + 3);
            }
            rest = sum % 11;
            if (rest == 10) {
                rest = 0;
            }
        }
        return rest == d.charAt(8) - '0';
    }

    /**
     * The weights cover digits 9 to 12, which include the company's own control digit, and check
     * digit 13.
     */
    static boolean branchValid(String d) {
        int rest = weigh(d, BRANCH_WEIGHTS);
        if (rest == 10) {
            rest = weigh(d, BRANCH_WEIGHTS_AGAIN);
            if (rest == 10) {
                rest = 0;
            }
        }
        return rest == d.charAt(12) - '0';
    }

    private static int weigh(String d, int[] weights) {
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += (d.charAt(8 + i) - '0') * weights[i];
        }
        return sum % 11;
    }
}
