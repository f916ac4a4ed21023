package bg.market.partner.service;

import bg.market.partner.domain.Partner;
import bg.market.partner.lookup.CompanyLookupResponse;
import bg.market.partner.lookup.CompanyLookupService;
import bg.market.partner.lookup.EikNumber;
import bg.market.partner.lookup.LookupUnavailableException;
import bg.market.partner.repository.PartnerRepository;
import bg.market.replication.ClusterConfig;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Periodically completes supplier cards from the company registers, on its own
 * schedule and without anyone opening a card.
 */
@Component
public class RegisterCompletionJob {

    private static final Logger log = LoggerFactory.getLogger(RegisterCompletionJob.class);

    /** Cards not checked within this period are due for completion. */
    static final Duration WINDOW = Duration.ofDays(60);

    /** Most cards asked in one run. */
    static final int PER_RUN = 20;

    private final PartnerRepository partners;
    private final PartnerService partnerService;
    private final CompanyLookupService lookups;
    /** Empty off-cluster; a standalone node then completes on its own. */
    private final ObjectProvider<ClusterConfig> cluster;
    private final boolean enabled;
    private Clock clock = Clock.systemUTC();

    public RegisterCompletionJob(PartnerRepository partners,
                                 PartnerService partnerService,
                                 CompanyLookupService lookups,
                                 ObjectProvider<ClusterConfig> cluster,
                                 @Value("${company-lookup.completion-enabled:true}") boolean enabled) {
        this.partners = partners;
        this.partnerService = partnerService;
        this.lookups = lookups;
        this.cluster = cluster;
        this.enabled = enabled;
    }

    /** Test hook: replaces the clock. */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Fixed delay means the next run starts one interval after the previous one ends, so runs on
     * one node never overlap. The defaults are a first run after 5 minutes (300000 ms), then every
     * 30 minutes (1800000 ms).
     */
    @Scheduled(
        initialDelayString = "${company-lookup.completion-initial-delay-ms:300000}",
        fixedDelayString = "${company-lookup.completion-interval-ms:1800000}")
    public void run() {
        // When disabled, nothing is read and nothing is logged.
        if (!enabled) return;
        try {
            int done = completeDue();
            if (done > 0) {
                log.info("Картите на {} доставчика са допълнени по регистрите.", done);
            }
        } catch (RuntimeException e) {
            // A failed run is only logged; the next run tries again.
            log.warn("Допълването на картите по регистрите не мина ({}).",
                e.getMessage());
        }
    }

    /**
     * Whether this node runs the completion: always without a cluster config,
     * otherwise only while it is not joined; never when the config cannot be read.
     */
    boolean thisTillCompletes() {
        ClusterConfig config = cluster.getIfAvailable();
        if (config == null) return true;
        try {
            return !config.current().joined();
        } catch (RuntimeException e) {
            // A config that cannot be read is treated like a joined node.
            return false;
        }
    }

    // Per-process memory of what has already been looked at and applied, to
    // spread the quota across an unchanged backlog. It is lost on restart.
    private final Map<UUID, Instant> lookedAt = new ConcurrentHashMap<>();
    private final Map<UUID, Instant> applied = new ConcurrentHashMap<>();

    int completeDue() {
        if (!thisTillCompletes()) return 0;
        // The cutoff is now minus 60 days; cards checked before it, or never checked, are due.
        List<Partner> due = new ArrayList<>(
            partners.findNeverCheckedSince(clock.instant().minus(WINDOW)));
        // Only suppliers are completed.
        due.removeIf(p -> !p.isSupplier());
        // Drop whatever has left the window from the memory too, so it does not
        // grow with every firm that ever passed through.
        Set<UUID> still = new HashSet<>();
        due.forEach(p -> still.add(p.getId()));
        // Pruned before the sort, so the sort keys come only from cards that are still due.
        lookedAt.keySet().retainAll(still);
        applied.keySet().retainAll(still);
        // Cards never looked at come first, then those looked at longest ago.
        due.sort(Comparator.comparing(
            (Partner p) -> lookedAt.getOrDefault(p.getId(), Instant.MIN)));
        int done = 0;
        int looked = 0;
        // One timestamp for the whole run, so every card asked in this run shares it.
        Instant now = clock.instant();
        for (Partner card : due) {
            // The cap counts cards asked, not cards completed. Cards with a malformed number are
            // not counted, but failed or already-applied lookups are. With 20 unchanged cards, a
            // run can ask 20 and complete 0.
            if (looked >= PER_RUN) break;
            if (!EikNumber.wellFormed(card.getEik())) continue;
            looked++;
            // Marked before asking, so a card whose lookup fails goes behind the others next run.
            lookedAt.put(card.getId(), now);
            CompanyLookupResponse answer;
            try {
                answer = lookups.lookupForApproval(card.getEik());
            } catch (LookupUnavailableException nothingYet) {
                // No answer yet; a later run asks again.
                continue;
            } catch (IllegalArgumentException bad) {
                // One malformed card must not stop the cards behind it.
                continue;
            }
            // Skip an answer that was already applied to this card.
            if (answer == null || (answer.fetchedAt() != null
                    && answer.fetchedAt().equals(applied.get(card.getId())))) {
                continue;
            }
            boolean shownOnTheForm = PartnerService.shownOnTheForm(card.getCreatedAt(), answer);
            partnerService.applyLookup(card.getId(), answer,
                true, shownOnTheForm, partnerService.sourcesHeard(card.getId()));
            // An answer without a fetch time is never remembered, so it is applied again on a
            // later run.
            if (answer.fetchedAt() != null) applied.put(card.getId(), answer.fetchedAt());
            done++;
        }
        return done;
    }

    Instant now() {
        return clock.instant();
    }
}
