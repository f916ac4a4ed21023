/*
 * Drives the partner endpoints over HTTP through the base class's call, createCard and read
 * helpers, signed in as "admin", "kasa" or "sklad". Most partners are created through the API from
 * the JSON that card builds. When a test needs a state the API does not produce, such as an
 * inactive supplier or two cards with one EIK, it saves partners straight through the autowired
 * PartnerRepository. Register lookups run against the base class's VIES map, which holds an EIK's
 * name and address, and its VIES_DOWN set, whose EIKs get no answer. Each test uses its own EIKs.
 */
package bg.market.partner;

import bg.market.partner.domain.Partner;
import bg.market.partner.domain.PartnerType;
import bg.market.partner.repository.PartnerDocumentNameRepository;
import bg.market.partner.repository.PartnerRepository;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** The jobs of /api/partners, one test each, through the HTTP API. */
class PartnerApiTest extends ApiTestBase {

    @Autowired
    PartnerRepository partners;

    @Autowired
    PartnerDocumentNameRepository documentNames;

    /**
     * Builds a COMPANY partner's JSON. Extra is pasted just before the closing brace, so it must
     * be empty or start with a comma, as in ",\"phone\":\"…\"". Values are not escaped.
     * LoyaltyCardApiTest uses this builder as well.
     */
    static String card(String name, String eik, boolean supplier, boolean customer, String extra) {
        return "{\"type\":\"COMPANY\",\"supplier\":" + supplier + ",\"customer\":" + customer
                + ",\"name\":\"" + name + "\",\"eik\":\"" + eik + "\"" + extra + "}";
    }

