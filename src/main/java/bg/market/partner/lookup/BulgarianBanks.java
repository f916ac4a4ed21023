package bg.market.partner.lookup;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The Bulgarian bank-code table: IBAN bank code → {@link Bank} (name + BIC).
 *
 * <p>The bank code is read structurally from the IBAN, so the bank name and BIC follow from it
 * without a guess.
 */
public final class BulgarianBanks {

    /** A bank the IBAN's bank code identifies. */
    public record Bank(String name, String bic) {}

    /**
     * Keys are four upper-case letters, matched against the upper-cased bank code. Map.ofEntries
     * builds an unmodifiable map and throws at class initialisation on a duplicate key or a null,
     * so a repeated code here fails at once.
     */
    private static final Map<String, Bank> BY_CODE = Map.ofEntries(
            Map.entry("BNBG", new Bank("Българска народна банка", "BNBGBGSF")),
            Map.entry("STSA", new Bank("Банка ДСК", "STSABGSF")),
            Map.entry("UNCR", new Bank("УниКредит Булбанк", "UNCRBGSF")),
            Map.entry("UBBS", new Bank("Обединена българска банка", "UBBSBGSF")),
            Map.entry("BPBI", new Bank("Юробанк България", "BPBIBGSF")),
            Map.entry("FINV", new Bank("Първа инвестиционна банка", "FINVBGSF")),
            Map.entry("CECB", new Bank("Централна кооперативна банка", "CECBBGSF")),
            Map.entry("BUIN", new Bank("Алианц Банк България", "BUINBGSF")),
            Map.entry("IORT", new Bank("Инвестбанк", "IORTBGSF")),
            Map.entry("IABG", new Bank("Интернешънъл Асет Банк", "IABGBGSF")),
            Map.entry("NASB", new Bank("Българска банка за развитие", "NASBBGSF")),
            Map.entry("BGUS", new Bank("Българо-американска кредитна банка", "BGUSBGSF")),
            Map.entry("CREX", new Bank("Токуда Банк", "CREXBGSF")),
            Map.entry("DEMI", new Bank("Търговска банка Д", "DEMIBGSF")),
            Map.entry("TEXI", new Bank("Тексим Банк", "TEXIBGSF")),
            Map.entry("PRCB", new Bank("ПроКредит Банк (България)", "PRCBBGSF")),
            Map.entry("SOMB", new Bank("Общинска банка", "SOMBBGSF")),
            Map.entry("TBIB", new Bank("ТИ БИ АЙ Банк", "TBIBBGSF")),
            Map.entry("CITI", new Bank("Ситибанк Европа АД, клон България", "CITIBGSF")),
            Map.entry("INGB", new Bank("ИНГ Банк Н.В. - клон София", "INGBBGSF")),
            Map.entry("BNPA", new Bank("БНП Париба С. А. - клон София", "BNPABGSX")),
            Map.entry("TCZB", new Bank("Те-Джи Зираат Банкасъ - клон София", "TCZBBGSF")),
            Map.entry("BIGK", new Bank("Бигбанк АС - клон България", "BIGKBGSF")),
            Map.entry("VGAG", new Bank("Варенголд Банк АГ, клон София", "VGAGBGSF")),
            Map.entry("INTF", new Bank("Айкарт", "INTFBGSF")));

    /**
     * Static lookups only; no instances.
     */
    private BulgarianBanks() {}

    /** The bank the given IBAN books into, or empty for a malformed IBAN or an unknown code. */
    public static Optional<Bank> byIban(String iban) {
        // A null canonical form is taken as a malformed IBAN. The substring below needs at least
        // eight characters, or it throws.
        String canonical = Contacts.iban(iban);
        if (canonical == null) {
            return Optional.empty();
        }
        // characters 0-3 are country and check digits, 4-7 the bank code
        return Optional.ofNullable(BY_CODE.get(canonical.substring(4, 8).toUpperCase(Locale.ROOT)));
    }
}
