/*
 * Checks company lookup by EIK with no registry licence set, so only the test VIES responder
 * supplies data. It covers a firm VIES knows, an EIK VIES calls invalid, a malformed EIK, and a
 * VIES outage that leaves no source able to answer.
 */
package bg.market.partner;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Company lookup by EIK through the service's own sources: no licence, so VIES answers. */
class LookupApiTest extends ApiTestBase {

    @Test
    void aRegisteredFirmIsFoundThroughVies() throws Exception {
        // Registering these digits makes the responder answer valid with this name and address.
        VIES.put("226339209", new String[] {"ОМЕГА ФУД ООД", "ул. Марица 9, гр. Пловдив 4003"});
        // The answer is expected to be partial and to carry the registry's no-licence note. City
        // and post code are expected to come out of the VIES address, and the VAT number is the
        // digits with BG in front.
        call("kasa", get("/api/partners/lookup/226339209"), null)
                .andExpect(jsonPath("$.found").value(true))
                .andExpect(jsonPath("$.name").value("ОМЕГА ФУД ООД"))
                .andExpect(jsonPath("$.registeredAddress").value("ул. Марица 9, гр. Пловдив 4003"))
                .andExpect(jsonPath("$.city").value("Пловдив"))
                .andExpect(jsonPath("$.postCode").value("4003"))
                .andExpect(jsonPath("$.vatNumber").value("BG226339209"))
                .andExpect(jsonPath("$.partial").value(true))
                .andExpect(jsonPath("$.fromCache").value(false))
                .andExpect(jsonPath("$.notes", hasItem(startsWith("Търговски регистър: Няма въведен лиценз"))));
        // The same EIK written with a BG prefix and spaces must reach the cache entry the first
        // call left, so the input has to reduce to the same nine digits.
        call("kasa", get("/api/partners/lookup/BG 226 339 209"), null)
                .andExpect(jsonPath("$.fromCache").value(true));
    }

    @Test
    void anUnregisteredFirmIsNotVatRegistered() throws Exception {
        // These digits are not in VIES, so the responder answers isValid false, and the card is
        // reported as not VAT-registered.
        call("kasa", get("/api/partners/lookup/590819352"), null)
                .andExpect(jsonPath("$.vatValid").value(false))
                .andExpect(jsonPath("$.notes", hasItem(startsWith("ДДС регистър (VIES): фирмата не е регистрирана"))));
    }

    @Test
    void refusesAMalformedEikAndAnswers503WhenNoSourceAnswers() throws Exception {
        // Five digits are not an accepted EIK, so the lookup answers 400.
        call("kasa", get("/api/partners/lookup/12345"), null).andExpect(status().isBadRequest());
        VIES_DOWN.add("882204822");
        // With VIES answering 503 and the registry unlicensed, no source answers, and the 503
        // message begins with the registry's note.
        call("kasa", get("/api/partners/lookup/882204822"), null)
                .andExpect(status().isServiceUnavailable())
                .andExpect(jsonPath("$.message").value(startsWith("Търговски регистър: Няма въведен лиценз")));
    }
}
