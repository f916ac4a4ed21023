/*
 * Looks up a company by a 9- or 13-digit EIK. It asks every configured source in parallel, merges
 * their records into one response and stores that response as JSON in a cache row keyed by the
 * digits. lookup first serves a fresh cached answer that includes an official register. For
 * automatic calls it then honours the retry time stored after a failed attempt. Otherwise it fans
 * out to the sources, merges the records through merge, keep and FieldPolicy, and saves the row
 * with a failure count and next retry time. The cache row is the only state carried between calls,
 * and the static thread pool is shared by all instances.
 */
package bg.market.partner.lookup;

import bg.market.partner.domain.CompanyLookupCache;
import bg.market.partner.repository.CompanyLookupCacheRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

/**
 * Справка по ЕИК: пита всички източници паралелно, слива отговорите и ги
 * пази в кеша заедно с паузата след неуспешен опит.
 */
@Service
public class CompanyLookupService {

    private static final Logger log = LoggerFactory.getLogger(CompanyLookupService.class);

    /** Колко най-много се пази непълен отговор. */
    static final Duration PARTIAL_KEEP = Duration.ofDays(1);

    /** Пауза след неуспех - удвоява се от FIRST_PAUSE до MAX_PAUSE. */
    static final Duration FIRST_PAUSE = Duration.ofMinutes(15);
    static final Duration MAX_PAUSE = Duration.ofDays(1);

    /**
     * Used only to format the retry time and the earlier fetch date in user-facing messages.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    /**
     * Results are matched to sources by list index, so this list's order fixes the order of notes
     * and of the answered list.
     */
    private final List<CompanyLookup> sources;
    private final CompanyLookupCacheRepository cache;
    private final ObjectMapper json;
    /**
     * Zero makes every cached answer stale, because fetchedAt plus zero is not after now.
     */
    private final Duration keepFor;
    private final boolean enabled;
    /**
     * Every time decision in lookup reads this clock; setClock replaces it.
     */
    private Clock clock = Clock.systemUTC();

