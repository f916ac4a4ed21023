/*
 * Tests the register lookup in two ways. The static parts are merge, which combines the
 * CompanyRecord answers of several sources into one CompanyLookupResponse, and pauseAfter, the
 * wait after failed lookups. The running service is tested with the base class's VIES map and
 * VIES_DOWN set, and the autowired cache repository is read afterwards to check how many failures
 * were counted and when the next attempt is allowed.
 */
package bg.market.partner.lookup;

import bg.market.partner.ApiTestBase;
import bg.market.partner.domain.CompanyLookupCache;
import bg.market.partner.repository.CompanyLookupCacheRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;

class CompanyLookupServiceTest extends ApiTestBase {

    @Autowired
    CompanyLookupService service;

    @Autowired
    CompanyLookupCacheRepository cache;

    /**
     * Builds a record for the EIK 204567815, fetched now. A VAT number "BG204567815" is set only
     * when vatValid is given, so here only the VIES record carries one.
     */
    private static CompanyRecord record(String source, String name, String status, List<String> managers,
                                        Boolean vatValid, String phone, String phoneSecond, String bankAccount,
                                        Map<String, String> fieldSources) {
        return new CompanyRecord("204567815", name, null, null, null, null, managers, status,
                vatValid == null ? null : "BG204567815", vatValid, phone, null, null, source, Instant.now(),
                null, null, phoneSecond, bankAccount, null, null, null, fieldSources);
    }

    @Test
    void mergeRanksTheSourcesPerFieldAndSplitsPhonesAndOffers() {
        CompanyRecord directory = record("обща база", "Липа", null, List.of("Никой"), null,
                "0888 123 456", "032 555 666", "BG80BNBG96611020345678",
                Map.of("phone", "обща база (3 магазина)"));
        CompanyRecord register = record("Търговски регистър", "ЛИПА ТРЕЙД ЕООД", "Активна",
                List.of("Иван Иванов"), null, "032 555 666", null, null, null);
        CompanyRecord vies = record("ДДС регистър (VIES)", "LIPA", null, List.of(), true, null, null, null, null);

        // Passes the records in the order directory, register, VIES.
        CompanyLookupResponse merged = CompanyLookupService.merge("204567815",
                List.of(directory, register, vies), List.of(), Instant.now(), List.of());

        // The register's name wins, and the legal form is read from its end.
        assertThat(merged.name()).isEqualTo("ЛИПА ТРЕЙД ЕООД");
        assertThat(merged.legalForm()).isEqualTo("ЕООД");
        assertThat(merged.status()).isEqualTo("Активна");
        // Managers come from the register only; the directory's manager is not taken.
        assertThat(merged.managers()).containsExactly("Иван Иванов");
        assertThat(merged.vatNumber()).isEqualTo("BG204567815");
        // The directory's mobile becomes the phone, with its source label kept. The register's
        // number equals the directory's second phone, so it fills phoneSecond and leaves no phone
        // alternative.
        assertThat(merged.phone()).isEqualTo("0888 123 456");
        assertThat(merged.sourceOf("phone")).isEqualTo("обща база (3 магазина)");
        assertThat(merged.phoneSecond()).isEqualTo("032 555 666");
        assertThat(merged.alternatives()).doesNotContainKey("phone");
        // Only the directory knows the bank account, so it is offered rather than set.
        assertThat(merged.bankAccount()).isNull();
        assertThat(merged.offers()).extracting(CompanyLookupResponse.Offer::field).containsExactly("bankAccount");
        // The other names that differ remain as alternatives, VIES first.
        assertThat(merged.alternatives().get("name")).extracting(CompanyLookupResponse.Alternative::value)
                .containsExactly("LIPA", "Липа");
        assertThat(merged.found()).isTrue();
    }

    @Test
    void mergeHidesAnInvalidVatNumberAndSaysSo() {
        CompanyLookupResponse merged = CompanyLookupService.merge("204567815",
                List.of(record("ДДС регистър (VIES)", null, null, List.of(), false, null, null, null, null)),
                List.of("бележка"), Instant.now(), null);
        assertThat(merged.found()).isFalse();
        assertThat(merged.vatNumber()).isNull();
        assertThat(merged.notes()).hasSize(2).last().asString().contains("не е регистрирана по ЗДДС");
    }

    @Test
    void thePauseDoublesFromFifteenMinutesUpToADay() {
        // The asserted values fit 15 minutes doubled for each failure after the first, so 3 gives
        // 15·2² = 60. The pause is capped at a day: 8 would give 15·2⁷ = 1920 minutes, which is
        // over 1440.
        assertThat(CompanyLookupService.pauseAfter(0)).isEqualTo(Duration.ofMinutes(15));
        assertThat(CompanyLookupService.pauseAfter(3)).isEqualTo(Duration.ofMinutes(60));
        assertThat(CompanyLookupService.pauseAfter(8)).isEqualTo(Duration.ofDays(1));
        // Even the largest count yields the one-day cap.
        assertThat(CompanyLookupService.pauseAfter(Integer.MAX_VALUE)).isEqualTo(Duration.ofDays(1));
    }

    @Test
    void aKeptAnswerIsShownWhenNoSourceAnswersAndTheFailuresGrowThePause() {
        VIES.put("642210192", new String[] {"ГАМА ЕООД", "гр. Ловеч 5500"});
        // The first lookup finds the VIES answer, and the cache keeps it.
        CompanyLookupResponse first = service.lookup("642210192", false);
        VIES_DOWN.add("642210192");

        // No source answers now, so the kept answer is returned with its original fetchedAt and a
        // closing note.
        CompanyLookupResponse kept = service.lookup("642210192", true);
        assertThat(kept.fromCache()).isTrue();
        assertThat(kept.name()).isEqualTo("ГАМА ЕООД");
        assertThat(kept.fetchedAt()).isEqualTo(first.fetchedAt());
        assertThat(kept.notes().get(kept.notes().size() - 1)).startsWith("Показан е отговорът от");
        CompanyLookupCache row = cache.findById("642210192").orElseThrow();
        assertThat(row.getFailures()).isEqualTo(1);
        // The first failure counts once and sets the next attempt about 15 minutes ahead, within a
        // minute of tolerance.
        assertThat(row.getRetryAfter()).isCloseTo(Instant.now().plus(Duration.ofMinutes(15)), within(Duration.ofMinutes(1)));
    }

    @Test
    void anAutomaticLookupWaitsOutThePauseAfterAFailure() {
        VIES_DOWN.add("611037536");
        // The first automatic lookup tries the registers and fails as unavailable, not as
        // deferred.
        assertThatThrownBy(() -> service.lookupForApproval("611037536"))
                .isInstanceOf(LookupUnavailableException.class)
                .isNotInstanceOf(LookupDeferredException.class);
        // Within the pause, the second automatic lookup is deferred without trying.
        assertThatThrownBy(() -> service.lookupForApproval("611037536"))
                .isInstanceOf(LookupDeferredException.class)
                .hasMessageStartingWith("Регистрите не отговориха при последния опит");
        // A lookup that is not automatic still tries during the pause, and it fails again.
        assertThatThrownBy(() -> service.lookup("611037536", false)).isInstanceOf(LookupUnavailableException.class);
        CompanyLookupCache row = cache.findById("611037536").orElseThrow();
        // Only the two real attempts are counted; no answer was ever kept.
        assertThat(row.getFailures()).isEqualTo(2);
        assertThat(row.getAnswer()).isNull();
    }
}
