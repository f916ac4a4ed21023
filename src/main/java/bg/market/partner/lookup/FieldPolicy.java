package bg.market.partner.lookup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Политиката "кои източници за коя информация са по-пълни/по-точни".
 * Абстрактна (не пипа базата данни), та може да се настройва в едно място.
 *
 * За всяко поле има подредба на източниците (регистър, VIES, обща база,
 * документ); най-предният източник със стойност печели, останалите се пазят
 * като алтернативи или предложения.
 */
public final class FieldPolicy {

    /**
     * Both labels are classified as Kind.DIRECTORY, but kindOf matches its own literal prefixes
     * rather than these constants, so a change to a label must be made in kindOf as well.
     */
    public static final String DIRECTORY = "обща база";
    public static final String CATALOGUE = "общ каталог";

    /**
     * Declaration order carries no priority; per-field priority comes only from ORDER.
     */
    public enum Kind { REGISTER, VIES, DIRECTORY, DOCUMENT, OTHER }

    /** Един взет източник - стойността и от кой регистър дойде. */
    public record Seen(String value, String source) {
        /**
         * The kind is recomputed from the source label on every call, so labels must keep the
         * prefixes that kindOf checks.
         */
        public Kind kind() { return FieldPolicy.kindOf(source); }
    }

    /** Изборът + останалото за съхранение. */
    public record Choice(Seen best, List<Seen> offers, List<Seen> alternatives) {
        /**
         * Shared empty result, used when there is no field, no input or no priority list; its
         * lists are immutable.
         */
        public static final Choice NONE = new Choice(null, List.of(), List.of());
    }

    private FieldPolicy() {}

    /**
     * Matches by prefix after trimming, so labels may carry suffixes. Null or unknown labels
     * become OTHER, which no ORDER list contains, so choose always drops them.
     */
    public static Kind kindOf(String source) {
        if (source == null) return Kind.OTHER;
        String s = source.trim();
        if (s.startsWith("Търговски регистър")) return Kind.REGISTER;
        if (s.startsWith("ДДС регистър (VIES)")) return Kind.VIES;
        if (s.startsWith("обща база") || s.startsWith("общ каталог")) return Kind.DIRECTORY;
        if (s.startsWith("документ")) return Kind.DOCUMENT;
        return Kind.OTHER;
    }

    /**
     * Приоритет за полето: от най-напред към най-последно. Източник, който
     * го няма в списъка за дадено поле, не се взима предвид за него.
     */
    private static final Map<String, List<Kind>> ORDER = Map.ofEntries(
            // фирмени данни
            Map.entry("name",               List.of(Kind.REGISTER, Kind.VIES, Kind.DIRECTORY, Kind.DOCUMENT)),
            Map.entry("legalForm",          List.of(Kind.REGISTER, Kind.DIRECTORY)),
            Map.entry("vatNumber",          List.of(Kind.VIES, Kind.DOCUMENT, Kind.DIRECTORY)),
            Map.entry("registeredAddress",  List.of(Kind.REGISTER, Kind.VIES, Kind.DIRECTORY, Kind.DOCUMENT)),
            Map.entry("correspondenceAddress", List.of(Kind.REGISTER, Kind.DIRECTORY)),
            Map.entry("address",            List.of(Kind.DOCUMENT, Kind.DIRECTORY)),
            Map.entry("city",               List.of(Kind.DOCUMENT, Kind.DIRECTORY, Kind.REGISTER, Kind.VIES)),
            Map.entry("managerName",        List.of(Kind.REGISTER)),
            // МОЛ и лице за контакт - само от документ; контактите - първо от документа
            Map.entry("mol",                List.of(Kind.DOCUMENT)),
            Map.entry("contactPerson",      List.of(Kind.DOCUMENT)),
            Map.entry("phone",              List.of(Kind.DOCUMENT, Kind.DIRECTORY, Kind.REGISTER)),
            Map.entry("phoneSecond",        List.of(Kind.DOCUMENT, Kind.DIRECTORY, Kind.REGISTER)),
            Map.entry("email",              List.of(Kind.DOCUMENT, Kind.DIRECTORY, Kind.REGISTER)),
            Map.entry("website",            List.of(Kind.DOCUMENT, Kind.REGISTER, Kind.DIRECTORY)),
            Map.entry("bankAccount",        List.of(Kind.DOCUMENT, Kind.DIRECTORY)),
            Map.entry("bankName",           List.of(Kind.DOCUMENT, Kind.DIRECTORY)),
            Map.entry("bic",                List.of(Kind.DOCUMENT, Kind.DIRECTORY)),
            Map.entry("foodAgencyNumber",   List.of(Kind.DOCUMENT, Kind.DIRECTORY)));

    /** Полета, които общата база НИКОГА не избира - само предлага. */
    private static final Set<String> OFFER_ONLY_FROM_DIRECTORY = Set.of("bankAccount", "bankName", "bic", "foodAgencyNumber");

    /** Полета, които само се попълват, без да се презаписва налична стойност. */
    public static final Set<String> FILL_ONLY =
            Set.of("city", "phone", "phoneSecond", "email", "website", "address");

