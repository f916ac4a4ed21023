/*
 * Checks the company profile API end to end. A read before any PUT answers 404, and a second PUT
 * that omits phone keeps the phone from the first. A name made only of a space is refused with
 * 400.
 */
package bg.market.partner;

import org.junit.jupiter.api.Test;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** The market's own company profile: 404 until set, and a PUT keeps what it leaves out. */
class CompanyProfileApiTest extends ApiTestBase {

    @Test
    void answers404UntilSetThenKeepsFieldsAPutLeavesOut() throws Exception {
        // Relies on the fresh database: the profile row must not exist yet when this runs.
        call("kasa", get("/api/company-profile"), null).andExpect(status().isNotFound());
        call("admin", put("/api/company-profile"), "{\"name\":\"Пазар\",\"eik\":\"204567815\",\"phone\":\"032 100\"}")
                .andExpect(status().isOk());
        // This body omits phone, so the answer must still carry 032 100 from the first PUT while
        // name and city change.
        call("admin", put("/api/company-profile"), "{\"name\":\"Пазар 2\",\"eik\":\"204567815\",\"city\":\"Пловдив\"}")
                .andExpect(jsonPath("$.phone").value("032 100"));
        call("kasa", get("/api/company-profile"), null)
                .andExpect(jsonPath("$.name").value("Пазар 2"))
                .andExpect(jsonPath("$.city").value("Пловдив"))
                .andExpect(jsonPath("$.phone").value("032 100"));
        // A name of only a space fails validation, so the PUT answers 400 instead of storing it.
        call("admin", put("/api/company-profile"), "{\"name\":\" \",\"eik\":\"204567815\"}")
                .andExpect(status().isBadRequest());
    }
}
