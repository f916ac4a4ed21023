package bg.market.partner.service;

import bg.market.partner.dto.FromEikRequest;
import bg.market.partner.lookup.CompanyLookupResponse;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class FromEikPlanTest {

    private static final String REGISTER = "Търговски регистър";

    private static CompanyLookupResponse answer(List<String> managers, String phone, String phoneSecond,
                                                List<CompanyLookupResponse.Offer> offers) {
        return new CompanyLookupResponse("204567815", true, "ЛИПА ТРЕЙД ЕООД", null, "гр. Пловдив",
                "Пловдив", "4000", managers, null, "BG204567815", true, phone, null, null,
                Map.of("name", REGISTER, "city", REGISTER, "managerName", REGISTER, "phone", "обща база",
                        "phoneSecond", "обща база", "vatNumber", "ДДС регистър (VIES)"),
                List.of(), Instant.now(), false, false, null, null, phoneSecond, null, null, null, null,
                offers, Map.of(), List.of());
    }

    @Test
    void aTypedValueWinsAndADifferingRegisterValueWaitsUnlessTheFieldIsFillOnly() {
        FromEikPlan plan = FromEikPlan.of(Map.of("name", " Липа ", "city", "Асеновград"), null, null,
                answer(List.of(), null, null, List.of()), null);
        assertThat(plan.values.get("name")).isEqualTo(new FromEikPlan.Pick("name", "Липа", null));
        assertThat(plan.value("city")).isEqualTo("Асеновград");
        assertThat(plan.pending).containsExactly(new FromEikPlan.Pick("name", "ЛИПА ТРЕЙД ЕООД", REGISTER));
        // the legal form is read from the typed name, which has none
        assertThat(plan.value("legalForm")).isNull();
        assertThat(plan.value("vatNumber")).isEqualTo("BG204567815");
    }

    @Test
    void offersWaitUntilTheCashierTicksThem() {
        var offer = new CompanyLookupResponse.Offer("bankAccount", "BG80BNBG96611020345678", "обща база", "провери");
        FromEikPlan shown = FromEikPlan.of(null, null, null, answer(List.of(), null, null, List.of(offer)), null);
        assertThat(shown.value("bankAccount")).isNull();
        assertThat(shown.offered).extracting(FromEikPlan.Pick::field).containsExactly("bankAccount");
        assertThat(shown.pending).extracting(FromEikPlan.Pick::field).containsExactly("bankAccount");

        FromEikPlan ticked = FromEikPlan.of(null, null, null, answer(List.of(), null, null, List.of(offer)),
                List.of(new FromEikRequest.AcceptedOffer("bankAccount", "BG80 BNBG 9661 1020 3456 78"),
                        FromEikRequest.AcceptedOffer.fieldOnly("bic")));
        assertThat(ticked.value("bankAccount")).isEqualTo("BG80BNBG96611020345678");
        assertThat(ticked.offered).isEmpty();
    }

    @Test
    void phonesFillTheTwoSlotsSkippingNumbersAlreadyThere() {
        FromEikPlan plan = FromEikPlan.of(Map.of("phone", "0888 123 456"),
                Map.of("phone", "+359888123456", "phoneSecond", "032 111 222"), "документ (фактура)",
                answer(List.of(), "032 999 888", null, List.of()), null);
        assertThat(plan.value("phone")).isEqualTo("0888 123 456");
        assertThat(plan.values.get("phoneSecond")).isEqualTo(new FromEikPlan.Pick("phoneSecond", "032 111 222", "документ (фактура)"));
    }

    @Test
    void theFirstManagerBecomesTheMolUnlessOneIsGiven() {
        FromEikPlan plan = FromEikPlan.of(null, null, null,
                answer(List.of("Иван Иванов", "Мария Петрова"), null, null, List.of()), null);
        assertThat(plan.value("managerName")).isEqualTo("Иван Иванов, Мария Петрова");
        assertThat(plan.values.get("mol")).isEqualTo(new FromEikPlan.Pick("mol", "Иван Иванов", REGISTER + " (управител)"));
        assertThat(plan.value("legalForm")).isEqualTo("ЕООД");

        FromEikPlan fromDocument = FromEikPlan.of(null, Map.of("mol", "Петър Петров"), null,
                answer(List.of("Иван Иванов"), null, null, List.of()), null);
        assertThat(fromDocument.value("mol")).isEqualTo("Петър Петров");
    }
}