    @Test
    void createsACardAndRefusesAnEikHeldByHand() throws Exception {
        // The country is not sent, yet it comes back as "България", so the server fills it in.
        call("admin", post("/api/partners"), card("Алфа ООД", "534640979", true, false, ""))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.name").value("Алфа ООД"))
                .andExpect(jsonPath("$.country").value("България"));
        // "BG 534 640 979" is the first card's EIK with a prefix and blanks added. It is refused
        // with 400, and the message names the card that already holds it.
        call("admin", post("/api/partners"), card("Алфа 2", "BG 534 640 979", false, true, ""))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("Алфа ООД")));
    }

    @Test
    void readsACardAndAnswers404ForAnUnknownId() throws Exception {
        String id = createCard(card("Бета ЕООД", "302466334", true, false, "")).get("id").asText();
        call("kasa", get("/api/partners/" + id), null).andExpect(jsonPath("$.eik").value("302466334"));
        // A random UUID matches no partner, so the answer is 404.
        call("kasa", get("/api/partners/" + UUID.randomUUID()), null).andExpect(status().isNotFound());
    }

    @Test
    void searchesByNameOrEikDigits() throws Exception {
        createCard(card("Гама Трейд", "629923123", true, false, ""));
        // Lower-case "гама" finds "Гама Трейд", so the name match ignores case.
        call("kasa", get("/api/partners/search").param("q", "гама"), null)
                .andExpect(jsonPath("$[0].eik").value("629923123"));
        // Once the prefix, blank and hyphen are dropped, the digits 629923 are found within the
        // EIK 629923123.
        call("kasa", get("/api/partners/search").param("q", "BG 629-923"), null)
                .andExpect(jsonPath("$[0].name").value("Гама Трейд"));
    }

    @Test
    void listsSuppliersWithTheInactiveOnAskAndCustomers() throws Exception {
        // Saved as inactive straight through the repository.
        Partner inactive = partners.save(Partner.builder().type(PartnerType.COMPANY).supplier(true)
                .name("Спряна доставка").eik("973669467").active(false).build());
        String customer = createCard(card("Клиент Делта", "164808942", false, true, "")).get("id").asText();
        // findValuesAsText("id") collects every id in the array. The plain list leaves out the
        // inactive supplier, and includeInactive=true brings it back.
        assertThat(read(call("kasa", get("/api/partners/suppliers"), null)).findValuesAsText("id"))
                .doesNotContain(inactive.getId().toString());
        assertThat(read(call("kasa", get("/api/partners/suppliers").param("includeInactive", "true"), null))
                .findValuesAsText("id")).contains(inactive.getId().toString());
        assertThat(read(call("kasa", get("/api/partners/customers"), null)).findValuesAsText("id"))
                .contains(customer);
    }

    @Test
    void rewritesACardKeepingUnsentFieldsAndRefusesAStaleOne() throws Exception {
        JsonNode created = createCard(card("Епсилон", "197222335", true, false, ",\"phone\":\"032 111 222\""));
        String id = created.get("id").asText();
        // The body sends a new name and an email but no phone, and the answer still carries the
        // phone given at creation.
        call("admin", put("/api/partners/" + id),
                card("Епсилон АД", "197222335", true, false, ",\"email\":\"office@epsilon.bg\""))
                .andExpect(jsonPath("$.name").value("Епсилон АД"))
                .andExpect(jsonPath("$.phone").value("032 111 222"))
                .andExpect(jsonPath("$.email").value("office@epsilon.bg"));
        // Sends the updatedAt read at creation as loadedUpdatedAt. The card was rewritten above
        // since then, so the server answers 409.
        call("admin", put("/api/partners/" + id), card("Епсилон", "197222335", true, false,
                ",\"loadedUpdatedAt\":\"" + created.get("updatedAt").asText() + "\""))
                .andExpect(status().isConflict());
    }

    @Test
    void deactivatesACustomerButNotASupplier() throws Exception {
        String customer = createCard(card("Дзета", "819248658", false, true, "")).get("id").asText();
        String supplier = createCard(card("Ета", "226339209", true, true, "")).get("id").asText();
        // The customer-only card is not removed: it is still read afterwards, with active false.
        call("admin", delete("/api/partners/" + customer), null).andExpect(status().isNoContent());
        call("kasa", get("/api/partners/" + customer), null).andExpect(jsonPath("$.active").value(false));
        // This partner is also a supplier, and deleting it is refused with 400.
        call("admin", delete("/api/partners/" + supplier), null).andExpect(status().isBadRequest());
    }

    @Test
    void mergesCardsSharingAnEik() throws Exception {
        Partner kept = partners.save(Partner.builder().type(PartnerType.COMPANY).supplier(true)
                .name("Тета ООД").eik("590819352").active(true).build());
        // Same EIK as kept, written with a BG prefix, an upper-case name and a note.
        Partner twin = partners.save(Partner.builder().type(PartnerType.COMPANY).supplier(true)
                .name("ТЕТА").eik("BG590819352").active(true)
                .notes("Заведен автоматично от разчетен документ").build());
        // The merge reports one folded card: the twin is deactivated and the kept card stays
        // active.
        call("admin", post("/api/partners/merge-duplicates"), null).andExpect(jsonPath("$.folded").value(1));
        assertThat(partners.findById(twin.getId()).orElseThrow().isActive()).isFalse();
        assertThat(partners.findById(kept.getId()).orElseThrow().isActive()).isTrue();
    }

    @Test
    void remembersADocumentSpellingAndFindsTheCardByIt() throws Exception {
        String id = createCard(card("Йота ЕООД", "882204822", true, false, "")).get("id").asText();
        // Stores a document spelling with a comma, a trailing dot and upper case. The lookup
        // below, with "Йота ЕООД", still finds the card, so names are compared after that
        // punctuation and case are evened out.
        call("sklad", post("/api/partners/" + id + "/document-names"), "{\"documentName\":\"ЙОТА, ЕООД.\"}")
                .andExpect(status().isOk());
        call("kasa", get("/api/partners/by-document-name").param("name", "Йота ЕООД"), null)
                .andExpect(jsonPath("$.id").value(id));
        // The name stored is the display name of the signed-in user "sklad", not the login.
        assertThat(documentNames.findByPartnerId(UUID.fromString(id)).get(0).getRememberedBy())
                .isEqualTo("Petar Sklad");
        // A name that was never remembered gives 404.
        call("kasa", get("/api/partners/by-document-name").param("name", "Никой"), null)
                .andExpect(status().isNotFound());
    }

    @Test
    void enrichesFillingBlankFieldsAndOfferingDifferingOnes() throws Exception {
        String id = createCard(card("Капа", "177844835", true, false, ",\"city\":\"Русе\"")).get("id").asText();
        // The card has no email, so the enrichment fills it and lists "имейл" under filled. The
        // city differs from the card's "Русе", so the card keeps it and "град" becomes a candidate
        // instead.
        call("sklad", post("/api/partners/" + id + "/enrich"),
                "{\"city\":\"Варна\",\"email\":\"office@kapa.bg\",\"source\":\"документ\"}")
                .andExpect(jsonPath("$.partner.email").value("office@kapa.bg"))
                .andExpect(jsonPath("$.partner.city").value("Русе"))
                .andExpect(jsonPath("$.filled[0]").value("имейл"))
                .andExpect(jsonPath("$.candidates[0]").value("град"));
    }

    @Test
    void listsAcceptsAndRejectsFieldCandidates() throws Exception {
        String id = createCard(card("Ламбда", "781068717", true, false,
                ",\"city\":\"Русе\",\"email\":\"office@lambda.bg\"")).get("id").asText();
        // Both the city and the email differ from the card, so each becomes a candidate rather
        // than being written.
        call("sklad", post("/api/partners/" + id + "/enrich"),
                "{\"city\":\"Варна\",\"email\":\"sales@lambda.bg\"}");
        JsonNode rows = read(call("kasa", get("/api/partners/" + id + "/candidates"), null));
        String city = null;
        String email = null;
        // Picks each candidate's id by its field name. An id that is not found stays null and ends
        // up as "null" in the URL.
        for (JsonNode row : rows) {
            if (row.get("field").asText().equals("city")) city = row.get("id").asText();
            if (row.get("field").asText().equals("email")) email = row.get("id").asText();
        }
        // Accepting writes the candidate's city onto the card, while rejecting leaves the card's
        // email as it was.
        call("sklad", post("/api/partners/" + id + "/candidates/" + city + "/accept"), null)
                .andExpect(jsonPath("$.city").value("Варна"));
        call("sklad", post("/api/partners/" + id + "/candidates/" + email + "/reject"), null)
                .andExpect(jsonPath("$.email").value("office@lambda.bg"));
        JsonNode after = read(call("kasa", get("/api/partners/" + id + "/candidates"), null));
        // Both candidates remain listed, now with the statuses of the decisions taken.
        assertThat(after.findValuesAsText("status")).contains("ACCEPTED", "REJECTED");
    }

    @Test
    void appliesALookupByHandAndGivesTheCardBackWhileTheAutomaticOneWaits() throws Exception {
        // Gives the EIK a register answer of name and address for the manual lookup below.
        VIES.put("388163021", new String[] {"РО ООД", "ул. Рила 1, гр. Видин 3700"});
        String id = createCard(card("Ро", "388163021", true, false, "")).get("id").asText();
        // A lookup run by hand writes the registered address and marks the VAT number valid.
        call("sklad", post("/api/partners/" + id + "/apply-lookup"), null)
                .andExpect(jsonPath("$.partner.registeredAddress").value("ул. Рила 1, гр. Видин 3700"))
                .andExpect(jsonPath("$.partner.vatValid").value(true))
                .andExpect(jsonPath("$.verdicts[0]").value("ДДС: регистрирана"));

        VIES_DOWN.add("150325823");
        String waiting = createCard(card("Сигма", "150325823", true, false, "")).get("id").asText();
        // With the registers down, the first automatic lookup answers 503.
        call("sklad", post("/api/partners/" + waiting + "/apply-lookup").param("auto", "true"), null)
                .andExpect(status().isServiceUnavailable());
        // The second automatic call falls inside the pause after that failure. It answers 200 with
        // the card unchanged and nothing filled.
        call("sklad", post("/api/partners/" + waiting + "/apply-lookup").param("auto", "true"), null)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.partner.name").value("Сигма"))
                .andExpect(jsonPath("$.filled").isEmpty());
    }

    @Test
    void findsTheCardForAnEik() throws Exception {
        String id = createCard(card("Тау", "215356424", true, false, "")).get("id").asText();
        // The EIK in the path is matched after its BG prefix is dropped, and an EIK with no card
        // gives 404.
        call("kasa", get("/api/partners/by-eik/BG215356424"), null).andExpect(jsonPath("$.id").value(id));
        call("kasa", get("/api/partners/by-eik/682029381"), null).andExpect(status().isNotFound());
    }

    @Test
    void createsASupplierFromAnEik() throws Exception {
        VIES.put("661261162", new String[] {"ФИ ТРЕЙД ЕООД", "ул. Дунав 4, гр. Русе 7000"});
        // The name comes from the register answer, the city "Русе" from "гр. Русе" in the address,
        // and "ЕООД" from the end of the name. The typed phone is kept.
        call("sklad", post("/api/partners/from-eik"), "{\"eik\":\"661261162\",\"typed\":{\"phone\":\"082 123 456\"}}")
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.partner.name").value("ФИ ТРЕЙД ЕООД"))
                .andExpect(jsonPath("$.partner.city").value("Русе"))
                .andExpect(jsonPath("$.partner.legalForm").value("ЕООД"))
                .andExpect(jsonPath("$.partner.phone").value("082 123 456"));
    }

    @Test
    void fromEikRefusesWhatIsNoCompanyNumberOrHasNoName() throws Exception {
        // Ten digits are refused, with a message that mentions ten digits.
        call("sklad", post("/api/partners/from-eik"), "{\"eik\":\"1932758360\"}")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("10 цифри")));
        // The control digit of 19375836 is 1·1+9·2+3·3+7·4+5·5+8·6+3·7+6·8 = 198, and 198 % 11 =
        // 0. So this number, ending in 1, fails the check.
        call("sklad", post("/api/partners/from-eik"), "{\"eik\":\"193758361\"}").andExpect(status().isBadRequest());
        // This EIK ends in the correct 0, but the registers hold no name for it and none was
        // typed, so it is refused.
        call("sklad", post("/api/partners/from-eik"), "{\"eik\":\"193758360\"}").andExpect(status().isBadRequest());
        // allowInvalidEik together with a typed name lets the number that failed its check
        // through.
        call("sklad", post("/api/partners/from-eik"), "{\"eik\":\"193758361\",\"allowInvalidEik\":true,"
                + "\"typed\":{\"name\":\"Хи\"}}").andExpect(status().isCreated());
    }

    @Test
    void fromEikMakesTheCardFromWhatWasTypedWhenTheRegistersAreDown() throws Exception {
        VIES_DOWN.add("423012414");
        // With the registers down, the typed name alone is enough. The answer says no register
        // answered and opens its notes with that remark.
        call("sklad", post("/api/partners/from-eik"), "{\"eik\":\"423012414\",\"typed\":{\"name\":\"Пси\"}}")
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.registersAnswered").value(false))
                .andExpect(jsonPath("$.notes[0]").value(org.hamcrest.Matchers.startsWith("Няма връзка с регистрите")));
    }

    @Test
    void fromEikAnswersTheExistingCard() throws Exception {
        String customer = createCard(card("Омега", "221752944", false, true, "")).get("id").asText();
        // The card is only a customer. The first call answers 200 with existing true and the card
        // now marked as supplier.
        call("sklad", post("/api/partners/from-eik"), "{\"eik\":\"221752944\"}")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.existing").value(true))
                .andExpect(jsonPath("$.partner.supplier").value(true));
        // The card is already a supplier now, so the same request answers 409 and names the
        // existing card.
        call("sklad", post("/api/partners/from-eik"), "{\"eik\":\"221752944\"}")
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.existingId").value(customer))
                .andExpect(jsonPath("$.existingName").value("Омега"));
    }

    @Test
    void readsAndSetsTheDirectoryConsent() throws Exception {
        // Sets the consent to false; the test ends by setting it back to true.
        call("admin", put("/api/partners/directory-consent"), "{\"share\":false}");
        call("kasa", get("/api/partners/directory-consent"), null)
                .andExpect(jsonPath("$.share").value(false))
                .andExpect(jsonPath("$.changedBy").value("Ana Admin"));
        call("admin", put("/api/partners/directory-consent"), "{\"share\":true}")
                .andExpect(jsonPath("$.share").value(true));
    }

    @Test
    void exportsTheShareableSupplierCards() throws Exception {
        createCard(card("Кси ООД", "839603102", true, false,
                ",\"email\":\"office@ksi.bg\",\"fieldSources\":{\"email\":\"документ\"}"));
        // An INDIVIDUAL partner's EIK is not among the exported cards; it is listed under
        // withheld.
        createCard("{\"type\":\"INDIVIDUAL\",\"supplier\":true,\"customer\":false,\"name\":\"Иван Пи\",\"eik\":\"669780010\"}");
        JsonNode result = read(call("admin", get("/api/partners/suppliers/shareable"), null));
        assertThat(result.get("withheld").toString()).contains("669780010");
        JsonNode ksi = null;
        for (JsonNode card : result.get("cards")) {
            if (card.get("eik").asText().equals("839603102")) ksi = card;
        }
        // ksi stays null, and this line throws, if no exported card carries the EIK 839603102.
        assertThat(ksi.at("/fields/email/value").asText()).isEqualTo("office@ksi.bg");
        assertThat(ksi.at("/fields/email/kind").asText()).isEqualTo("DOCUMENT");
        assertThat(ksi.get("legalForm").isNull()).isTrue();
    }
}
