package bg.market.partner.service;

import bg.market.partner.dto.FromEikRequest;
import bg.market.partner.lookup.CompanyLookupResponse;
import bg.market.partner.lookup.FieldPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decides which value goes into each field of a partner card created from an
 * EIK, out of what the cashier typed, what a document said and what the
 * registry lookup answered.
 *
 * A typed value always wins. Otherwise the value chosen by {@link FieldPolicy}
 * is used. Differing values are kept in {@link #pending} and, for the
 * policy's offers, in {@link #offered}.
 */
final class FromEikPlan {

    /** A value for a field and where it was found; a null source means typed. */
    record Pick(String field, String value, String source) {}

    /**
     * Phone and phoneSecond are listed here but skipped by the main loop and planned in
     * planPhones.
     */
    static final List<String> FIELDS = List.of("name", "legalForm", "vatNumber",
            "registeredAddress", "correspondenceAddress", "address", "city",
            "managerName", "mol", "contactPerson", "phone", "phoneSecond", "email",
            "website", "bankAccount", "bankName", "bic", "foodAgencyNumber");

    /** Fields taken only from what the cashier typed. */
    static final List<String> TYPED_ONLY = List.of("agentName", "agentPhone",
            "agentEmail", "deliveryDays", "paymentTerms", "country");

    /** The value chosen for each field. */
    final Map<String, Pick> values = new LinkedHashMap<>();

    /** Values that were not applied but differ from the chosen ones. */
    final List<Pick> pending = new ArrayList<>();

    /** Offers from the sources that were not filled in. */
    final List<Pick> offered = new ArrayList<>();

    /**
     * Instances come only from of().
     */
    private FromEikPlan() {
    }

    /**
     * Null when no value was chosen for the field.
     */
    String value(String field) {
        Pick p = values.get(field);
        return p == null ? null : p.value();
    }

    /**
     * Every argument may be null. Maps and offers default to empty, and a blank documentSource
     * becomes "документ".
     */
    static FromEikPlan of(Map<String, String> typed, Map<String, String> document,
                          String documentSource, CompanyLookupResponse answer,
                          Collection<FromEikRequest.AcceptedOffer> acceptedOffers) {
        FromEikPlan plan = new FromEikPlan();
        Map<String, String> t = typed == null ? Map.of() : typed;
        Map<String, String> doc = document == null ? Map.of() : document;
        String docSource = documentSource == null || documentSource.isBlank()
                ? "документ" : documentSource.trim();

        // Offer values the cashier already accepted, per field.
        Map<String, List<String>> ticked = new LinkedHashMap<>();
        for (var a : acceptedOffers == null ? List.<FromEikRequest.AcceptedOffer>of()
                : acceptedOffers) {
            // Accepted offers with no field or a blank value are dropped. Values are trimmed
            // before comparison.
            if (a != null && a.field() != null && a.value() != null && !a.value().isBlank()) {
                ticked.computeIfAbsent(a.field(), f -> new ArrayList<>()).add(a.value().trim());
            }
        }

        // A VAT number reported as invalid is not taken from any source.
        boolean vatRefused = answer != null && Boolean.FALSE.equals(answer.vatValid());

        for (String field : FIELDS) {
            if (field.equals("phone") || field.equals("phoneSecond")) {
                continue; // phones are planned together in planPhones
            }
            // Candidates: the document, then the registry's value, alternatives and offers.
            List<FieldPolicy.Seen> seen = new ArrayList<>();
            // Added even when the document lacks the field, so FieldPolicy.choose receives a
            // null-valued candidate.
            seen.add(new FieldPolicy.Seen(doc.get(field), docSource));
            if (answer != null) {
                seen.add(new FieldPolicy.Seen(answer.value(field), answer.sourceOf(field)));
                if (answer.alternatives() != null) {
                    for (var a : answer.alternatives().getOrDefault(field, List.of())) {
                        seen.add(new FieldPolicy.Seen(a.value(), a.source()));
                    }
                }
                for (var o : answer.offersOrEmpty()) {
                    if (field.equals(o.field())) {
                        seen.add(new FieldPolicy.Seen(o.value(), o.source()));
                    }
                }
            }
            if (field.equals("vatNumber") && vatRefused) {
                // Clearing after collection drops the document's VAT number too, not only the
                // registry's.
                seen.clear();
            }

            // The manager is taken from the registry answer as is, not chosen among candidates.
            FieldPolicy.Choice choice = field.equals("managerName")
                    ? managerChoice(answer) : FieldPolicy.choose(field, seen);
            // Blank typed input counts as not typed.
            String mine = blankToNull(t.get(field));
            if (mine != null) {
                plan.values.put(field, new Pick(field, mine, null));
                // A differing choice is still shown, unless the field is fill-only.
                if (choice.best() != null && !FieldPolicy.same(field, mine, choice.best().value())
                        && !FieldPolicy.FILL_ONLY.contains(field)) {
                    plan.pending.add(new Pick(field, choice.best().value(), choice.best().source()));
                }
            } else if (choice.best() != null) {
                plan.values.put(field, new Pick(field, choice.best().value(), choice.best().source()));
            }

            for (FieldPolicy.Seen offer : choice.offers()) {
                Pick pick = new Pick(field, offer.value(), offer.source());
                // Matched through FieldPolicy.same rather than string equality.
                boolean seenAndTicked = ticked.getOrDefault(field, List.of()).stream()
                        .anyMatch(shown -> FieldPolicy.same(field, shown, offer.value()));
                // A ticked offer never replaces a typed or already chosen value. It then falls
                // through to the checks below.
                if (seenAndTicked && !plan.values.containsKey(field)) {
                    // An accepted offer fills a still empty field.
                    plan.values.put(field, pick);
                    continue;
                }
                // An offer equal to the chosen value is recorded neither as pending nor as
                // offered.
                if (plan.values.get(field) != null
                        && FieldPolicy.same(field, plan.value(field), offer.value())) {
                    continue; // same as the chosen value
                }
                // Every remaining offer is recorded twice, once as pending and once as offered.
                plan.pending.add(pick);
                plan.offered.add(pick);
            }
        }

        // Without a MOL, use the first manager from the registry.
        if (!plan.values.containsKey("mol") && answer != null && answer.managers() != null
                && !answer.managers().isEmpty()) {
            // This runs after the loop, so a typed or chosen MOL always wins. A source "X" is
            // recorded as "X (управител)".
            plan.values.put("mol", new Pick("mol", answer.managers().get(0),
                    answer.sourceOf("managerName") + " (управител)"));
        }

        // Without a legal form, derive it from the name.
        if (!plan.values.containsKey("legalForm") && plan.values.containsKey("name")) {
            // The derived form inherits the name's source. A typed name has a null source, so the
            // legal form is then marked as typed too.
            String form = FieldPolicy.legalFormOf(plan.value("name"));
            if (form != null) {
                Pick name = plan.values.get("name");
                plan.values.put("legalForm", new Pick("legalForm", form, name.source()));
            }
        }

        // Phones must be planned after the field loop, because that loop skips them.
        planPhones(plan, t, doc, docSource, answer);

        // Applied last. These fields have no other source, so missing input leaves them unset.
        for (String field : TYPED_ONLY) {
            String mine = blankToNull(t.get(field));
            if (mine != null) {
                plan.values.put(field, new Pick(field, mine, null));
            }
        }
        return plan;
    }

    /** The registry's manager value, or no choice when there is none. */
    private static FieldPolicy.Choice managerChoice(CompanyLookupResponse answer) {
        // The whole registry value is used without splitting. A blank value yields no choice.
        String managers = answer == null ? null : answer.value("managerName");
        if (managers == null || managers.isBlank()) {
            return FieldPolicy.Choice.NONE;
        }
        return new FieldPolicy.Choice(
                new FieldPolicy.Seen(managers, answer.sourceOf("managerName")),
                List.of(), List.of());
    }

    /**
     * Plans both phone slots together. Typed numbers keep their slots; the
     * numbers found in the document and the registry fill the empty slots in
     * order, skipping numbers already on the card.
     */
    private static void planPhones(FromEikPlan plan, Map<String, String> typed,
                                   Map<String, String> doc, String docSource,
                                   CompanyLookupResponse answer) {
        List<FieldPolicy.Seen> seen = new ArrayList<>();
        seen.add(new FieldPolicy.Seen(doc.get("phone"), docSource));
        seen.add(new FieldPolicy.Seen(doc.get("phoneSecond"), docSource));
        if (answer != null) {
            seen.add(new FieldPolicy.Seen(answer.phone(), answer.sourceOf("phone")));
            seen.add(new FieldPolicy.Seen(answer.phoneSecond(), answer.sourceOf("phoneSecond")));
            if (answer.alternatives() != null) {
                for (var a : answer.alternatives().getOrDefault("phone", List.of())) {
                    seen.add(new FieldPolicy.Seen(a.value(), a.source()));
                }
            }
        }
        // Only the best value and the alternatives are used. This choice's offers are ignored.
        FieldPolicy.Choice choice = FieldPolicy.choose("phone", seen);
        List<FieldPolicy.Seen> numbers = new ArrayList<>();
        if (choice.best() != null) {
            numbers.add(choice.best());
            numbers.addAll(choice.alternatives());
        }

        String typedPhone = blankToNull(typed.get("phone"));
        String typedSecond = blankToNull(typed.get("phoneSecond"));
        // Typed numbers are placed first, so found numbers only fill slots that are still empty.
        if (typedPhone != null) plan.values.put("phone", new Pick("phone", typedPhone, null));
        if (typedSecond != null) plan.values.put("phoneSecond", new Pick("phoneSecond", typedSecond, null));

        for (FieldPolicy.Seen n : numbers) {
            // A number already in either slot is skipped.
            boolean known = FieldPolicy.same("phone", n.value(),
                    plan.value("phone") == null ? "" : plan.value("phone"))
                    || FieldPolicy.same("phone", n.value(),
                    plan.value("phoneSecond") == null ? "" : plan.value("phoneSecond"));
            if (known) {
                continue;
            }
            // Once both slots are taken, further numbers are dropped and are not recorded as
            // pending.
            if (!plan.values.containsKey("phone")) {
                plan.values.put("phone", new Pick("phone", n.value(), n.source()));
            } else if (!plan.values.containsKey("phoneSecond")) {
                plan.values.put("phoneSecond", new Pick("phoneSecond", n.value(), n.source()));
            }
        }
    }

    private static String blankToNull(String s) {
        // Non-blank values are trimmed, so " abc " becomes "abc".
        return s == null || s.isBlank() ? null : s.trim();
    }
}
