package bg.market.partner.lookup;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Extraction of contact values (phone, email, website, IBAN, registration) from free text. */
public final class Contacts {

    private Contacts() {}

    // --- phone numbers ----------------------------------------------------

    private static final Pattern PHONE_RUN = Pattern.compile("(?:\\+|00)?\\d[\\d ./()-]*\\d");

    /**
     * Extract the first phone number as +359 followed by the national digits,
     * or as + and the digits for a foreign international number. Anything
     * that is not number-shaped is rejected rather than guessed at.
     */
    public static String phoneNumber(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = PHONE_RUN.matcher(text);
        if (!m.find()) {
            return null;
        }
        String run = m.group();
        // Only the first run is read; later numbers in the same text are ignored.
        String d = run.replaceAll("\\D", "");
        boolean international = run.startsWith("+") || run.startsWith("00");
        if (run.startsWith("00")) {
            d = d.substring(2);                 // 00 is an international prefix
        }
        // For a foreign number the 8 to 15 digit bounds are the whole check.
        if (international && !d.startsWith("359")) {
            // Other countries: keep as-is, lengths are too risky to interpret.
            return d.length() >= 8 && d.length() <= 15 ? "+" + d : null;
        }
        // A national run without a prefix drops 359 only when more than 9 digits follow, so a
        // 9-digit number that happens to start 359 is kept. Example: "+359 88 123 4567" gives
        // 881234567, returned as +359881234567.
        if (international || (d.startsWith("359") && d.length() > 9)) {
            d = d.substring(3);
        }
        // "0888 123 456" gives 888123456, returned as +359888123456.
        while (d.startsWith("0")) {
            d = d.substring(1);
        }
        // National digits are accepted between 6 and 12 long.
        return d.length() >= 6 && d.length() <= 12 ? "+359" + d : null;
    }

