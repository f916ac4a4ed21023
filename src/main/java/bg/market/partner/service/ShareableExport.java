package bg.market.partner.service;

import bg.market.partner.domain.Partner;
import bg.market.partner.domain.PartnerFieldCandidate;
import bg.market.partner.domain.PartnerType;
import bg.market.partner.domain.SupplierDirectoryConsent;
import bg.market.partner.lookup.Contacts;
import bg.market.partner.lookup.EikNumber;
import bg.market.partner.lookup.FieldPolicy;
import bg.market.partner.repository.PartnerFieldCandidateRepository;
import bg.market.partner.repository.PartnerRepository;
import bg.market.partner.repository.SupplierDirectoryConsentRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds the supplier cards this market may share with others.
 *
 * <p>A card carries the bare identity (registration number, name), a
 * recognised legal form and the contact fields that may leave, each with the
 * kind of source that confirmed it. Natural persons are never exported; only
 * their numbers are reported as withheld. While the consent is off, no cards
 * are returned.
 */
@Service
public class ShareableExport {

    /** A shared field value together with the kind of source that confirmed it. */
    public record CardField(String value, String kind) {}

    /** A field value an operator rejected from a directory source. */
    public record Rejected(String field, String value) {}

    /**
     * Fields are keyed by the SHARED names in SHARED order. legalForm is null when the form is not
     * recognised.
     */
    public record Card(String eik, String name, String partnerType, String legalForm,
                       boolean automatic, Map<String, CardField> fields,
                       List<Rejected> rejected) {}

    /**
     * cards is empty while share is false; withheld is filled either way.
     */
    public record Result(boolean share, List<Card> cards, List<String> withheld) {}

    public record Consent(boolean share, String changedBy, Instant changedAt) {}

    /** Fields that may leave on a card, in card order. */
    static final List<String> SHARED = List.of(
        "phone", "phoneSecond", "email", "website", "bankAccount", "foodAgencyNumber");

    /** Reads each shared field off a partner. */
    private static final Map<String, Function<Partner, String>> GETTERS = Map.of(
        "phone", Partner::getPhone,
        "phoneSecond", Partner::getPhoneSecond,
        "email", Partner::getEmail,
        "website", Partner::getWebsite,
        "bankAccount", Partner::getBankAccount,
        "foodAgencyNumber", Partner::getFoodAgencyNumber);

    private final PartnerRepository partners;
    private final PartnerFieldCandidateRepository candidates;
    private final SupplierDirectoryConsentRepository consents;
    private final StampingSince stampingSince;

    public ShareableExport(PartnerRepository partners,
                           PartnerFieldCandidateRepository candidates,
                           SupplierDirectoryConsentRepository consents,
                           StampingSince stampingSince) {
        this.partners = partners;
        this.candidates = candidates;
        this.consents = consents;
        this.stampingSince = stampingSince;
    }

    @Transactional(readOnly = true)
    public Consent consent() {
        return consents.findById(SupplierDirectoryConsent.SINGLETON_ID)
            .map(c -> new Consent(c.isShare(), c.getChangedBy(), c.getChangedAt()))
            // No consent row yet: sharing is on by default.
            .orElse(new Consent(true, null, null));
    }

    @Transactional
    public Consent setConsent(boolean share, String by) {
        // One row under SINGLETON_ID holds the consent; the first change creates it.
        SupplierDirectoryConsent row = consents.findById(SupplierDirectoryConsent.SINGLETON_ID)
            .orElseGet(() -> SupplierDirectoryConsent.builder()
                .id(SupplierDirectoryConsent.SINGLETON_ID).build());
        row.setShare(share);
        row.setChangedBy(by);
        row.setChangedAt(Instant.now());
        consents.save(row);
        return new Consent(share, by, row.getChangedAt());
    }

    @Transactional(readOnly = true)
    public Result export() {
        boolean share = consent().share();
        List<Card> cards = new ArrayList<>();
        List<String> withheld = new ArrayList<>();
        // Only active suppliers are considered.
        for (Partner p : partners.findBySupplierTrueAndActiveTrue()) {
            String eik = EikNumber.digits(p.getEik());
            // A number with no digits is skipped entirely, not even reported as withheld.
            if (eik.isEmpty()) continue;
            // Natural persons never leave; only their number is reported as withheld.
            if (naturalPerson(p)) {
                // Checked before consent and validity, so withheld may hold numbers that
                // EikNumber.valid rejects.
                withheld.add(eik);
                continue;
            }
            // A card goes only while the consent is on and the number is valid.
            if (!share || !EikNumber.valid(eik)) continue;
            cards.add(card(p, eik));
        }
        // Withheld numbers are reported whether or not sharing is on.
        return new Result(share, share ? cards : List.of(), withheld);
    }

