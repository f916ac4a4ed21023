package bg.market.partner.lookup;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a combined Bulgarian-style address string into its post code and settlement
 * ({@code city}), and joins separate address parts back into one printable line.
 *
 * <p>Best effort: for an address that names no settlement, {@link #cityOf} returns null.
 */
public final class BulgarianAddress {

    /**
     * The settlement marker a Bulgarian printed address carries before its name: {@code гр.},
     * {@code град}, {@code с.}, {@code село}. Matched at the start of the string as well as after
     * whitespace, a comma or a semicolon. A word marker must end there, so "Градинска" is no marker.
     */
    private static final Pattern TOWN = Pattern.compile(
            "(?:^|[\\s,;])(?:гр\\.|град(?!\\p{L})|с\\.|село(?!\\p{L}))\\s*([\\p{L}][\\p{L}\\-]*(?:\\s+[\\p{L}][\\p{L}\\-]*)*)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /** A four-digit post code at the end of an address, not part of a longer number. */
    private static final Pattern POST_CODE =
            Pattern.compile("(?:^|\\D)(\\d{4})\\s*$");

    private BulgarianAddress() {}

    /** The settlement named by {@code гр./град/с./село}, title-cased, or null when none is named. */
    public static String cityOf(String raw) {
        if (raw == null) {
            return null;
        }
        // Whitespace runs, line breaks included, collapse to one space first, so "гр.\n Стара
        // Загора" matches as the single name "Стара Загора".
        String line = raw.replaceAll("\\s+", " ").trim();
        Matcher m = TOWN.matcher(line);
        // When several markers occur, the last one wins.
        String last = null;
        while (m.find()) {
            last = m.group(1).trim();
        }
        return last == null ? null : titleCase(last);
    }

    /** The trailing four-digit post code of a printed address, or null. */
    public static String postCodeOf(String raw) {
        if (raw == null) {
            return null;
        }
        // The non-digit before the four digits stops a longer trailing number from matching:
        // "Sofia 1000" gives "1000", "ref 12345" gives null.
        Matcher m = POST_CODE.matcher(raw.trim());
        return m.find() ? m.group(1) : null;
    }

    /**
     * Joins the non-blank parts, trimmed, into one line separated by ", "; null when every part is
     * blank.
     */
    public static String join(String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            // The separator goes only before the second and later parts.
            out.append(out.isEmpty() ? "" : ", ").append(part.trim());
        }
        // Input where every part is blank, or no parts at all, gives null, never an empty string.
        return out.isEmpty() ? null : out.toString();
    }

    /**
     * Title-cases an ALL-CAPITAL settlement name. A mixed-case name is left as the source wrote it.
     */
    static String titleCase(String town) {
        if (town == null || town.isBlank()) {
            return town;
        }
        // A name counts as shouted only if it has at least one cased letter. A string with none
        // equals both its upper and lower case, so it is returned unchanged.
        boolean shouted = town.equals(town.toUpperCase(Locale.ROOT))
                && !town.equals(town.toLowerCase(Locale.ROOT));
        if (!shouted) {
            return town;
        }
        StringBuilder out = new StringBuilder();
        boolean start = true;
        for (char c : town.toCharArray()) {
            if (Character.isLetter(c)) {
                out.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
                start = false;
            } else {
                out.append(c);
                // Any non-letter, such as a space or a hyphen, starts a new word: "ВЕЛИКО-ТЪРНОВО"
                // becomes "Велико-Търново".
                start = true;
            }
        }
        return out.toString();
    }
}
