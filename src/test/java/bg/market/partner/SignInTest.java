/*
 * Checks HTTP Basic sign-in and the role checks on the partner endpoints, using the same call
 * helper as the other API tests.
 */
package bg.market.partner;

import org.junit.jupiter.api.Test;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Sign-in and the roles the controllers' annotations name. */
class SignInTest extends ApiTestBase {

    @Test
    void theApiNeedsASignedInUser() throws Exception {
        // A request without credentials and one with a wrong password both get 401, while a proper
        // sign-in as "kasa" gets 200.
        mvc.perform(get("/api/partners/customers")).andExpect(status().isUnauthorized());
        mvc.perform(get("/api/partners/customers").with(httpBasic("admin", "wrong"))).andExpect(status().isUnauthorized());
        call("kasa", get("/api/partners/customers"), null).andExpect(status().isOk());
    }

    @Test
    void aRoleTheAnnotationDoesNotAllowIsForbidden() throws Exception {
        // The "sklad" user may not merge duplicates.
        call("sklad", post("/api/partners/merge-duplicates"), null).andExpect(status().isForbidden());
        // "1" is no valid EIK, yet the answer is 403 rather than 400, so the role check comes
        // before the body is validated.
        call("kasa", post("/api/partners/from-eik"), "{\"eik\":\"1\"}").andExpect(status().isForbidden());
    }
}