    Card card(Partner p, String eik) {
        // Newest first matters: kindOf takes the first matching candidate, so the most recently
        // seen one decides the kind.
        List<PartnerFieldCandidate> rows = candidates.findByPartnerIdOrderBySeenAtDesc(p.getId());
        // A card created at or after stampingSince counts unconfirmed values as typed. A null
        // creation time counts them as other.
        boolean unstampedIsTyped = p.getCreatedAt() != null
            && !p.getCreatedAt().isBefore(stampingSince.get());
        Map<String, CardField> fields = new LinkedHashMap<>();
        for (String field : SHARED) {
            String value = trimToNull(GETTERS.get(field).apply(p));
            if (value == null || !shareable(field, value, eik)) continue;
            String kind = kindOf(field, value, rows, unstampedIsTyped);
            // The value leaves in its normalised form; what cannot be
            // normalised does not leave.
            String leaving = outgoing(field, value);
            if (leaving == null) continue;
            // A mobile number leaves only when it came from a document.
            boolean mobile = (field.equals("phone") || field.equals("phoneSecond"))
                && mobile(leaving);
            // Checked on the normalised value, so a mobile written with a country code or spaces
            // is still caught.
            if (mobile && !"DOCUMENT".equals(kind)) continue;
            fields.put(field, new CardField(leaving, kind));
        }
        // Values an operator rejected from a directory source travel along.
        List<Rejected> rejected = new ArrayList<>();
        for (PartnerFieldCandidate row : rows) {
            if (row.getStatus() != PartnerFieldCandidate.Status.REJECTED
                    || !SHARED.contains(row.getField())) continue;
            // Only rejections from directory sources travel; rejected values from other kinds of
            // source stay.
            if (FieldPolicy.kindOf(row.getSource()) != FieldPolicy.Kind.DIRECTORY) continue;
            String leaving = outgoing(row.getField(), row.getValue());
            if (leaving != null) rejected.add(new Rejected(row.getField(), leaving));
        }
        return new Card(eik, p.getName(),
            p.getType() == null ? null : p.getType().name(),
            legalForm(p.getLegalForm()),
            PartnerService.isAutomatic(p.getNotes()),
            fields, rejected);
    }

    /** Legal forms that may travel on a card. */
    private static final Set<String> LEGAL_FORMS = Set.of(
        "ЕТ", "ЗП", "ЕООД", "ООД", "ЕАД", "АД", "СД", "КД", "КДА", "КООП", "ДЗЗД",
        "СДРУЖЕНИЕ", "ФОНДАЦИЯ", "ЧИТАЛИЩЕ", "КООПЕРАЦИЯ", "КЛОН");

    /** The normalised legal form, or null when it is not a recognised one. */
    static String legalForm(String raw) {
        if (raw == null) return null;
        // Example: "е.о.о.д." becomes "ЕООД". Only the Latin "ET" is mapped; other Latin spellings
        // return null.
        String form = raw.toUpperCase(Locale.ROOT)
            .replaceAll("[\\s.]", "");
        if (form.equals("ET")) form = "ЕТ"; // Latin look-alike of the Cyrillic form
        return LEGAL_FORMS.contains(form) ? form : null;
    }

    /**
     * The kind of source that confirmed the value, read from the card's field
     * candidates. Without a matching candidate the value counts as typed when
     * the card was created since stamping began, otherwise as other.
     */
    static String kindOf(String field, String value,
                                 List<PartnerFieldCandidate> rows, boolean unstampedIsTyped) {
        // The first matching candidate decides, even when later rows would give another kind.
        for (PartnerFieldCandidate row : rows) {
            if (!row.getField().equals(field)
                    || !FieldPolicy.same(field, row.getValue(), value)) continue;
            // Only filled or accepted candidates confirm a value.
            if (row.getStatus() != PartnerFieldCandidate.Status.FILLED
                    && row.getStatus() != PartnerFieldCandidate.Status.ACCEPTED) continue;
            return switch (FieldPolicy.kindOf(row.getSource())) {
                case DOCUMENT -> "DOCUMENT";
                case REGISTER -> "REGISTER";
                case VIES -> "VIES";
                case DIRECTORY -> "DIRECTORY";
                // An accepted value from an unclassified source counts as typed; a filled one
                // counts as other.
                case OTHER -> row.getStatus() == PartnerFieldCandidate.Status.ACCEPTED
                    ? "TYPED" : "OTHER";
            };
        }
        return unstampedIsTyped ? "TYPED" : "OTHER";
    }

    /**
     * A Bulgarian mobile number: nine national digits starting with 87, 88,
     * 89, 98 or 99, with or without the country code and leading zeros.
     */
    static boolean mobile(String phone) {
        // Example: "+359 88 123 4567" gives "359881234567". That is longer than 9, so "359" is
        // dropped, leaving "881234567": 9 digits starting 88, so true. "0888 123 456" loses its
        // leading zero and also passes. The length check keeps a nine-digit national number that
        // starts with 359 intact.
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        if (d.startsWith("00359")) d = d.substring(5);
        else if (d.startsWith("359") && d.length() > 9) d = d.substring(3);
        while (d.startsWith("0")) d = d.substring(1);
        return d.length() == 9
            && (d.startsWith("87") || d.startsWith("88") || d.startsWith("89")
                || d.startsWith("98") || d.startsWith("99"));
    }