    /**
     * Reduces any stored form to the national digits, with the same stripping as phoneNumber, so
     * "+359881234567" and "0881234567" both give 881234567. Null gives "". Unlike phoneNumber, a
     * foreign 00 prefix is kept.
     */
    public static String nationalDigits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        if (d.startsWith("00359")) {
            d = d.substring(5);
        } else if (d.startsWith("359") && d.length() > 9) {
            d = d.substring(3);
        }
        while (d.startsWith("0")) {
            d = d.substring(1);
        }
        return d;
    }

    // --- email --------------------------------------------------------------

    private static final Pattern EMAIL_IN_TEXT = Pattern.compile(
            "[A-Za-z0-9][A-Za-z0-9._%+-]*@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    /**
     * The address when the bucket holds exactly one - the directory files a
     * firm's whole "&#1045;&#1084;&#1077;&#1081;&#1083;" column here, and
     * these buckets can hold whole email signatures (names, many
     * addresses). A single-address bucket is taken as the firm's own.
     */
    public static String emailAddress(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = EMAIL_IN_TEXT.matcher(text);
        if (!m.find()) {
            return null;
        }
        // Lowercased with Locale.ROOT so the result does not depend on the machine's locale.
        String address = m.group().toLowerCase(Locale.ROOT);
        // A second address anywhere in the text means the firm's own address is unclear, so
        // nothing is returned.
        return m.find() ? null : address;
    }

    // --- company (registration) number ---------------------------------------

    /**
     * Contact-field labels as the directories word them. Word-bounded, so
     * that the labels are not found inside ordinary words.
     */
    private static final Pattern CONTACT_WORD = Pattern.compile(
            "(?<![\\p{L}\\p{N}])(?:тел|телефон|tel|phone|gsm|моб|мобилен|mob|mobile|"
                    + "факс|fax|e-?mail|имейл|и-мейл|ел\\.?\\s?поща)(?!\\p{L})",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * A numeric run in a bucket: registrations are digits with an optional leading letter group,
     * which may end in a colon ("ЕИК: ...").
     */
    private static final Pattern REGISTRATION = Pattern.compile(
            "(?<![\\p{L}\\p{N}])(?:([A-Z\u0410-\u042f]{1,3})(?:: ?|[ -])?)?\\d+(?:[/.-]\\d+)*");

    /** Prefixes on numbers that are identifiers, not the food agency's registration. */
    private static final Set<String> NOT_REGISTRATION =
            Set.of("ЕИК", "EIK", "ДДС", "VAT", "ИН", "ТЕЛ", "TEL", "GSM", "МОБ", "MOB");

    /**
     * The food establishment's registration number, when the bucket named one.
     * Email addresses and phone-shaped runs are skipped, and runs whose
     * prefix marks another identifier or a contact field are refused; the
     * first remaining run of at least three digits is returned.
     */
    public static String registrationNumber(String text) {
        if (text == null) {
            return null;
        }
        // Email addresses must not become "registration numbers".
        String v = EMAIL_IN_TEXT.matcher(text).replaceAll(" | ");
        // A phone run is skipped when it looks like one and no registration
        // prefix precedes it; a contact-field label does not count as a prefix.
        StringBuilder rest = new StringBuilder();
        Matcher phone = PHONE_RUN.matcher(v);
        int from = 0;
        while (phone.find()) {
            // Runs that are kept are not cut out here; from only advances past runs that are
            // removed.
            if (!prefixed(v.substring(0, phone.start()))
                    && phoneLike(phone.group())) {
                // The separator gives REGISTRATION's lookbehind a non-letter, so digits on either
                // side of a removed phone stay apart.
                rest.append(v, from, phone.start()).append(" | ");
                from = phone.end();
            }
        }
        rest.append(v.substring(from));
        Matcher m = REGISTRATION.matcher(rest);
        while (m.find()) {
            // Digits are counted across separators, so "12/3" qualifies. The letter group must
            // match a listed prefix exactly, in capitals.
            if (m.group().replaceAll("\\D", "").length() >= 3
                    && (m.group(1) == null || !NOT_REGISTRATION.contains(m.group(1)))) {
                // Once the prefix of a match is refused, its digits are not tried again, because
                // find resumes after the whole match.
                return m.group().trim();
            }
        }
        return null;
    }

    /** A run reads as a phone: international form, or a national one starting 0 or 359. */
    private static boolean phoneLike(String run) {
        // "0888123456" (10 digits from 0) and "359881234567" (12 digits from 359) count as phones.
        // "12345" does not.
        String d = run.replaceAll("\\D", "");
        return run.startsWith("+")
                || run.startsWith("00")
                || (d.startsWith("359") && d.length() >= 11)
                || (d.startsWith("0") && d.length() >= 9);
    }

    /**
     * Only one to three capitals at the very end of the preceding text count, with at most one
     * space, dot or dash before the run.
     */
    private static final Pattern PREFIX_BEFORE =
            Pattern.compile("(?<![\\p{L}\\p{N}])([A-Z\u0410-\u042f]{1,3})[ .-]?$");

    /** Whether the capital letters right before a run are a prefix other than a contact-field label. */
    private static boolean prefixed(String before) {
        Matcher m = PREFIX_BEFORE.matcher(before);
        // A label such as ТЕЛ or GSM marks a phone, so the run can still be removed as one. Other
        // capitals keep it as a registration candidate.
        return m.find() && !CONTACT_WORD.matcher(m.group(1)).matches();
    }

    // --- website ------------------------------------------------------------

    private static final Pattern HOST = Pattern.compile(
            "(?:[\\p{L}\\p{N}](?:[\\p{L}\\p{N}-]*[\\p{L}\\p{N}])?\\.)+"
                    + "(?:\\p{L}{2,}|xn--[a-z0-9-]*[a-z0-9])");

    /** Top-level domains accepted for a firm's site (punycode ones are accepted as well). */
    private static final Set<String> TOP_LEVEL = Set.of(
            "bg", "бг", "com", "net", "org", "eu", "info", "biz", "io", "co",
            "shop", "store", "online", "site",
            "de", "gr", "ro", "tr", "rs", "mk", "uk", "it", "fr", "at", "ch",
            "nl", "pl", "cz", "sk", "hu", "ru", "ua", "us");

    /** Social and map hosts that describe where the firm posts, not who runs it. */
    private static final Set<String> NOT_A_FIRMS_SITE = Set.of(
            "facebook.com", "fb.com", "instagram.com", "linkedin.com",
            "tiktok.com", "youtube.com", "twitter.com", "x.com",
            "google.com", "goo.gl", "wa.me", "viber.com", "t.me");

    /**
     * The host of a website worth remembering, lowercased and without scheme,
     * path or port, or null. What it accepts is a domain, never arbitrary
     * text (and never an email: some buckets mislabel
     * "&#1025;&#1083;&#1077;&#1082;&#1090;&#1088;&#1086;&#1085;&#1085;&#1072; &#1087;&#1086;&#1097;&#1072;"
     * as the site).
     */
    public static String websiteHost(String text) {
        if (text == null) {
            return null;
        }
        String w = text.trim().toLowerCase(Locale.ROOT)
                .replaceFirst("^[a-z][a-z0-9+.-]*://", "");          // scheme
        int end = w.length();
        // The host ends at the first of these characters, so "firm.bg/contacts" and "firm.bg,
        // firm2.bg" both give firm.bg.
        for (char c : new char[]{'/', '?', '#', ' ', ','}) {        // path, note,…
            int i = w.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        w = w.substring(0, end);
        if (w.contains("@")) {
            return null;
        }
        w = w.replaceFirst(":\\d+$", "").replaceFirst("\\.$", "");  // port, trailing dot
        // 253 characters is the DNS limit for a full name.
        if (!HOST.matcher(w).matches() || w.length() > 253) {
            return null;
        }
        String last = w.substring(w.lastIndexOf('.') + 1);
        if (!TOP_LEVEL.contains(last) && !last.startsWith("xn--")) {
            return null;
        }
        // Social hosts, with or without "www." or "m.", are not the firm's own site.
        String bare = w.replaceFirst("^(?:www|m)\\.", "");
        return NOT_A_FIRMS_SITE.contains(bare) ? null : w;
    }

    // --- IBAN -----------------------------------------------------------------

    /**
     * The IBAN when the text, stripped of spacing, is exactly one valid
     * Bulgarian IBAN (22 characters); other formats are not accepted.
     */
    public static String iban(String text) {
        if (text == null) {
            return null;
        }
        String iban = text.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        // Only a BG prefix with 2 check digits, 4 letters and 14 letters or digits passes.
        if (iban.length() != 22 || !iban.matches("BG[0-9]{2}[A-Z]{4}[A-Z0-9]{14}")) {
            return null;
        }
        // mod-97 over the rearranged string with A-Z => 10..35.
        String rearranged = iban.substring(4) + iban.substring(0, 4);
        int rest = 0;
        for (char c : rearranged.toCharArray()) {
            int v = Character.isDigit(c) ? c - '0' : 10 + (c - 'A');
            // A letter (B = 11, G = 16) adds two decimal digits, hence ×100. The remainder stays
            // below 97, so rest×100+35 never overflows an int.
            rest = (v > 9 ? rest * 100 + v : rest * 10 + v) % 97;
        }
        // A valid IBAN leaves remainder 1.
        return rest == 1 ? iban : null;
    }
}
