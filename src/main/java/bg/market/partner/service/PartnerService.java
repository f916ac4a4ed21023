package bg.market.partner.service;

import bg.market.partner.domain.Partner;
import bg.market.partner.domain.PartnerDocumentName;
import bg.market.partner.domain.PartnerFieldCandidate;
import bg.market.partner.domain.PartnerType;
import bg.market.partner.dto.FieldCandidateResponse;
import bg.market.partner.dto.FromEikRequest;
import bg.market.partner.dto.FromEikResponse;
import bg.market.partner.dto.PartnerCreateRequest;
import bg.market.partner.dto.PartnerEnrichRequest;
import bg.market.partner.dto.PartnerEnrichResponse;
import bg.market.partner.dto.PartnerResponse;
import bg.market.partner.lookup.CompanyLookupResponse;
import bg.market.partner.lookup.EikNumber;
import bg.market.partner.lookup.FieldPolicy;
import bg.market.partner.repository.PartnerDocumentNameRepository;
import bg.market.partner.repository.PartnerFieldCandidateRepository;
import bg.market.partner.repository.PartnerRepository;

import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PartnerService {

    private final PartnerRepository partnerRepository;
    private final PartnerDocumentNameRepository documentNames;
    private final PartnerFieldCandidateRepository candidates;

    public PartnerService(PartnerRepository partnerRepository, PartnerDocumentNameRepository documentNames,
                          PartnerFieldCandidateRepository candidates) {
        this.partnerRepository = partnerRepository;
        this.documentNames = documentNames;
        this.candidates = candidates;
    }

    /**
     * Creates a partner card. An automatic request for an ЕИК that is already held gets the existing
     * card back; an ЕИК held by a card made by hand is refused, and cards made automatically for it
     * are folded into the new one.
     */
    @Transactional
    public PartnerResponse create(PartnerCreateRequest request) {
        validateTypeSpecificFields(request);
        List<Partner> holders = activeHolders(request.eik(), null);
        // An automatic request over a held ЕИК returns the kept card; nothing is created, folded
        // or stamped.
        if (!holders.isEmpty() && isAutomatic(request.notes())) {
            return toResponse(cardToKeep(holders));
        }
        // Past this check, any holders are automatic and are folded below.
        refuseIfHeldByHand(holders, request.eik());
        Partner partner = Partner.builder()
                .type(request.type())
                .supplier(request.supplier())
                .customer(request.customer())
                .name(request.name())
                .eik(request.eik())
                .vatNumber(request.vatNumber())
                .contactPerson(request.contactPerson())
                .phone(request.phone())
                .email(request.email())
                .address(request.address())
                .city(request.city())
                .country(request.country() != null ? request.country() : "България")
                .notes(request.notes())
                .mol(request.mol())
                .phoneSecond(request.phoneSecond())
                .registeredAddress(request.registeredAddress())
                .correspondenceAddress(trimToNull(request.correspondenceAddress()))
                .bankAccount(request.bankAccount())
                .agentName(request.agentName())
                .agentPhone(request.agentPhone())
                .agentEmail(request.agentEmail())
                .foodAgencyNumber(request.foodAgencyNumber())
                .deliveryDays(request.deliveryDays())
                .paymentTerms(request.paymentTerms())
                .legalForm(request.legalForm())
                .managerName(request.managerName())
                .registryStatus(request.registryStatus())
                .registryCheckedAt(request.registryCheckedAt())
                .vatValid(request.vatValid())
                .vatCheckedAt(request.vatCheckedAt())
                .website(request.website())
                .bankName(request.bankName())
                .bic(request.bic())
                .active(true)
                .build();
        // The saved card must have its id before `fold` moves document names onto it and
        // `stampSources` records rows.
        Partner saved = partnerRepository.save(partner);
        for (Partner automatic : holders) {
            fold(automatic, saved);
        }
        stampSources(saved, request.fieldSources(), request.refused());
        return toResponse(saved);
    }

    private void validateTypeSpecificFields(PartnerCreateRequest request) {
        // Only companies need an ЕИК; a blank one counts as missing.
        if (request.type() == PartnerType.COMPANY && (request.eik() == null || request.eik().isBlank())) {
            throw new IllegalArgumentException("ЕИК е задължителен за контрагент от тип фирма.");
        }
        if (!request.supplier() && !request.customer()) {
            throw new IllegalArgumentException("Контрагентът трябва да е маркиран поне като доставчик или клиент.");
        }
    }

    @Transactional(readOnly = true)
    public PartnerResponse getById(UUID id) {
        return toResponse(findOrThrow(id));
    }

    /** Searches by name, or by ЕИК digits when the term looks like a number. */
    @Transactional(readOnly = true)
    public List<PartnerResponse> searchByName(String term) {
        // A null term searches as empty; ЕИК digits are searched only when the term looks numeric.
        String q = term == null ? "" : term.trim();
        return partnerRepository.searchByNameOrEik(q, eikDigitsOf(q)).stream()
                .map(this::toResponse)
                .collect(Collectors.toList());
    }

    /**
     * The digits of a query that looks like an ЕИК (optionally prefixed with "BG"), or an empty
     * string when it does not or has fewer than four digits.
     */
    static String eikDigitsOf(String query) {
        // Locale.ROOT keeps the upper-casing locale-independent. Example: "bg 123 456 789" →
        // "123456789". "123" → "" because it has fewer than four digits. "Алфа 1234" → "" because
        // letters fail the pattern.
        String q = query == null ? "" : query.trim().toUpperCase(Locale.ROOT);
        if (q.startsWith("BG")) {
            q = q.substring(2);
        }
        if (!q.matches("[\\d\\s.-]+")) {
            return "";
        }
        String digits = q.replaceAll("\\D", "");
        return digits.length() >= 4 ? digits : "";
    }

    /** The active card this ЕИК already names, if any. */
    @Transactional(readOnly = true)
    public Optional<PartnerResponse> findByEik(String eik) {
        List<Partner> holders = activeHolders(eik, null);
        return holders.isEmpty() ? Optional.empty() : Optional.of(toResponse(cardToKeep(holders)));
    }

    /**
     * Whether creating from this ЕИК makes a new card: when nobody holds the number, or when a
     * request made by hand meets only cards that were made automatically.
     */
    @Transactional(readOnly = true)
    public boolean fromEikMakesACard(String eik, String requestNotes) {
        List<Partner> holders = activeHolders(eik, null);
        if (holders.isEmpty()) {
            return true;
        }
        // An automatic request never makes a card over an existing holder, and a hand request
        // makes one only when every holder is automatic.
        return !isAutomatic(requestNotes) && holders.stream().allMatch(p -> isAutomatic(p.getNotes()));
    }

    /**
     * Creates a supplier card from an ЕИК in one transaction, filled from what was typed, the
     * document and the lookup answer that the caller passes in.
     */
    @Transactional
    public FromEikResponse createFromEik(FromEikRequest request, CompanyLookupResponse answer,
                                          List<String> answerNotes) {
        // Ten digits look like an ЕГН rather than an ЕИК.
        String digits = EikNumber.digits(request.eik());
        if (!EikNumber.wellFormed(digits)) {
            if (digits.length() == 10) {
                throw new IllegalArgumentException("ЕИК " + digits + " има 10 цифри - това прилича на ЕГН. "
                        + "За физическо лице избери „Физическо лице“ в Доставчици.");
            }
            throw new IllegalArgumentException("ЕИК е 9 цифри (13 за клон) - въведено е „"
                    + trimToEmpty(request.eik()) + "“.");
        }
        // A failed check digit can be let through only with `allowInvalidEik`.
        if (!EikNumber.valid(digits) && !request.allowInvalidEik()) {
            throw new IllegalArgumentException("Контролната цифра на ЕИК " + digits + " не съвпада - провери номера.");
        }
        boolean automatic = isAutomatic(request.notes());
        List<Partner> holders = activeHolders(digits, null);
        if (!holders.isEmpty()) {
            Partner kept = cardToKeep(holders);
            // An existing customer card just gains the supplier role. The lookup answer is not
            // applied to it and no card is made.
            if (!kept.isSupplier()) {
                // A customer card with this ЕИК becomes a supplier as well.
                kept.setSupplier(true);
                partnerRepository.save(kept);
                partnerRepository.flush();
                return new FromEikResponse(toResponse(kept), List.of(), List.of(),
                        List.of("„" + kept.getName() + "“ беше при теб като клиент - вече е и доставчик."),
                        List.of(), true, answer != null);
            }
            if (automatic) {
                return new FromEikResponse(toResponse(kept), List.of(), List.of(), List.of(), List.of(),
                        true, answer != null);
            }
            // Only `kept` needs checking here. `cardToKeep` sorts cards made by hand before
            // automatic ones, so an automatic `kept` means every holder is automatic. Those
            // holders are folded into the new card further down.
            if (!isAutomatic(kept.getNotes())) {
                throw new ExistingSupplierException(kept.getId(), kept.getName(), digits);
            }
            // A card only the importer made: fall through, make the real one, fold the twin in.
        }
        FromEikPlan plan = FromEikPlan.of(request.typed(), request.document(), request.documentSource(),
                answer, request.acceptedOffers());
        String name = plan.value("name");
        // Refused before anything is saved.
        if (name == null) {
            throw new IllegalArgumentException("Регистрите и общата база не дадоха име за ЕИК "
                    + digits + " - въведи поне името на фирмата и запиши пак.");
        }
        Partner partner = Partner.builder()
                .type(PartnerType.COMPANY)
                .supplier(true)
                .customer(request.customer())
                .name(cap(name, 255))
                .eik(digits)
                .country(plan.value("country") != null ? plan.value("country") : "България")
                .notes(trimToNull(request.notes()) != null ? request.notes().trim()
                        : trimToNull(typedValue(request, "notes")))
                .active(true)
                .build();
        for (FromEikPlan.Pick pick : plan.values.values()) {
            Field field = FIELDS.get(pick.field());
            // The name and the ЕИК were already set by the builder, the name capped and the ЕИК as
            // bare digits. A pick must not overwrite them.
            if (field == null || pick.field().equals("name") || pick.field().equals("eik")) continue;
            String v = pick.field().equals("bankAccount")
                    ? pick.value().replaceAll("\\s+", "") : pick.value();
            // Cut to the field's maximum length. The IBAN loses its whitespace before the cut, so
            // spaces do not use up the limit.
            field.set().accept(partner, v.length() > field.max() ? v.substring(0, field.max()) : v);
        }
        // These fields have no FIELDS entry, so the loop above never sets them. `cap` trims them
        // and turns blank into null.
        partner.setAgentName(cap(plan.value("agentName"), 255));
        partner.setAgentPhone(cap(plan.value("agentPhone"), 50));
        partner.setAgentEmail(cap(plan.value("agentEmail"), 255));
        partner.setDeliveryDays(cap(plan.value("deliveryDays"), 120));
        partner.setPaymentTerms(cap(plan.value("paymentTerms"), 120));
        List<String> verdicts = new ArrayList<>();
        if (answer != null) {
            // A partial answer does not count as a completed register check.
            Instant when = answer.fetchedAt() != null ? answer.fetchedAt() : Instant.now();
            if (answer.status() != null) {
                partner.setRegistryStatus(cap(answer.status(), 60));
                verdicts.add(answer.status());
            }
            // Status and VAT verdict are written even from a partial answer.
            if (!answer.partial()) partner.setRegistryCheckedAt(when);
            if (answer.vatValid() != null) {
                partner.setVatValid(answer.vatValid());
                partner.setVatCheckedAt(when);
                verdicts.add(answer.vatValid()
                        ? "ДДС: регистрирана" : "ДДС: НЕ е регистрирана по ЗДДС");
            }
        }
        Partner saved = partnerRepository.save(partner);
        // The new card is written before the duplicates are deactivated and their names repointed
        // to it.
        partnerRepository.flush();
        for (Partner automaticCard : holders) {
            fold(automaticCard, saved);
        }
        List<FromEikResponse.Field> filled = new ArrayList<>();
        // Values are read back from the saved card, so what is reported is what was stored:
        // trimmed, cut to length, and the IBAN without spaces. Picks whose key is not in FIELDS,
        // such as the agent fields, are never reported. Picks without a source are reported but
        // not recorded.
        for (FromEikPlan.Pick pick : plan.values.values()) {
            Field field = FIELDS.get(pick.field());
            String value = field == null ? null : trimToNull(field.get().apply(saved));
            if (value == null) continue;
            if (pick.source() != null) {
                remember(saved.getId(), pick.field(), value, pick.source(), PartnerFieldCandidate.Status.FILLED);
            }
            filled.add(new FromEikResponse.Field(pick.field(), labelOf(pick.field()), value, pick.source()));
        }
        for (FromEikPlan.Pick pick : plan.pending) {
            remember(saved.getId(), pick.field(), cap(pick.value(), 4000), pick.source(),
                    PartnerFieldCandidate.Status.PENDING);
        }
        List<FromEikResponse.Field> offered = new ArrayList<>();
        for (FromEikPlan.Pick pick : plan.offered) {
            offered.add(new FromEikResponse.Field(pick.field(), labelOf(pick.field()), pick.value(), pick.source()));
        }
        List<String> notes = new ArrayList<>();
        // The answer's own notes come first, then the caller's.
        if (answer != null && answer.notes() != null) notes.addAll(answer.notes());
        if (answerNotes != null) notes.addAll(answerNotes);
        return new FromEikResponse(toResponse(saved), filled, offered, notes, verdicts, false, answer != null);
    }

    private static String typedValue(FromEikRequest request, String field) {
        return request.typed() == null ? null : request.typed().get(field);
    }

    private static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /** The active suppliers. */
    @Transactional(readOnly = true)
    public List<PartnerResponse> listSuppliers() {
        return listSuppliers(false);
    }

    /** The suppliers, including the inactive cards when asked. */
    @Transactional(readOnly = true)
    public List<PartnerResponse> listSuppliers(boolean includeInactive) {
        List<Partner> partners = includeInactive ? partnerRepository.findBySupplierTrue()
                : partnerRepository.findBySupplierTrueAndActiveTrue();
        return partners.stream().map(this::toResponse).collect(Collectors.toList());
    }

    /** The active customers. */
    @Transactional(readOnly = true)
    public List<PartnerResponse> listCustomers() {
        return partnerRepository.findByCustomerTrueAndActiveTrue().stream()
                .map(this::toResponse).collect(Collectors.toList());
    }

    /** The note a card made automatically from a document starts with. */
    public static final String AUTOMATIC_NOTE = "Заведен автоматично от разчетен документ";

    /** The older wording of the same note, still recognised. */
    static final String OLD_AUTOMATIC_NOTE = "Заведен от разпознат документ";

    /** Whether a card's notes mark it as made automatically from a document. */
    static boolean isAutomatic(String notes) {
        if (notes == null) return false;
        // A prefix check after trimming. Changing either wording stops recognising cards already
        // saved with it.
        String t = notes.trim();
        return t.startsWith(AUTOMATIC_NOTE) || t.startsWith(OLD_AUTOMATIC_NOTE);
    }

    /** The active cards whose ЕИК has the same digits, leaving out the card {@code other}. */
    private List<Partner> activeHolders(String eik, UUID other) {
        // Only digits are compared, so "BG 123-456-789" and "123456789" hold the same number. A
        // null or digit-free ЕИК matches nothing, not even cards without an ЕИК. A null `other`
        // excludes no card.
        String digits = eik == null ? "" : eik.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return List.of();
        return partnerRepository.findAll().stream()
                .filter(Partner::isActive)
                .filter(p -> !p.getId().equals(other))
                .filter(p -> digits.equals(p.getEik() == null ? "" : p.getEik().replaceAll("[^0-9]", "")))
                .collect(Collectors.toList());
    }

    /** Refuses an ЕИК already held by a card that was made by hand, naming that card. */
    private void refuseIfHeldByHand(List<Partner> holders, String eik) {
        for (Partner other : holders) {
            if (!isAutomatic(other.getNotes())) {
                // `eik` is not null here: a non-empty `holders` means `activeHolders` found digits
                // in it.
                throw new IllegalArgumentException("Фирма с ЕИК " + eik.trim()
                        + " вече има: „" + other.getName()
                        + "“. Ако е същата фирма, поправи нейната карта вместо да добавяш втора.");
            }
        }
    }

    /**
     * The card the others fold into: one made by hand first, then the one with the most remembered
     * document names, then the oldest; the id decides the rest, so the choice is repeatable.
     */
    Partner cardToKeep(List<Partner> holders) {
        // Sort order: hand-made cards (key 0) before automatic ones (key 1), then the most
        // document names first (the size is negated), then the oldest. A card with no creation
        // time sorts as the newest. The id string breaks any remaining tie, so the same set always
        // yields the same card. An empty list throws, so callers pass at least one holder.
        return holders.stream()
                .sorted(Comparator.<Partner, Integer>comparing(p -> isAutomatic(p.getNotes()) ? 1 : 0)
                        .thenComparingLong(p -> -documentNames.findByPartnerId(p.getId()).size())
                        .thenComparing(p -> p.getCreatedAt() == null ? Instant.MAX : p.getCreatedAt())
                        .thenComparing(p -> p.getId().toString()))
                .findFirst().orElseThrow();
    }

    /**
     * Deactivates a duplicate card, notes why, and moves its remembered document names to the card
     * it is folded into.
     */
    private void fold(Partner duplicate, Partner into) {
        // The duplicate becomes inactive, so `activeHolders` and later merges no longer see it.
        // Only document names move; its field candidates stay with it.
        duplicate.setActive(false);
        String why = "Дубликат по ЕИК " + (into.getEik() == null ? "" : into.getEik().trim())
                + " - обединен с „" + into.getName() + "“ на " + LocalDate.now();
        duplicate.setNotes(duplicate.getNotes() == null || duplicate.getNotes().isBlank()
                ? why : duplicate.getNotes().trim() + " · " + why);
        partnerRepository.save(duplicate);
        for (PartnerDocumentName name : documentNames.findByPartnerId(duplicate.getId())) {
            name.setPartnerId(into.getId());
            documentNames.save(name);
        }
    }

    /** Folds every group of active cards sharing an ЕИК into one card; returns how many were folded. */
    @Transactional
    public int mergeDuplicateEiks() {
        // Grouped by the ЕИК's digits in first-seen order; inactive cards and cards without digits
        // are left out.
        Map<String, List<Partner>> byEik = new LinkedHashMap<>();
        for (Partner p : partnerRepository.findAll()) {
            String digits = p.getEik() == null ? "" : p.getEik().replaceAll("[^0-9]", "");
            if (p.isActive() && !digits.isEmpty()) {
                byEik.computeIfAbsent(digits, k -> new ArrayList<>()).add(p);
            }
        }
        int folded = 0;
        for (List<Partner> holders : byEik.values()) {
            if (holders.size() < 2) continue;
            Partner kept = cardToKeep(holders);
            for (Partner other : holders) {
                if (other.getId().equals(kept.getId())) continue;
                fold(other, kept);
                // The count is of folded cards, not groups. A group of three gives 2.
                folded++;
            }
        }
        return folded;
    }

    /** Rewrites a partner card as a whole. */
    @Transactional
    public PartnerResponse update(UUID id, PartnerCreateRequest request) {
        return update(id, request, null);
    }

    /**
     * @param sent the fields the caller sent; a field absent from it is left as it is, and
     *             {@code null} writes every field.
     */
    @Transactional
    public PartnerResponse update(UUID id, PartnerCreateRequest request, Set<String> sent) {
        validateTypeSpecificFields(request);

        List<Partner> holders = activeHolders(request.eik(), id);
        refuseIfHeldByHand(holders, request.eik());

        Partner partner = findOrThrow(id);
        if (changedSince(partner, request.loadedUpdatedAt())) {
            throw new CardChangedException();
        }
        // The register fields are written only by a caller that loaded the card.
        boolean knowsRegisterFields = request.loadedUpdatedAt() != null;

        // These five are always written, whatever `sent` holds.
        partner.setType(request.type());
        partner.setSupplier(request.supplier());
        partner.setCustomer(request.customer());
        partner.setName(request.name());
        partner.setEik(request.eik());
        // A null `sent` writes every field, including nulls.
        Predicate<String> carries = key -> sent == null || sent.contains(key);
        if (carries.test("vatNumber")) partner.setVatNumber(request.vatNumber());
        if (carries.test("contactPerson")) partner.setContactPerson(request.contactPerson());
        if (carries.test("phone")) partner.setPhone(request.phone());
        if (carries.test("email")) partner.setEmail(request.email());
        if (carries.test("address")) partner.setAddress(request.address());
        if (carries.test("city")) partner.setCity(request.city());
        // Country is written only when given, whatever `sent` holds.
        if (request.country() != null) partner.setCountry(request.country());
        if (carries.test("notes")) partner.setNotes(request.notes());
        if (carries.test("mol")) partner.setMol(request.mol());
        if (carries.test("phoneSecond")) partner.setPhoneSecond(request.phoneSecond());
        if (carries.test("registeredAddress")) partner.setRegisteredAddress(request.registeredAddress());
        if (carries.test("bankAccount")) partner.setBankAccount(request.bankAccount());
        if (carries.test("agentName")) partner.setAgentName(request.agentName());
        if (carries.test("agentPhone")) partner.setAgentPhone(request.agentPhone());
        if (carries.test("agentEmail")) partner.setAgentEmail(request.agentEmail());
        if (carries.test("foodAgencyNumber")) partner.setFoodAgencyNumber(request.foodAgencyNumber());
        if (carries.test("deliveryDays")) partner.setDeliveryDays(request.deliveryDays());
        if (carries.test("paymentTerms")) partner.setPaymentTerms(request.paymentTerms());
        if (knowsRegisterFields) {
            if (carries.test("legalForm")) partner.setLegalForm(request.legalForm());
            if (carries.test("managerName")) partner.setManagerName(request.managerName());
            if (carries.test("website")) partner.setWebsite(request.website());
            if (carries.test("bankName")) partner.setBankName(request.bankName());
            if (carries.test("bic")) partner.setBic(request.bic());
        }
        // A null address leaves the card as it is. A blank one clears it, because `trimToNull`
        // turns it into null.
        if (request.correspondenceAddress() != null) {
            partner.setCorrespondenceAddress(trimToNull(request.correspondenceAddress()));
        }
        // The register and VAT verdicts change only when the request carries one.
        if (request.registryStatus() != null || request.registryCheckedAt() != null) {
            partner.setRegistryStatus(request.registryStatus());
            // A verdict sent without a time is stamped now.
            partner.setRegistryCheckedAt(
                    request.registryCheckedAt() != null ? request.registryCheckedAt() : Instant.now());
        }
        if (request.vatValid() != null || request.vatCheckedAt() != null) {
            partner.setVatValid(request.vatValid());
            partner.setVatCheckedAt(
                    request.vatCheckedAt() != null ? request.vatCheckedAt() : Instant.now());
        }
        Partner saved = partnerRepository.save(partner);
        partnerRepository.flush();
        // Automatic cards holding the same ЕИК fold into the saved card.
        for (Partner automatic : holders) {
            fold(automatic, saved);
        }
        stampSources(saved, request.fieldSources(), request.refused());
        return toResponse(saved);
    }

    /** Whether the card was saved after the caller loaded it, compared to the millisecond. */
    static boolean changedSince(Partner partner, Instant loadedUpdatedAt) {
        if (loadedUpdatedAt == null || partner.getUpdatedAt() == null) return false;
        // Both sides are cut to milliseconds, so a stamp that was held only to the millisecond
        // still compares equal. Example: 10:00:00.123456 stored against 10:00:00.123 loaded is not
        // a change. A missing time on either side skips the check entirely.
        return partner.getUpdatedAt().truncatedTo(ChronoUnit.MILLIS)
                .isAfter(loadedUpdatedAt.truncatedTo(ChronoUnit.MILLIS));
    }

    /** An editable card field: its key, label, getter, setter and maximum length. */
    private record Field(String name, String label, Function<Partner, String> get,
                         BiConsumer<Partner, String> set, int max) {
    }

    /**
     * The keys are the names used by `sent`, `fieldSources`, refused entries, plan picks and
     * stored candidate rows. Renaming a key leaves old rows with a field that `acceptCandidate`
     * refuses and `candidatesOf` shows with no current value. Fields absent from this map are
     * never filled or offered through `take`.
     */
    private static final Map<String, Field> FIELDS = new LinkedHashMap<>();

    static {
        field("name", "име", Partner::getName, Partner::setName, 255);
        field("eik", "ЕИК", Partner::getEik, Partner::setEik, 20);
        field("vatNumber", "ДДС номер", Partner::getVatNumber, Partner::setVatNumber, 20);
        field("address", "адрес", Partner::getAddress, Partner::setAddress, 255);
        field("city", "град", Partner::getCity, Partner::setCity, 255);
        field("mol", "МОЛ", Partner::getMol, Partner::setMol, 255);
        field("bankAccount", "IBAN", Partner::getBankAccount, Partner::setBankAccount, 64);
        field("phone", "телефон", Partner::getPhone, Partner::setPhone, 50);
        field("phoneSecond", "втори телефон", Partner::getPhoneSecond, Partner::setPhoneSecond, 50);
        field("email", "имейл", Partner::getEmail, Partner::setEmail, 255);
        field("registeredAddress", "адрес по регистрация", Partner::getRegisteredAddress, Partner::setRegisteredAddress, 2000);
        field("correspondenceAddress", "адрес за кореспонденция", Partner::getCorrespondenceAddress, Partner::setCorrespondenceAddress, 2000);
        field("foodAgencyNumber", "рег. № по БАБХ", Partner::getFoodAgencyNumber, Partner::setFoodAgencyNumber, 50);
        field("contactPerson", "лице за контакт", Partner::getContactPerson, Partner::setContactPerson, 255);
        field("bankName", "банка", Partner::getBankName, Partner::setBankName, 120);
        field("bic", "BIC", Partner::getBic, Partner::setBic, 20);
        field("website", "сайт", Partner::getWebsite, Partner::setWebsite, 255);
        field("legalForm", "правна форма", Partner::getLegalForm, Partner::setLegalForm, 60);
        field("managerName", "управител по регистър", Partner::getManagerName, Partner::setManagerName, 255);
        field("registryStatus", "статус по регистър", Partner::getRegistryStatus, Partner::setRegistryStatus, 60);
    }

    private static void field(String name, String label, Function<Partner, String> get,
                              BiConsumer<Partner, String> set, int max) {
        FIELDS.put(name, new Field(name, label, get, set, max));
    }

    /** The displayed name of an editable field ("телефон"), or the key itself when unknown. */
    public static String labelOf(String field) {
        Field f = FIELDS.get(field);
        return f == null ? field : f.label();
    }

    /** The labels of the fields filled and of the fields offered as candidates during one run. */
    private static final class Filling {
        final List<String> filled = new ArrayList<>();
        final List<String> candidates = new ArrayList<>();
        // Blank fields are not filled at all; differing values are still offered as candidates.
        final boolean candidatesOnly;
        // Sources of these kinds fill no blank field.
        final Set<FieldPolicy.Kind> heard;

        Filling() {
            this(false);
        }

        Filling(boolean candidatesOnly) {
            this(candidatesOnly, Set.of());
        }

        Filling(boolean candidatesOnly, Set<FieldPolicy.Kind> heard) {
            this.candidatesOnly = candidatesOnly;
            this.heard = heard == null ? Set.of() : heard;
        }

        /** Whether a blank field may be filled from this source. */
        boolean fills(String source) {
            return !candidatesOnly && !heard.contains(FieldPolicy.kindOf(source));
        }
    }

    /** Fills a blank field from a source, or offers a differing value as a candidate. */
    private void take(Partner partner, String fieldName, String value, String source, Filling out) {
        take(partner, fieldName, value, source, out, true);
    }

    /**
     * @param offerWhenEmptied whether a value for a field that was filled once and emptied since is
     *     offered as a candidate instead of being dropped.
     */
    private void take(Partner partner, String fieldName, String value, String source, Filling out,
                      boolean offerWhenEmptied) {
        Field field = FIELDS.get(fieldName);
        String v = trimToNull(value);
        // A blank value or an unknown field does nothing. The value is trimmed and cut before any
        // comparison, so stored and compared forms agree.
        if (field == null || v == null) return;
        if (fieldName.equals("bankAccount")) v = v.replaceAll("\\s+", "");
        if (v.length() > field.max()) v = v.substring(0, field.max());
        String current = trimToNull(field.get().apply(partner));
        // A blank field is filled only when the source may fill, the value was not refused before,
        // and the field was never filled. The order matters: a refused value is never even
        // offered.
        if (current == null) {
            if (!out.fills(source)) return;
            // A value already refused for this field is neither filled nor offered again.
            if (refused(partner.getId(), fieldName, v)) return;
            // A field that was filled once and emptied since is not filled back.
            if (emptiedAfterAFill(partner.getId(), fieldName)) {
                if (offerWhenEmptied && remember(partner.getId(), fieldName, v, source, PartnerFieldCandidate.Status.PENDING)) {
                    out.candidates.add(field.label());
                }
                return;
            }
            field.set().accept(partner, v);
            remember(partner.getId(), fieldName, v, source, PartnerFieldCandidate.Status.FILLED);
            out.filled.add(field.label());
        } else if (!same(fieldName, current, v)) {
            if (remember(partner.getId(), fieldName, v, source, PartnerFieldCandidate.Status.PENDING)) {
                out.candidates.add(field.label());
            }
        }
    }

    /** Whether this field has ever been filled or accepted on the card. */
    private boolean emptiedAfterAFill(UUID partnerId, String fieldName) {
        // Callers ask this only when the field is blank, so any FILLED or ACCEPTED row for it,
        // whatever its value, means it was emptied since.
        for (PartnerFieldCandidate row : candidates.findByPartnerIdOrderBySeenAtDesc(partnerId)) {
            if (row.getField().equals(fieldName)
                    && (row.getStatus() == PartnerFieldCandidate.Status.FILLED
                    || row.getStatus() == PartnerFieldCandidate.Status.ACCEPTED)) {
                return true;
            }
        }
        return false;
    }

    /** Whether this value has already been rejected for this field. */
    private boolean refused(UUID partnerId, String fieldName, String value) {
        for (PartnerFieldCandidate row : candidates.findByPartnerIdOrderBySeenAtDesc(partnerId)) {
            if (row.getField().equals(fieldName)
                    && row.getStatus() == PartnerFieldCandidate.Status.REJECTED
                    && same(fieldName, row.getValue(), value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether two values of a field are the same fact: phones by the field policy, numbers by their
     * digits, IBAN and BIC by letters and digits ignoring case, everything else by its normalized
     * spelling.
     */
    static boolean same(String field, String a, String b) {
        // Two nulls are the same; a null and a value are not. Digit fields compare digits only, so
        // "BG123456789" equals "123 456 789", but two values with no digits at all are never the
        // same. IBAN and BIC ignore spacing and case.
        if (a == null || b == null) return a == null && b == null;
        return switch (field) {
            case "phone", "phoneSecond" -> FieldPolicy.same(field, a, b);
            case "eik", "vatNumber", "foodAgencyNumber" ->
                    a.replaceAll("\\D", "").equals(b.replaceAll("\\D", ""))
                    && !a.replaceAll("\\D", "").isEmpty();
            case "bankAccount", "bic" ->
                    a.replaceAll("[^\\p{L}\\p{N}]", "")
                            .equalsIgnoreCase(b.replaceAll("[^\\p{L}\\p{N}]", ""));
            // Compared through `normalizeDocumentName`, so "Алфа, ООД." equals "АЛФА ООД", and
            // only the first 255 characters count.
            default -> normalizeDocumentName(a).equals(normalizeDocumentName(b));
        };
    }

    /**
     * Records a value for a field. A value already on record updates its row instead of adding one;
     * a pending value never overrides a filled or accepted row.
     *
     * @return whether a new row was written.
     */
    private boolean remember(UUID partnerId, String field, String value, String source,
                             PartnerFieldCandidate.Status status) {
        Instant now = Instant.now();
        // Rows come newest first, and the first row whose value is the `same` as this one is the
        // only row touched. A pending value never changes an existing row's status: a FILLED or
        // ACCEPTED row stays, and a REJECTED row stays rejected, with at most its source and time
        // refreshed. Any other status overwrites the row's status, so FILLED can turn a rejected
        // row back into a filled one.
        for (PartnerFieldCandidate row : candidates.findByPartnerIdOrderBySeenAtDesc(partnerId)) {
            if (row.getField().equals(field) && same(field, row.getValue(), value)) {
                if (status == PartnerFieldCandidate.Status.PENDING) {
                    if (row.getStatus() == PartnerFieldCandidate.Status.FILLED
                            || row.getStatus() == PartnerFieldCandidate.Status.ACCEPTED) {
                        return false;
                    }
                    if (source != null && source.equals(row.getSource())) {
                        return false;
                    }
                    // The same value from another source refreshes the existing row.
                    row.setSeenAt(now);
                    row.setSource(source);
                    candidates.save(row);
                    return false;
                }
                row.setStatus(status);
                row.setSource(source);
                row.setSeenAt(now);
                candidates.save(row);
                return false;
            }
        }
        candidates.save(PartnerFieldCandidate.builder()
                .partnerId(partnerId).field(field).value(value).source(source)
                .status(status).seenAt(now).build());
        // True only when a new row was inserted; callers add a field's label only then, so a
        // repeated value is listed once.
        return true;
    }

    /**
     * Records the source of each saved field the caller named one for, and the values the caller
     * refused for fields that stayed blank.
     */
    private void stampSources(Partner saved, Map<String, String> fieldSources,
                              List<PartnerCreateRequest.Refused> refused) {
        if (fieldSources != null) {
            // A source is recorded only for a known field that holds a value after the save; blank
            // sources are ignored.
            for (Map.Entry<String, String> e : fieldSources.entrySet()) {
                Field field = FIELDS.get(e.getKey());
                String value = field == null ? null : trimToNull(field.get().apply(saved));
                if (value == null || e.getValue() == null || e.getValue().isBlank()) {
                    continue;
                }
                remember(saved.getId(), e.getKey(), value, e.getValue().trim(),
                        PartnerFieldCandidate.Status.FILLED);
            }
        }
        if (refused == null) {
            return;
        }
        // A refusal counts only while the field stayed blank on the saved card. Entries that are
        // null, for unknown fields, or missing a value or source are skipped.
        for (PartnerCreateRequest.Refused r : refused) {
            Field field = r == null ? null : FIELDS.get(r.field());
            String value = r == null ? null : cap(r.value(), 4000);
            String source = r == null ? null : cap(r.source(), 255);
            if (field != null && value != null && source != null
                    && trimToNull(field.get().apply(saved)) == null) {
                refuseAtSave(saved.getId(), r.field(), value, source);
            }
        }
    }

    /** Rejects a pending row for this value, or records a new rejected row when none exists. */
    private void refuseAtSave(UUID partnerId, String field, String value, String source) {
        Instant now = Instant.now();
        for (PartnerFieldCandidate row : candidates.findByPartnerIdOrderBySeenAtDesc(partnerId)) {
            if (row.getField().equals(field) && same(field, row.getValue(), value)) {
                // Only a pending row turns rejected. A filled, accepted or already rejected row is
                // left alone, and no new row is written for it.
                if (row.getStatus() == PartnerFieldCandidate.Status.PENDING) {
                    row.setStatus(PartnerFieldCandidate.Status.REJECTED);
                    row.setDecidedAt(now);
                    candidates.save(row);
                }
                return;
            }
        }
        candidates.save(PartnerFieldCandidate.builder()
                .partnerId(partnerId).field(field).value(value).source(source)
                .status(PartnerFieldCandidate.Status.REJECTED)
                .seenAt(now).decidedAt(now).build());
    }

    /**
     * Enriches a card from a document: blank fields are filled, differing values are offered as
     * candidates, and the name may be corrected unless it came from a register.
     */
    @Transactional
    public PartnerEnrichResponse enrich(UUID id, PartnerEnrichRequest request) {
        Partner partner = findOrThrow(id);
        Filling out = new Filling();
        String source = trimToNull(request.source()) == null ? "документ" : request.source().trim();

        String corrected = trimToNull(request.correctedName());
        // A name that came from a register or VIES is never replaced from a document.
        if (corrected != null && officialName(partner)) {
            corrected = null; // The register's own name is already here.
        }
        if (corrected != null && !corrected.equals(partner.getName())) {
            String note = "Името е поправено по документ: „" + partner.getName() + "“ → „" + corrected + "“.";
            partner.setNotes(partner.getNotes() == null || partner.getNotes().isBlank()
                    ? note : partner.getNotes() + "\n" + note);
            partner.setName(corrected.length() > 255 ? corrected.substring(0, 255) : corrected);
            out.filled.add("име (поправено)");
        }

        boolean company = partner.getType() == PartnerType.COMPANY;
        if (company) {
            // ЕИК and VAT number are taken only for companies.
            take(partner, "eik", request.eik(), source, out);
            take(partner, "vatNumber", request.vatNumber(), source, out);
        }
        take(partner, "address", request.address(), source, out);
        take(partner, "city", request.city(), source, out);
        take(partner, "mol", request.mol(), source, out);
        take(partner, "bankAccount", request.iban(), source, out);
        take(partner, "bankName", request.bankName(), source, out);
        take(partner, "bic", request.bic(), source, out);
        takePhones(partner, request.phone(), request.phoneSecond(), source, out);
        take(partner, "email", request.email(), source, out);
        take(partner, "registeredAddress", request.registeredAddress(), source, out);
        take(partner, "foodAgencyNumber", request.foodAgencyNumber(), source, out);
        take(partner, "contactPerson", request.contactPerson(), source, out);
        take(partner, "website", request.website(), source, out);

        return new PartnerEnrichResponse(toResponse(partnerRepository.save(partner)), out.filled,
                out.candidates);
    }

    /** Whether the card's current name was filled or accepted from a register or VIES. */
    private boolean officialName(Partner partner) {
        for (PartnerFieldCandidate row : candidates.findByPartnerIdOrderBySeenAtDesc(partner.getId())) {
            // Rows are newest first. The first name row that matches the current name decides, and
            // older rows are not consulted.
            if (row.getField().equals("name")
                    && (row.getStatus() == PartnerFieldCandidate.Status.FILLED
                    || row.getStatus() == PartnerFieldCandidate.Status.ACCEPTED)
                    && same("name", row.getValue(), partner.getName())) {
                var kind = FieldPolicy.kindOf(row.getSource());
                return kind == FieldPolicy.Kind.REGISTER || kind == FieldPolicy.Kind.VIES;
            }
        }
        return false;
    }

    /**
     * Places new phone numbers into the first phone field, or the second when the first is taken;
     * a number the card already has in either field is skipped.
     */
    private void takePhones(Partner partner, String first, String second, String source, Filling out) {
        // A number already in either phone field is skipped. A new number goes to the first field
        // while it is blank, otherwise to the second. If `take` declines the first field, it stays
        // blank and the next number also targets it.
        for (String number : new String[] {first, second}) {
            String n = trimToNull(number);
            if (n == null || same("phone", partner.getPhone(), n) || same("phone", partner.getPhoneSecond(), n)) {
                continue;
            }
            if (trimToNull(partner.getPhone()) == null) {
                take(partner, "phone", n, source, out);
            } else {
                take(partner, "phoneSecond", n, source, out);
            }
        }
    }

    /** Enriches a card from an already fetched lookup answer. */
    @Transactional
    public PartnerEnrichResponse applyLookup(UUID id, CompanyLookupResponse answer) {
        return applyLookup(id, answer, false);
    }

    @Transactional
    public PartnerEnrichResponse applyLookup(UUID id, CompanyLookupResponse answer, boolean automatic) {
        return applyLookup(id, answer, automatic, false);
    }

    @Transactional
    public PartnerEnrichResponse applyLookup(UUID id, CompanyLookupResponse answer, boolean automatic,
                                              boolean offersOnly) {
        return applyLookup(id, answer, automatic, offersOnly, Set.of());
    }

    /**
     * @param automatic  whether the lookup ran without a person asking for it
     * @param offersOnly whether blank fields are only offered, never filled
     * @param heard      source kinds that fill no blank field
     */
    @Transactional
    public PartnerEnrichResponse applyLookup(UUID id, CompanyLookupResponse answer, boolean automatic,
                                              boolean offersOnly,
                                              Set<FieldPolicy.Kind> heard) {
        Partner partner = findOrThrow(id);
        Filling out = new Filling(offersOnly, heard);
        List<String> verdicts = new ArrayList<>();
        // Field values apply only to a found company. Offers and verdicts below are handled for
        // any answer.
        if (answer != null && answer.found()) {
            take(partner, "name", answer.name(), answer.sourceOf("name"), out);
            take(partner, "legalForm", answer.legalForm(), answer.sourceOf("legalForm"), out);
            take(partner, "registeredAddress", answer.registeredAddress(), answer.sourceOf("registeredAddress"), out);
            fillOnly(partner, "city", answer.city(), answer.sourceOf("city"), out);
            // The managers feed the manager field, and the first of them a blank МОЛ.
            if (answer.managers() != null && !answer.managers().isEmpty()) {
                String managers = String.join(", ", answer.managers());
                take(partner, "managerName", managers, answer.sourceOf("managerName"), out);
                if (trimToNull(partner.getMol()) == null) {
                    // The first manager fills a blank МОЛ. The source carries a suffix so the row
                    // shows where the name came from.
                    take(partner, "mol", answer.managers().get(0), answer.sourceOf("managerName") + " (управител)", out);
                }
            }
            // The VAT number is taken only for companies.
            if (partner.getType() == PartnerType.COMPANY) {
                take(partner, "vatNumber", answer.vatNumber(), answer.sourceOf("vatNumber"), out);
            }
            fillOnly(partner, "phone", answer.phone(), answer.sourceOf("phone"), out);
            fillOnly(partner, "email", answer.email(), answer.sourceOf("email"), out);
            fillOnly(partner, "website", answer.website(), answer.sourceOf("website"), out);
            take(partner, "correspondenceAddress", answer.correspondenceAddress(),
                    answer.sourceOf("correspondenceAddress"), out);
            fillOnly(partner, "address", answer.address(), answer.sourceOf("address"), out);
            // A second phone equal to the card's first phone is not taken.
            if (answer.phoneSecond() != null && !same("phone", partner.getPhone(), answer.phoneSecond())) {
                fillOnly(partner, "phoneSecond", answer.phoneSecond(), answer.sourceOf("phoneSecond"), out);
            }
        }
        if (answer != null) {
            for (CompanyLookupResponse.Offer offer : answer.offersOrEmpty()) {
                offerBeside(partner, offer, out);
            }
        }
        if (answer != null) {
            Instant when = answer.fetchedAt() != null ? answer.fetchedAt() : Instant.now();
            if (answer.status() != null) {
                // A verdict is reported only when it differs from the one on the card.
                if (!same("registryStatus", partner.getRegistryStatus(), answer.status())) {
                    verdicts.add(answer.status());
                }
                partner.setRegistryStatus(cap(answer.status(), 60));
            }
            // A partial answer updates the status but not the register check time.
            if (!answer.partial()) partner.setRegistryCheckedAt(when);
            if (answer.vatValid() != null) {
                boolean sameVerdict = answer.vatValid().equals(partner.getVatValid());
                if (!sameVerdict) verdicts.add(answer.vatValid()
                        ? "ДДС: регистрирана" : "ДДС: НЕ е регистрирана по ЗДДС");
                partner.setVatValid(answer.vatValid());
                // An automatic partial answer with an unchanged verdict keeps the earlier check date.
                if (!automatic || !answer.partial() || !sameVerdict || partner.getVatCheckedAt() == null) {
                    partner.setVatCheckedAt(when);
                }
            }
        }
        // An automatic run passes on no cached notes, no note that the service offers no ЕИК
        // lookup, and no VAT note already told by the verdict.
        List<String> notes = new ArrayList<>();
        // Verdicts are gathered before the notes, because this filter reads them.
        boolean vatUnregisteredVerdict = verdicts.contains("ДДС: НЕ е регистрирана по ЗДДС");
        if (answer != null && answer.notes() != null && (!automatic || !answer.fromCache())) {
            for (String note : answer.notes()) {
                if (note == null) continue;
                if (automatic
                        && note.endsWith("Сървърът на доставчика още не предлага справка по ЕИК.")) {
                    continue;
                }
                if (automatic && vatUnregisteredVerdict && note.contains("не е регистрирана по ЗДДС")) {
                    continue;
                }
                notes.add(note);
            }
        }
        return new PartnerEnrichResponse(toResponse(partnerRepository.save(partner)), out.filled, out.candidates, notes, verdicts);
    }

    /** Offers a value beside the card's own when it differs from what the card holds. */
    private void offerBeside(Partner partner, CompanyLookupResponse.Offer offer, Filling out) {
        Field field = FIELDS.get(offer.field());
        String v = trimToNull(offer.value());
        if (field == null || v == null) return;
        // Offers never fill the card, even a blank field. They only become pending candidates,
        // under "обща база" when they carry no source.
        if (same(offer.field(), trimToNull(field.get().apply(partner)), v)) {
            return;
        }
        if (remember(partner.getId(), offer.field(), v,
                offer.source() == null ? "обща база" : offer.source(),
                PartnerFieldCandidate.Status.PENDING)) {
            out.candidates.add(field.label());
        }
    }

    /** Fills a field only while it is blank; a value for a filled field is not offered. */
    private void fillOnly(Partner partner, String fieldName, String value, String source, Filling out) {
        Field field = FIELDS.get(fieldName);
        // Since the field is blank, `take` never reaches its candidate branch. With
        // `offerWhenEmptied` false, this value never becomes a candidate.
        if (field != null && trimToNull(field.get().apply(partner)) == null) {
            take(partner, fieldName, value, source, out, false);
        }
    }

    /**
     * Applies a lookup answer without a person asking for it; an answer the form could already show
     * when the card was created is only offered.
     */
    @Transactional
    public PartnerEnrichResponse applyLookupAutomatically(UUID id, CompanyLookupResponse answer, boolean offersOnly) {
        Partner partner = findOrThrow(id);
        // `sourcesHeard` reads the card before this answer is applied, so only earlier sources
        // stop blank fields from filling.
        return applyLookup(id, answer, true, offersOnly || shownOnTheForm(partner.getCreatedAt(), answer),
                sourcesHeard(id));
    }

    /** Whether the answer was fetched no later than the card was created. */
    public static boolean shownOnTheForm(Instant cardCreatedAt, CompanyLookupResponse answer) {
        // Any missing time gives false. A fetch at exactly the creation instant counts as shown.
        return answer != null && answer.fetchedAt() != null && cardCreatedAt != null
                && !answer.fetchedAt().isAfter(cardCreatedAt);
    }

    /** The source kinds (VIES, register, directory) this card has already heard from. */
    @Transactional(readOnly = true)
    public Set<FieldPolicy.Kind> sourcesHeard(UUID id) {
        Partner partner = findOrThrow(id);
        var heard = EnumSet.noneOf(FieldPolicy.Kind.class);
        if (partner.getVatCheckedAt() != null) heard.add(FieldPolicy.Kind.VIES);
        if (trimToNull(partner.getRegistryStatus()) != null) heard.add(FieldPolicy.Kind.REGISTER);
        // Rows of any status, rejected included, mark their source kind as heard.
        for (var c : candidates.findByPartnerIdOrderBySeenAtDesc(id)) {
            var kind = FieldPolicy.kindOf(c.getSource());
            if (kind == FieldPolicy.Kind.VIES
                    || kind == FieldPolicy.Kind.DIRECTORY
                    || kind == FieldPolicy.Kind.REGISTER) {
                heard.add(kind);
            }
        }
        return heard;
    }

    /** The card's recorded field values, each with the value the card holds now. */
    @Transactional(readOnly = true)
    public List<FieldCandidateResponse> candidatesOf(UUID id) {
        Partner partner = findOrThrow(id);
        List<FieldCandidateResponse> out = new ArrayList<>();
        for (PartnerFieldCandidate c : candidates.findByPartnerIdOrderBySeenAtDesc(id)) {
            Field field = FIELDS.get(c.getField());
            // The current value is raw and untrimmed, and null for a field that FIELDS does not
            // know.
            String current = field == null ? null : field.get().apply(partner);
            out.add(new FieldCandidateResponse(c.getId(), c.getField(), labelOf(c.getField()),
                    c.getValue(), current, c.getSource(), c.getStatus().name(), c.getSeenAt()));
        }
        return out;
    }

    /** Accepts a candidate into its field; a replaced value is noted on the card. */
    @Transactional
    public PartnerResponse acceptCandidate(UUID id, UUID candidateId, String by) {
        Partner partner = findOrThrow(id);
        PartnerFieldCandidate c = candidateOf(partner, candidateId);
        Field field = FIELDS.get(c.getField());
        if (field == null) {
            throw new IllegalArgumentException("Непознато поле: " + c.getField());
        }
        String before = trimToNull(field.get().apply(partner));
        // The value is cut to the field's length. A note is written only when a non-blank earlier
        // value differed.
        field.set().accept(partner, c.getValue().length() > field.max()
                ? c.getValue().substring(0, field.max()) : c.getValue());
        if (before != null && !same(c.getField(), before, c.getValue())) {
            String note = labelOf(c.getField()) + ": „" + before + "“ → „" + c.getValue()
                    + "“ (" + c.getSource() + ").";
            partner.setNotes(partner.getNotes() == null || partner.getNotes().isBlank()
                    ? note : partner.getNotes() + "\n" + note);
        }
        c.setStatus(PartnerFieldCandidate.Status.ACCEPTED);
        c.setDecidedBy(by);
        c.setDecidedAt(Instant.now());
        candidates.save(c);
        Partner saved = partnerRepository.save(partner);
        partnerRepository.flush();
        return toResponse(saved);
    }

    /** Rejects a candidate; the card itself is left as it is. */
    @Transactional
    public PartnerResponse rejectCandidate(UUID id, UUID candidateId, String by) {
        Partner partner = findOrThrow(id);
        PartnerFieldCandidate c = candidateOf(partner, candidateId);
        c.setStatus(PartnerFieldCandidate.Status.REJECTED);
        c.setDecidedBy(by);
        c.setDecidedAt(Instant.now());
        candidates.save(c);
        return toResponse(partner);
    }

    private PartnerFieldCandidate candidateOf(Partner partner, UUID candidateId) {
        PartnerFieldCandidate c = candidates.findById(candidateId)
                .orElseThrow(() -> new NoSuchElementException(
                        "Няма такова предложение: " + candidateId));
        // A candidate id is honoured only under its own card.
        if (!partner.getId().equals(c.getPartnerId())) {
            throw new IllegalArgumentException("Предложението не е за този контрагент.");
        }
        return c;
    }

    private static String trimToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    private static String cap(String s, int max) {
        // Trims first, then cuts: "  abcd " with max 2 → "ab". A blank value gives null.
        String t = trimToNull(s);
        return t == null ? null : (t.length() > max ? t.substring(0, max) : t);
    }

    /** Deactivates a partner; suppliers are never deactivated. */
    @Transactional
    public void deactivate(UUID id) {
        Partner partner = findOrThrow(id);
        // Only customer-only cards are deactivated here. A supplier card becomes inactive only by
        // being folded.
        if (partner.isSupplier()) {
            throw new IllegalArgumentException("Доставчиците не се изтриват - фирмата остава в библиотеката с историята си.");
        }
        partner.setActive(false);
        partnerRepository.save(partner);
    }

    /** Remembers how documents spell this partner's name. */
    @Transactional
    public PartnerResponse rememberDocumentName(UUID id, String documentName, String rememberedBy) {
        Partner partner = findOrThrow(id);
        String spelling = documentName == null ? "" : documentName.trim();
        String normalized = normalizeDocumentName(spelling);
        // A spelling made only of punctuation or spaces normalizes to empty and is refused.
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Няма изписване, което да се запомни.");
        }
        // One normalized spelling points at one card, the one remembered last. An existing row is
        // moved to this partner rather than duplicated.
        PartnerDocumentName row = documentNames.findFirstByNormalizedOrderByRememberedAtDesc(normalized)
                .orElseGet(() -> PartnerDocumentName.builder().normalized(normalized).build());
        row.setPartnerId(partner.getId());
        row.setDocumentName(spelling.length() > 255 ? spelling.substring(0, 255) : spelling);
        row.setRememberedBy(rememberedBy);
        row.setRememberedAt(Instant.now());
        documentNames.save(row);
        return toResponse(partner);
    }

    /** Finds a partner by a remembered document spelling of its name. */
    @Transactional(readOnly = true)
    public Optional<PartnerResponse> findByDocumentName(String documentName) {
        String normalized = normalizeDocumentName(documentName);
        if (normalized.isEmpty()) return Optional.empty();
        // The card is returned whether or not it is active. Folding moves names to the kept card,
        // so lookups land there.
        return documentNames.findFirstByNormalizedOrderByRememberedAtDesc(normalized)
                .flatMap(row -> partnerRepository.findById(row.getPartnerId()))
                .map(this::toResponse);
    }

    /**
     * The key a spelling is filed under: letters and digits upper-cased, every run of other
     * characters between them reduced to one space, cut to 255 characters.
     */
    static String normalizeDocumentName(String spelling) {
        if (spelling == null) return "";
        StringBuilder out = new StringBuilder();
        boolean gap = false;
        // Separators before the first letter or digit and after the last are dropped, because a
        // space is written only before the next letter or digit. Example: " алфа--бета ООД. " →
        // "АЛФА БЕТА ООД".
        for (int i = 0; i < spelling.length(); i++) {
            char c = spelling.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                if (gap && !out.isEmpty()) out.append(' ');
                gap = false;
                out.append(Character.toUpperCase(c));
            } else {
                gap = true;
            }
        }
        return out.length() > 255 ? out.substring(0, 255) : out.toString();
    }

    private Partner findOrThrow(UUID id) {
        return partnerRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Контрагентът не е намерен: " + id));
    }

    private PartnerResponse toResponse(Partner p) {
        return new PartnerResponse(p.getId(), p.getType(), p.isSupplier(), p.isCustomer(), p.getName(),
                p.getEik(), p.getVatNumber(), p.getContactPerson(), p.getPhone(), p.getEmail(),
                p.getAddress(), p.getCity(), p.getCountry(), p.isActive(), p.getMol(), p.getPhoneSecond(),
                p.getRegisteredAddress(), p.getBankAccount(), p.getAgentName(), p.getAgentPhone(),
                p.getAgentEmail(), p.getFoodAgencyNumber(), p.getDeliveryDays(), p.getPaymentTerms(),
                p.getNotes(), p.getLegalForm(), p.getManagerName(), p.getRegistryStatus(),
                p.getRegistryCheckedAt(), p.getVatValid(), p.getVatCheckedAt(), p.getWebsite(),
                p.getBankName(), p.getBic(), p.getUpdatedAt(), p.getCorrespondenceAddress());
    }
}
