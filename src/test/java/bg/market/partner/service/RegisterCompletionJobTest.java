package bg.market.partner.service;

import bg.market.partner.ApiTestBase;
import bg.market.partner.domain.Partner;
import bg.market.partner.domain.PartnerFieldCandidate;
import bg.market.partner.domain.PartnerType;
import bg.market.partner.repository.PartnerFieldCandidateRepository;
import bg.market.partner.repository.PartnerRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.assertj.core.api.Assertions.assertThat;

/** The scheduled completion from the registers and the start-up merge of duplicate EIKs. */
class RegisterCompletionJobTest extends ApiTestBase {

    @Autowired
    RegisterCompletionJob job;

    @Autowired
    DuplicateEikSweep sweep;

    @Autowired
    PartnerRepository partners;

    @Autowired
    PartnerFieldCandidateRepository candidates;

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void completesSupplierCardsNeverCheckedWithinTheWindow() {
        VIES.put("368536712", new String[] {"НОВА ЛИПА ООД", "ул. Бреза 2, гр. Шумен 9700"});
        Partner card = partners.save(Partner.builder().type(PartnerType.COMPANY).supplier(true).active(true)
                .name("Нова Липа").eik("368536712").build());
        // only this card lies in a window a hundred days ahead
        Instant later = Instant.now().plus(Duration.ofDays(100));
        jdbc.update("update partner set created_at = ? where id = ?",
                java.sql.Timestamp.from(later), card.getId());

        job.setClock(Clock.fixed(later.plus(Duration.ofDays(61)), ZoneOffset.UTC));
        assertThat(job.completeDue()).isZero();

        job.setClock(Clock.fixed(later.plus(Duration.ofDays(1)), ZoneOffset.UTC));
        assertThat(job.completeDue()).isEqualTo(1);
        Partner completed = partners.findById(card.getId()).orElseThrow();
        assertThat(completed.getVatValid()).isTrue();
        // an answer fetched before the card was made could be seen on its form: it fills nothing,
        assertThat(completed.getRegisteredAddress()).isNull();
        // and a differing name waits as a candidate
        assertThat(candidates.findByPartnerIdOrderBySeenAtDesc(card.getId()))
                .extracting(PartnerFieldCandidate::getField, PartnerFieldCandidate::getStatus)
                .contains(org.assertj.core.groups.Tuple.tuple("name", PartnerFieldCandidate.Status.PENDING));
        // the same answer is not applied twice
        assertThat(job.completeDue()).isZero();
    }

    @Test
    void theStartUpSweepFoldsCardsSharingAnEik() throws Exception {
        UUID first = partners.save(Partner.builder().type(PartnerType.COMPANY).customer(true).active(true)
                .name("Бреза").eik("904553548").build()).getId();
        UUID second = partners.save(Partner.builder().type(PartnerType.COMPANY).customer(true).active(true)
                .name("БРЕЗА ООД").eik("904 553 548").build()).getId();
        sweep.run(null);
        assertThat(partners.findById(first).orElseThrow().isActive()).isTrue();
        assertThat(partners.findById(second).orElseThrow().isActive()).isFalse();
        assertThat(partners.findById(second).orElseThrow().getNotes()).contains("Дубликат по ЕИК");
    }
}