    /** Нишки за паралелните запитвания към източниците (daemon). */
    private static final ExecutorService ASKING =
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "company-lookup");
                // Daemon threads do not keep the JVM alive while a source call is still running.
                t.setDaemon(true);
                return t;
            });

    public CompanyLookupService(List<CompanyLookup> sources,
                                CompanyLookupCacheRepository cache,
                                ObjectMapper json,
                                CompanyLookupProperties properties) {
        this.sources = sources;
        this.cache = cache;
        this.json = json;
        // Negative settings are clamped, so cacheDays of -3 gives a zero-day window.
        this.keepFor = Duration.ofDays(Math.max(0, properties.getCacheDays()));
        this.enabled = properties.isEnabled();
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Manual lookup; with refresh true it skips the fresh cache, and it never waits out the
     * failure pause.
     */
    public CompanyLookupResponse lookup(String eik, boolean refresh) {
        return lookup(eik, refresh, false);
    }

    /**
     * Автоматична справка: не форсира опресняване и спазва паузата след
     * неуспешен опит.
     */
    public CompanyLookupResponse lookupForApproval(String eik) {
        return lookup(eik, false, true);
    }

    /**
     * Order matters: validate, check the cache, check the pause, ask the sources, then either
     * record a failure or save the merged answer.
     */
    private CompanyLookupResponse lookup(String eik, boolean refresh, boolean automatic) {
        // Strips all non-digits, so "123-456 789" becomes "123456789"; null becomes empty and
        // fails the length check.
        String digits = eik == null ? "" : eik.replaceAll("\\D", "");
        if (digits.length() != 9 && digits.length() != 13) {
            throw new IllegalArgumentException("Първо въведи ЕИК (9 или 13 цифри).");
        }
        // Checked after validation, so badly formed input reports the format error even when
        // lookups are off.
        if (!enabled) {
            throw new LookupUnavailableException(
                    "Справката по ЕИК е изключена на тази каса (company-lookup.enabled).");
        }

        Instant now = clock.instant();
        Optional<CompanyLookupCache> kept = cache.findById(digits);
        // A row with no answer or unreadable JSON yields null here, so a row may carry only
        // failure and pause data.
        CompanyLookupResponse keptAnswer = kept.map(this::read).orElse(null);

        // Пресен пазен отговор от регистрите.
        if (!refresh && keptAnswer != null && fresh(kept.get(), now) && fromRegisters(keptAnswer)) {
            return keptAnswer.cached();
        }

        // Автоматичната справка изчаква паузата след неуспех.
        if (automatic && kept.isPresent() && kept.get().getRetryAfter() != null
                && kept.get().getRetryAfter().isAfter(now)) {
            // During the pause the kept answer is returned even if it is stale or not from a
            // register.
            if (keptAnswer != null) {
                return keptAnswer.cached();
            }
            // The retry time is shown in Sofia time, for example "следващ опит след 05.03.2024
            // 14:30".
            throw new LookupDeferredException(
                    "Регистрите не отговориха при последния опит - следващ опит след "
                    + DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                            .format(kept.get().getRetryAfter().atZone(SOFIA)) + ".");
        }

        List<String> notes = new ArrayList<>();
        List<CompanyRecord> answers = new ArrayList<>();
        List<String> answered = new ArrayList<>();
        // asked counts sources that returned, including empty results; unavailable counts only
        // official sources that threw.
        int asked = 0;
        int officialAsked = 0;
        int unavailable = 0;
        // Всички източници се питат паралелно.
        List<CompletableFuture<Optional<CompanyRecord>>> calls = new ArrayList<>();
        for (CompanyLookup source : sources) {
            // All calls are started before any join, so total wait is roughly the slowest source
            // rather than the sum.
            calls.add(CompletableFuture.supplyAsync(() -> source.byEik(digits), ASKING));
        }
        for (int i = 0; i < sources.size(); i++) {
            CompanyLookup source = sources.get(i);
            try {
                // join rethrows a source's exception wrapped in CompletionException, which the
                // catch below unwraps.
                Optional<CompanyRecord> answer = calls.get(i).join();
                asked++;
                if (source.official()) {
                    officialAsked++;
                }
                // Sources that answered with nothing are still listed; fromRegisters later reads
                // this list from the cached answer.
                answered.add(source.source());
                if (answer.isPresent()) {
                    answers.add(answer.get());
                } else if (source.official()) {
                    notes.add(source.source() + ": няма фирма с ЕИК " + digits + ".");
                } else {
                    notes.add(source.source() + ": няма данни за ЕИК " + digits + ".");
                }
            } catch (CompletionException wrapped) {
                // Unwraps the cause so the source's own exception type and message drive the note.
                Throwable e = wrapped.getCause() == null ? wrapped : wrapped.getCause();
                if (source.official()) {
                    // In manual lookups a failing non-official source still gets a note; in
                    // automatic ones it is skipped with no note or log.
                    unavailable++;
                } else if (automatic) {
                    // Автоматичната справка не отбелязва грешки на неофициални източници.
                    continue;
                }
                if (e instanceof LookupUnavailableException) {
                    notes.add(source.source() + ": " + e.getMessage());
                } else {
                    log.warn("Справката в {} за ЕИК {} се провали: {}",
                            source.source(), digits, e.toString());
                    notes.add(source.source() + ": неочаквана грешка - " + e.getMessage());
                }
            }
        }

        // Регистрите мълчат: нито един официален източник не отговори.
        boolean registersSilent = officialAsked == 0
                && sources.stream().anyMatch(CompanyLookup::official);
        // Без отговор, или регистрите мълчат и няма нищо ново или пазеното е от тях -
        // пази се паузата и се показва пазеното, ако го има.
        boolean keptFromRegisters = keptAnswer != null && fromRegisters(keptAnswer);
        // && binds tighter than ||. This fails when no source returned, or when all official
        // sources failed and either nothing was found or the kept answer came from a register. The
        // last case keeps an older register answer from being replaced by directory-only data.
        if (asked == 0 || registersSilent && (answers.isEmpty() || keptFromRegisters)) {
            // Runs for manual lookups too, so a failed refresh also raises the failure count and
            // pushes back the retry time.
            rememberFailure(digits, kept.orElse(null), now);
            if (keptAnswer != null) {
                List<String> all = new ArrayList<>(notes);
                // The date uses fetchedAt of the kept answer, falling back to "по-рано" when it is
                // missing.
                all.add("Показан е отговорът от " + (keptAnswer.fetchedAt() == null ? "по-рано"
                                : DateTimeFormatter.ofPattern("dd.MM.yyyy")
                                        .format(keptAnswer.fetchedAt().atZone(SOFIA)))
                        + (asked == 0 ? " - никой източник не отговори сега."
                                : " - регистрите не отговориха сега."));
                return keptAnswer.withNotes(all).cached();
            }
            // With nothing kept, the caller sees all collected notes joined into one message.
            throw new LookupUnavailableException(String.join(" ", notes));
        }

        // Partial when any official source failed or none answered; partial rows stay fresh for at
        // most PARTIAL_KEEP.
        CompanyLookupResponse merged = merge(digits, answers, notes, now, answered)
                .asPartial(unavailable > 0 || registersSilent);
        if (registersSilent) {
            // Copies the notes into a new mutable list, treating null as empty, so the register
            // message can be appended.
            List<String> all = new ArrayList<>(merged.notes() == null ? List.<String>of() : merged.notes());
            all.add("Регистрите не отговориха - показано е каквото знае общата база;"
                    + " картата ще се допълни по регистрите по-късно.");
            merged = merged.withNotes(all);
        }
        // Reuses the existing row so its failure count carries over; a new row is built only for a
        // first lookup.
        CompanyLookupCache row = kept.orElseGet(() -> CompanyLookupCache.builder().eik(digits).build());
        row.setAnswer(write(merged));
        row.setFetchedAt(merged.fetchedAt());
        row.setPartial(merged.partial());
        if (registersSilent) {
            // New directory data is saved, but with no register answer the attempt still counts as
            // a failure. A second failure gives a 30-minute pause.
            row.setFailures(row.getFailures() + 1);
            row.setRetryAfter(now.plus(pauseAfter(row.getFailures())));
        } else {
            // Any official answer clears the failure streak and the pause.
            row.setFailures(0);
            row.setRetryAfter(null);
        }
        try {
            cache.save(row);
        } catch (DataIntegrityViolationException raced) {
            log.debug("Втори успореден запис за ЕИК {} отпадна: {}", digits, raced.toString());
        }
        return merged;
    }

    /** Дали пазеният отговор включва поне един официален регистър. */
    private boolean fromRegisters(CompanyLookupResponse answer) {
        // A cached answer without an answered list, or a setup with no official sources, counts as
        // register-backed.
        if (answer.answered() == null || sources.stream().noneMatch(CompanyLookup::official)) {
            return true;
        }
        for (CompanyLookup source : sources) {
            // Matched by source name, so renaming a source makes older cached answers look
            // non-register.
            if (source.official() && answer.answered().contains(source.source())) {
                return true;
            }
        }
        return false;
    }

    private boolean fresh(CompanyLookupCache row, Instant now) {
        if (row.getFetchedAt() == null) {
            return false;
        }
        // With keepFor of 7 days a partial answer stays fresh for 1 day; with keepFor of 0 both
        // windows are 0.
        Duration window = row.isPartial() ? min(PARTIAL_KEEP, keepFor) : keepFor;
        return row.getFetchedAt().plus(window).isAfter(now);
    }

    private static Duration min(Duration a, Duration b) {
        // On a tie a is returned.
        return a.compareTo(b) <= 0 ? a : b;
    }

    private void rememberFailure(String digits, CompanyLookupCache row, Instant now) {
        // Builds a new row when none is cached, so even the first failed lookup stores a pause.
        CompanyLookupCache r = row != null ? row : CompanyLookupCache.builder().eik(digits).build();
        int failures = r.getFailures() + 1;
        r.setFailures(failures);
        r.setRetryAfter(now.plus(pauseAfter(failures)));
        try {
            // Catches any runtime failure, which is broader than the catch around the save in
            // lookup.
            cache.save(r);
        } catch (RuntimeException e) {
            // Неуспешният запис на паузата не проваля справката.
            log.warn("Неотговорилата справка за ЕИК {} не се запомни: {}", digits, e.toString());
        }
    }

    /** Пауза след поредни неуспехи: удвоява се от FIRST_PAUSE до MAX_PAUSE. */
    static Duration pauseAfter(int failures) {
        // 1 failure gives 15 minutes, 2 give 30, 3 give 1 hour, and 8 would give 32 hours, capped
        // at 24. A count of zero or less still gives 15 minutes.
        Duration pause = FIRST_PAUSE;
        for (int i = 1; i < failures && pause.compareTo(MAX_PAUSE) < 0; i++) {
            pause = pause.multipliedBy(2);
        }
        return min(pause, MAX_PAUSE);
    }

    // ---------------------------------------------------------------- сливане

    /** Полета, които се сливат по FieldPolicy. */
    private static final List<String> MERGED = List.of(
            "name", "legalForm", "registeredAddress", "correspondenceAddress", "address",
            "city", "vatNumber", "email", "website", "bankAccount", "bankName", "bic",
            "foodAgencyNumber");

    /** Бележка към предложенията, които не се попълват сами. */
    public static final String OFFER_NOTE =
            "провери по документа - не се попълва само";

    /**
     * Слива отговорите: политиката избира стойността, останалите се дават
     * като алтернативи или предложения.
     */
    static CompanyLookupResponse merge(String eik, List<CompanyRecord> answers,
                                       List<String> notes, Instant now, List<String> answered) {
        // Maps a field name to the source credited for it; also uses the extra keys
        // registryStatus, vatValid and managerName.
        Map<String, String> sources = new LinkedHashMap<>();
        Map<String, List<CompanyLookupResponse.Alternative>> alternatives = new LinkedHashMap<>();
        List<CompanyLookupResponse.Offer> offers = new ArrayList<>();
        Map<String, String> values = new LinkedHashMap<>();
        String status = null;
        Boolean vatValid = null;
        String postCode = null;
        List<String> managers = List.of();

        // Регистрите първи, после VIES, после каталозите.
        List<CompanyRecord> ordered = new ArrayList<>(answers);
        // The sort is stable, so sources of the same kind keep input order. Only status, vatValid,
        // managers and postCode use this order; field choice is left to FieldPolicy.choose.
        ordered.sort(Comparator.comparingInt(r -> rank(FieldPolicy.kindOf(r.source()))));

        for (CompanyRecord r : ordered) {
            // The first non-null value in rank order wins, so a register status beats any later
            // source.
            if (status == null && r.status() != null) {
                status = r.status();
                sources.put("registryStatus", r.source());
            }
            if (vatValid == null && r.vatValid() != null) {
                vatValid = r.vatValid();
                sources.put("vatValid", r.source());
            }
            // Managers come only from REGISTER sources, even when a lower-ranked source lists
            // some.
            if (managers.isEmpty() && r.managers() != null && !r.managers().isEmpty()
                    && FieldPolicy.kindOf(r.source()) == FieldPolicy.Kind.REGISTER) {
                managers = List.copyOf(r.managers());
                sources.put("managerName", r.source());
            }
        }

        for (String field : MERGED) {
            // Skipped only when VIES says invalid; an unknown (null) vatValid still lets a VAT
            // number through.
            if ("vatNumber".equals(field) && Boolean.FALSE.equals(vatValid)) {
                // Невалиден ДДС номер не се показва.
                continue;
            }
            List<FieldPolicy.Seen> seen = new ArrayList<>();
            for (CompanyRecord r : answers) {
                // Each value is credited to its per-field source when the record names one.
                seen.add(new FieldPolicy.Seen(r.value(field), r.sourceOf(field)));
            }
            FieldPolicy.Choice choice = FieldPolicy.choose(field, seen);
            keep(field, choice, values, sources, alternatives, offers);

            if ("city".equals(field) && choice.best() != null) {
                // Пощенски код от източник със същото населено място.
                for (CompanyRecord r : ordered) {
                    // Takes the postcode from the first ranked record whose city FieldPolicy.same
                    // judges equal to the chosen city; a null city is compared as empty.
                    if (r.postCode() != null
                            && FieldPolicy.same("city", r.city() == null ? "" : r.city(),
                                    choice.best().value())) {
                        postCode = r.postCode();
                        break;
                    }
                }
            }
        }

        // Правна форма от името, ако никой източник не я е дал.
        if (values.get("legalForm") == null && values.get("name") != null) {
            // The derived form is credited to the same source as the name.
            String form = FieldPolicy.legalFormOf(values.get("name"));
            if (form != null) {
                values.put("legalForm", form);
                sources.put("legalForm", sources.get("name"));
            }
        }

        // Двата телефона се сливат заедно; първата алтернатива става втори телефон.
        List<FieldPolicy.Seen> phones = new ArrayList<>();
        // Both phone fields are pooled, so a number given as phone by one source and phoneSecond
        // by another is judged once.
        for (CompanyRecord r : answers) {
            phones.add(new FieldPolicy.Seen(r.phone(), r.sourceOf("phone")));
            phones.add(new FieldPolicy.Seen(r.phoneSecond(), r.sourceOf("phoneSecond")));
        }
        FieldPolicy.Choice phone = FieldPolicy.choose("phone", phones);
        keep("phone", phone, values, sources, alternatives, offers);
        if (phone.best() != null && !phone.alternatives().isEmpty()) {
            // With best A and alternatives [B, C], phoneSecond becomes B and only C stays listed
            // as a phone alternative.
            FieldPolicy.Seen second = phone.alternatives().get(0);
            values.put("phoneSecond", second.value());
            sources.put("phoneSecond", second.source());
            List<CompanyLookupResponse.Alternative> rest = alternatives.get("phone");
            if (rest != null) {
                // This is the same list keep stored in the map, so removing here changes the
                // returned alternatives.
                rest.remove(0);
                if (rest.isEmpty()) {
                    alternatives.remove("phone");
                }
            }
        }

        String name = values.get("name");
        // Counts as found when any identifying field was filled or VIES confirmed a valid VAT
        // registration.
        boolean found = name != null || values.get("legalForm") != null
                || values.get("registeredAddress") != null || Boolean.TRUE.equals(vatValid);

        List<String> said = new ArrayList<>(notes);
        if (Boolean.FALSE.equals(vatValid)) {
            said.add("ДДС регистър (VIES): фирмата не е регистрирана по ЗДДС"
                    + " - фактурата ѝ не дава право на данъчен кредит.");
        }

        return new CompanyLookupResponse(eik, found, name,
                values.get("legalForm"), values.get("registeredAddress"), values.get("city"),
                postCode, managers, status, values.get("vatNumber"), vatValid, values.get("phone"),
                values.get("email"), values.get("website"),
                sources, said, now, false, false,
                values.get("correspondenceAddress"), values.get("address"), values.get("phoneSecond"),
                values.get("bankAccount"), values.get("bankName"), values.get("bic"),
                values.get("foodAgencyNumber"), offers, alternatives,
                answered == null ? null : List.copyOf(answered));
    }

    private static int rank(FieldPolicy.Kind kind) {
        return switch (kind) {
            case REGISTER -> 0;
            case VIES -> 1;
            case DIRECTORY -> 2;
            // Kinds not listed here sort after directories.
            default -> 3;
        };
    }

    private static void keep(String field, FieldPolicy.Choice choice,
                             Map<String, String> values, Map<String, String> sources,
                             Map<String, List<CompanyLookupResponse.Alternative>> alternatives,
                             List<CompanyLookupResponse.Offer> offers) {
        // With no best value the field stays out of values, so later reads of it return null.
        if (choice.best() != null) {
            values.put(field, choice.best().value());
            sources.put(field, choice.best().source());
        }
        if (!choice.alternatives().isEmpty()) {
            List<CompanyLookupResponse.Alternative> list = new ArrayList<>();
            for (FieldPolicy.Seen s : choice.alternatives()) {
                list.add(new CompanyLookupResponse.Alternative(s.value(), s.source()));
            }
            alternatives.put(field, list);
        }
        // Offers from all fields go into one list in the order the fields are merged.
        for (FieldPolicy.Seen s : choice.offers()) {
            offers.add(new CompanyLookupResponse.Offer(field, s.value(), s.source(), OFFER_NOTE));
        }
    }

    // ------------------------------------------------------------- кеш

    private CompanyLookupResponse read(CompanyLookupCache row) {
        if (row.getAnswer() == null) {
            return null;
        }
        try {
            // Jackson maps the stored JSON back to the response record.
            return json.readValue(row.getAnswer(), CompanyLookupResponse.class);
        } catch (IOException e) {
            // Нечетим пазен запис се смята за липсващ.
            return null;
        }
    }

    private String write(CompanyLookupResponse response) {
        try {
            return json.writeValueAsString(response);
        } catch (IOException e) {
            // A serialization failure aborts the lookup before anything is saved.
            throw new IllegalStateException(e);
        }
    }
}