    /** Приоритетът на източниците за полето; празен, ако полето не е познато. */
    public static List<Kind> order(String field) {
        // An unknown field gets an empty list, which makes choose return Choice.NONE.
        return ORDER.getOrDefault(field, List.of());
    }

    /** Дали източникът за полето само предлага стойност, без да я избира (общата база). */
    public static boolean offerOnly(String field, Kind kind) {
        // Only directory values of the four offer-only fields are held back; every other kind can
        // still win those fields.
        return kind == Kind.DIRECTORY && OFFER_ONLY_FROM_DIRECTORY.contains(field);
    }

    /**
     * Picks the winner for one field. Blank values and kinds not listed for the field are dropped,
     * and the rest are trimmed and ranked. best can be null: for bankAccount seen only from the
     * directory, best is null and that value is the single offer.
     */
    public static Choice choose(String field, List<Seen> seen) {
        List<Kind> order = order(field);
        if (seen == null || seen.isEmpty() || order.isEmpty()) return Choice.NONE;

        // По-висок приоритет = индекс по-малък. Дедупликация: еднаквите стойност не
        // се показват повторно.
        List<Seen> ranked = new ArrayList<>();
        for (Seen s : seen) {
            if (s == null || s.value() == null || s.value().isBlank()) continue;
            if (!order.contains(s.kind())) continue;
            // Builds a trimmed copy and leaves the caller's Seen untouched.
            ranked.add(new Seen(s.value().trim(), s.source()));
        }
        // List.sort is stable, so values of the same kind keep their input order.
        ranked.sort(Comparator.comparingInt(s -> order.indexOf(s.kind())));

        // Най-добрият източник, който може да попълва полето (не "оферта").
        Seen best = null;
        for (Seen s : ranked) {
            if (!offerOnly(field, s.kind())) { best = s; break; }
        }

        List<Seen> offers = new ArrayList<>();
        List<Seen> alternatives = new ArrayList<>();
        for (Seen s : ranked) {
            // This is an identity check; best is an element of ranked.
            if (s == best) continue;
            // A value equal to the winner, after field-specific normalising, is not offered again.
            if (best != null && same(field, best.value(), s.value())) continue;
            List<Seen> into = offerOnly(field, s.kind()) ? offers : alternatives;
            // Duplicates are removed within each list separately. The same value can therefore sit
            // in both offers and alternatives.
            if (into.stream().noneMatch(o -> same(field, o.value(), s.value()))) into.add(s);
        }
        return new Choice(best, offers, alternatives);
    }

    /** Еднакви стойности ли са (без да се интересуваме от форматирането). */
    public static boolean same(String field, String a, String b) {
        // Two nulls are equal; a null and a value never are.
        if (a == null || b == null) return a == null && b == null;
        return switch (field) {
            // Compared through Contacts.nationalDigits. An empty result is never equal to
            // anything, including another empty result.
            case "phone", "phoneSecond" ->
                    !Contacts.nationalDigits(a).isEmpty()
                            && Contacts.nationalDigits(a).equals(Contacts.nationalDigits(b));
            // Digits only: "BG123456789" equals "123 456 789". A value with no digits matches
            // nothing.
            case "eik", "vatNumber", "foodAgencyNumber" -> {
                String x = a.replaceAll("\\D", "");
                yield !x.isEmpty() && x.equals(b.replaceAll("\\D", ""));
            }
            // Letters and digits only, ignoring case: "BG80 BNBG" equals "bg80bnbg".
            case "bankAccount", "bic" ->
                    a.replaceAll("[^\\p{L}\\p{N}]", "").equalsIgnoreCase(b.replaceAll("[^\\p{L}\\p{N}]", ""));
            // "тех-ООД" and "Тех ООД" both become "ТЕХ ООД".
            default -> loose(a).equals(loose(b));
        };
    }

    /** Не-буквено-цифрово -> интервал, главни, нормализирани празнини. */
    private static String loose(String s) {
        // Locale.ROOT keeps case mapping independent of the JVM's default locale.
        return s.toUpperCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** Правна форма от края на името ("Тех ООД" -> ООД). */
    private static final Pattern FORM_AT_END =
            Pattern.compile(
                    "(?:^|[\\s\"'„“”-])(ЕООД|ООД|ЕАД|АД|КДА|КД|СД|ЕТ)\\.?\\s*$",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /** Има ли правна форма в началото на фирмата (форма отпред - рядко, но е). */
    private static final Pattern FORM_AT_START =
            Pattern.compile(
                    "^\\s*(ЕТ)\\s", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * The form at the end wins over ЕТ at the start. Both match case-insensitively and are
     * returned upper-cased, e.g. "Тех ood." gives nothing but "Тех оод." gives "ООД". Null or
     * blank input gives null.
     */
    public static String legalFormOf(String name) {
        if (name == null || name.isBlank()) return null;
        Matcher end = FORM_AT_END.matcher(name.trim());
        if (end.find()) return end.group(1).toUpperCase(Locale.ROOT);
        // Only ЕТ is recognised at the front, and it must be followed by whitespace: "ЕТ Иван"
        // gives "ЕТ".
        Matcher start = FORM_AT_START.matcher(name);
        return start.find() ? start.group(1).toUpperCase(Locale.ROOT) : null;
    }
}
