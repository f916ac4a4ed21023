package bg.market.partner.service;

import bg.market.partner.domain.Partner;
import bg.market.partner.domain.PartnerFieldCandidate;
import bg.market.partner.domain.PartnerType;
import bg.market.partner.domain.SupplierDirectoryConsent;
import bg.market.partner.repository.PartnerFieldCandidateRepository;
import bg.market.partner.repository.PartnerRepository;
import bg.market.partner.repository.SupplierDirectoryConsentRepository;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class ShareableExportTest {

    private static final Instant STAMPING = Instant.parse("2026-01-01T00:00:00Z");

    private final PartnerRepository partners = mock(PartnerRepository.class);
    private final PartnerFieldCandidateRepository candidates = mock(PartnerFieldCandidateRepository.class);
    private final SupplierDirectoryConsentRepository consents = mock(SupplierDirectoryConsentRepository.class);
    private final ShareableExport export = new ShareableExport(partners, candidates, consents,
            StampingSince.fixed(STAMPING));

    private static Partner supplier(String name, String eik, PartnerType type, String legalForm) {
        return Partner.builder().id(UUID.randomUUID()).type(type).supplier(true).active(true)
                .name(name).eik(eik).legalForm(legalForm).createdAt(STAMPING.plusSeconds(60)).build();
    }

    private static PartnerFieldCandidate row(String field, String value, String source,
                                             PartnerFieldCandidate.Status status) {
        return PartnerFieldCandidate.builder().field(field).value(value).source(source).status(status).build();
    }

    @Test
    void naturalPersonsAreWithheldAndNoCardLeavesWhileTheConsentIsOff() {
        when(partners.findBySupplierTrueAndActiveTrue()).thenReturn(List.of(
                supplier("Иван Петров", "8001010000", PartnerType.INDIVIDUAL, null),
                supplier("Агро", "534640979", PartnerType.COMPANY, "ET"),
                supplier("„ЕТ Мая“", "302466334", PartnerType.COMPANY, null),
                supplier("Петров", "203111335", PartnerType.COMPANY, "Е.Т."),
                supplier("Липа ЕООД", "204567815", PartnerType.COMPANY, "е.о.о.д."),
                supplier("Грешен", "204567816", PartnerType.COMPANY, null)));
        when(candidates.findByPartnerIdOrderBySeenAtDesc(any())).thenReturn(List.of());

        ShareableExport.Result on = export.export();
        assertThat(on.share()).isTrue();
        assertThat(on.withheld()).containsExactly("8001010000", "534640979", "302466334", "203111335");
        assertThat(on.cards()).extracting(ShareableExport.Card::eik).containsExactly("204567815");
        assertThat(on.cards().get(0).legalForm()).isEqualTo("ЕООД");

        when(consents.findById(SupplierDirectoryConsent.SINGLETON_ID)).thenReturn(Optional.of(
                SupplierDirectoryConsent.builder().share(false).build()));
        ShareableExport.Result off = export.export();
        assertThat(off.cards()).isEmpty();
        assertThat(off.withheld()).hasSize(4);
    }

    @Test
    void mobilesLeaveOnlyFromDocumentsAndEmailsOnlyAsTheFirmsDesk() {
        Partner p = supplier("Липа ЕООД", "204567815", PartnerType.COMPANY, null);
        p.setPhone("0888 123 456");
        p.setPhoneSecond("+359 88 765 4321");
        p.setEmail("Office@Lipa.bg");
        when(candidates.findByPartnerIdOrderBySeenAtDesc(p.getId())).thenReturn(List.of(
                row("phoneSecond", "0887654321", "документ", PartnerFieldCandidate.Status.FILLED),
                row("email", "office@lipa.bg", "обща база", PartnerFieldCandidate.Status.PENDING),
                row("website", "lipa.bg", "обща база (2 магазина)", PartnerFieldCandidate.Status.REJECTED)));

        ShareableExport.Card card = export.card(p, "204567815");
        assertThat(card.fields()).containsOnlyKeys("phoneSecond", "email");
        assertThat(card.fields().get("phoneSecond")).isEqualTo(new ShareableExport.CardField("+359887654321", "DOCUMENT"));
        assertThat(card.fields().get("email")).isEqualTo(new ShareableExport.CardField("office@lipa.bg", "TYPED"));
        assertThat(card.rejected()).containsExactly(new ShareableExport.Rejected("website", "lipa.bg"));

        p.setEmail("ivan.petrov@lipa.bg");
        p.setPhone("032 123 456");
        assertThat(export.card(p, "204567815").fields()).containsKey("phone").doesNotContainKey("email");
        assertThat(ShareableExport.businessEmail("sales2@firm.bg")).isTrue();
        assertThat(ShareableExport.businessEmail("office@gmail.com")).isFalse();
        assertThat(ShareableExport.businessEmail("firm@firm.bg")).isTrue();
    }

    @Test
    void theSourceKindComesFromTheNewestConfirmingCandidateOrTheStamp() {
        List<PartnerFieldCandidate> rows = List.of(
                row("phone", "032 111 222", "обща база", PartnerFieldCandidate.Status.PENDING),
                row("phone", "+35932111222", "ДДС регистър (VIES)", PartnerFieldCandidate.Status.FILLED),
                row("phone", "032111222", "Търговски регистър", PartnerFieldCandidate.Status.FILLED),
                row("email", "a@b.bg", "оператор", PartnerFieldCandidate.Status.ACCEPTED),
                row("website", "b.bg", "оператор", PartnerFieldCandidate.Status.FILLED));
        assertThat(ShareableExport.kindOf("phone", "032 111 222", rows, false)).isEqualTo("VIES");
        assertThat(ShareableExport.kindOf("email", "a@b.bg", rows, false)).isEqualTo("TYPED");
        assertThat(ShareableExport.kindOf("website", "b.bg", rows, true)).isEqualTo("OTHER");
        assertThat(ShareableExport.kindOf("bankAccount", "BG80", rows, true)).isEqualTo("TYPED");
        assertThat(ShareableExport.kindOf("bankAccount", "BG80", rows, false)).isEqualTo("OTHER");

        Partner old = supplier("Стара", "204567815", PartnerType.COMPANY, null);
        old.setCreatedAt(STAMPING.minusSeconds(1));
        old.setPhone("032 123 456");
        when(candidates.findByPartnerIdOrderBySeenAtDesc(old.getId())).thenReturn(List.of());
        assertThat(export.card(old, "204567815").fields().get("phone").kind()).isEqualTo("OTHER");
    }
}
