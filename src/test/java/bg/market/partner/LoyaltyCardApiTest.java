/*
 * Exercises the loyalty-card endpoints over HTTP through the base class's call helper, signed in
 * as "admin" or "kasa". A card can only be issued against an existing partner, so each test first
 * creates one with createCard from the JSON that PartnerApiTest.card builds, then posts a card
 * that refers to the partner's id. The tests cover three things: issuing a card, refusing a
 * repeated number or a supplier-only partner, and finding cards by number and by partner until one
 * is deleted.
 */
package bg.market.partner;

import org.junit.jupiter.api.Test;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** The jobs of /api/loyalty-cards. */
class LoyaltyCardApiTest extends ApiTestBase {

    /**
     * Creates a partner that is only a customer, with no extra fields, and returns its id as text.
     */
    private String customer(String name, String eik) throws Exception {
        return createCard(PartnerApiTest.card(name, eik, false, true, "")).get("id").asText();
    }

    /**
     * Values are pasted into the JSON unescaped, so they must not contain quotes; the discount is
     * always 5.
     */
    private static String issue(String number, String partnerId) {
        return "{\"cardNumber\":\"" + number + "\",\"partnerId\":\"" + partnerId + "\",\"discountPercent\":5}";
    }

    @Test
    void issuesACardToACustomerOnly() throws Exception {
        String customer = customer("Карта Едно", "179336771");
        call("admin", post("/api/loyalty-cards"), issue("LC-1", customer))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.partnerName").value("Карта Едно"));
        // Issuing the same card number a second time is answered with 400.
        call("admin", post("/api/loyalty-cards"), issue("LC-1", customer)).andExpect(status().isBadRequest());
        String supplier = createCard(PartnerApiTest.card("Само доставчик", "858939100", true, false, ""))
                .get("id").asText();
        // A partner flagged only as supplier, not as customer, may not be given a card.
        call("admin", post("/api/loyalty-cards"), issue("LC-2", supplier)).andExpect(status().isBadRequest());
    }

    @Test
    void findsActiveCardsByNumberAndByPartnerAndForgetsDeactivatedOnes() throws Exception {
        String customer = customer("Карта Две", "100000086");
        String card = read(call("admin", post("/api/loyalty-cards"), issue("LC-3", customer))).get("id").asText();
        call("kasa", get("/api/loyalty-cards/by-number/LC-3"), null).andExpect(jsonPath("$.id").value(card));
        call("kasa", get("/api/loyalty-cards/by-partner/" + customer), null)
                .andExpect(jsonPath("$[0].cardNumber").value("LC-3"));
        // After the delete answers 204, the same number lookup that found the card above answers
        // 404.
        call("admin", delete("/api/loyalty-cards/" + card), null).andExpect(status().isNoContent());
        call("kasa", get("/api/loyalty-cards/by-number/LC-3"), null).andExpect(status().isNotFound());
    }
}