    /**
     * A natural person: an individual partner, a sole-trader or agricultural
     * producer legal form, or a sole-trader form in the name.
     */
    static boolean naturalPerson(Partner p) {
        if (p.getType() == PartnerType.INDIVIDUAL) return true;
        // As in legalForm(), dots and spaces are dropped, so "Е.Т." and "З. П." match too.
        String form = p.getLegalForm() == null
            ? "" : p.getLegalForm().replaceAll("[\\s.]", "").toUpperCase(Locale.ROOT);
        // "ET" in Latin letters is accepted alongside the Cyrillic form.
        if (form.equals("ЕТ") || form.equals("ET") || form.equals("ЗП")) return true;
        return soleTraderName(p.getName());
    }

    /** A sole-trader form at the start of the name or closing it. */
    private static final Pattern SOLE_TRADER = Pattern.compile(
        "^\\s*[\"„“']?\\s*(?:ЕТ|ЗП|Е\\.Т\\.|З\\.П\\.)[\\s\"„“'.-]"
            + "|(?:\\s|-)ЕТ\\.?\\s*$",
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * "ЕТ Агро" matches the first branch and "Агро - ЕТ" the second. "ЕТНА" does not match,
     * because the form must be followed by a space, quote, dot or dash.
     */
    static boolean soleTraderName(String name) {
        return name != null && SOLE_TRADER.matcher(name).find();
    }

    /** Whether a field value may leave on a card. */
    static boolean shareable(String field, String value, String eik) {
        return switch (field) {
            // A null from emailAddress reads as not a business address.
            case "email" -> businessEmail(Contacts.emailAddress(value));
            // A phone is shareable only when it can be normalised.
            case "phone", "phoneSecond" -> Contacts.phoneNumber(value) != null;
            // card() only passes SHARED fields, so there the remaining fields are always
            // shareable.
            default -> SHARED.contains(field);
        };
    }

    /**
     * The value as it leaves — in the form a consumer will read, not the form
     * it came in. Null where nothing usable survives.
     */
    static String outgoing(String field, String value) {
        if (value == null || value.isBlank()) return null;
        return switch (field) {
            case "phone", "phoneSecond" -> Contacts.phoneNumber(value);
            case "email" -> Contacts.emailAddress(value);
            case "website" -> Contacts.websiteHost(value);
            case "bankAccount" -> Contacts.iban(value);
            case "foodAgencyNumber" -> Contacts.registrationNumber(value);
            default -> null;
        };
    }

    /** Free mail providers; an address there is never treated as a firm's. */
    static final Set<String> FREE_MAIL = Set.of(
        "abv.bg", "gmail.com", "googlemail.com", "yahoo.com", "yahoo.co.uk",
        "mail.bg", "dir.bg", "hotmail.com", "outlook.com", "live.com", "msn.com",
        "icloud.com", "me.com", "yandex.ru", "yandex.com", "mail.ru", "gbg.bg",
        "inbox.bg", "online.bg", "aol.com", "protonmail.com", "proton.me",
        "gmx.com", "gmx.net", "data.bg", "bitex.bg", "mbox.contact.bg",
        "zoho.com", "web.de");

    /** Mailbox names that stand for a desk rather than a person. */
    static final Set<String> ROLES = Set.of(
        "office", "info", "sales", "sale", "orders", "order", "poruchki", "porachki", "zayavki",
        "zaiavki", "kontakt", "kontakti", "contact", "contacts", "schetovodstvo", "accounting", "accounts",
        "sklad", "warehouse", "support", "hello", "mail", "admin", "firma", "magazin", "dostavki",
        "delivery", "targovia", "trade", "export", "import", "service", "servis", "buh",
        "buhgalteria", "counting", "finance", "finansi", "invoice", "invoices", "faktura",
        "fakturi", "logistics", "logistika", "marketing", "oferti", "offers", "reception", "purchase",
        "purchasing", "procurement", "retail", "wholesale", "edro", "trgovia", "bg", "shop", "store",
        "team", "obekt", "proizvodstvo", "production", "tehnolog");

    static boolean businessEmail(String email) {
        String e = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
        int at = e.indexOf('@');
        // Exactly one "@", neither first nor last.
        if (at <= 0 || at != e.lastIndexOf('@') || at == e.length() - 1) return false;
        String local = e.substring(0, at);
        String domain = e.substring(at + 1);
        if (FREE_MAIL.contains(domain) || !domain.contains(".")) return false;
        // A role word may carry a trailing number (sales2); a mailbox named like
        // the domain itself also counts as the firm's.
        String first = local.split("[._+-]")[0].replaceAll("\\d+$", "");
        String domainName = domain.substring(0, domain.indexOf('.'));
        return ROLES.contains(first) || local.equals(domainName);
    }

    private static String trimToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
