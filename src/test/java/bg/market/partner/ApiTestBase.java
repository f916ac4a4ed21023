/*
 * Base for the API tests: it starts the full application with MockMvc and the test profile. Before
 * that, a static block recreates an empty market_test database on the PostgreSQL host named by
 * DB_HOST and DB_PORT and starts a small HTTP server that imitates VIES. Tests steer that server
 * through the shared VIES and VIES_DOWN collections, and viesUrl points company-lookup.vies-url at
 * its port. call signs each request in with HTTP Basic as the named user, read parses the answer
 * as JSON, and createCard posts a new partner as admin.
 */
package bg.market.partner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The whole service against its own fresh database (market_test), called over MockMvc with the
 * sign-in stand-in's test users. VIES is a tiny responder inside the test: {@link #VIES} maps
 * digits to name and address, and {@link #VIES_DOWN} answers 503 for the digits it holds.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class ApiTestBase {

    /**
     * Concurrent collections, because the responder's handler thread reads them while the tests
     * write them.
     */
    protected static final Map<String, String[]> VIES = new ConcurrentHashMap<>();
    protected static final Set<String> VIES_DOWN = ConcurrentHashMap.newKeySet();
    private static final HttpServer RESPONDER;

    static {
        // The static block runs when the class loads, before Spring builds the context, so the
        // database exists and is empty before the application connects.
        String host = System.getenv().getOrDefault("DB_HOST", "localhost");
        String port = System.getenv().getOrDefault("DB_PORT", "5432");
        try (Connection c = DriverManager.getConnection(
                "jdbc:postgresql://" + host + ":" + port + "/postgres", "postgres", "")) {
            // With force, PostgreSQL ends open connections to an old market_test so the drop can
            // succeed.
            c.createStatement().execute("drop database if exists market_test with (force)");
            c.createStatement().execute("create database market_test");
            // Port 0 lets the system pick a free port; viesUrl reads the chosen one afterwards.
            RESPONDER = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
        RESPONDER.createContext("/ms/BG/vat/", exchange -> {
            // The digits are whatever follows the prefix, e.g. /ms/BG/vat/226339209 gives
            // 226339209.
            String digits = exchange.getRequestURI().getPath().substring("/ms/BG/vat/".length());
            String[] firm = VIES.get(digits);
            // An unknown number answers isValid false. A known one answers with its name and
            // address inserted as they are, without JSON escaping, so test values must not contain
            // quotes.
            String body = firm == null ? "{\"isValid\":false,\"userError\":\"INVALID\"}"
                    : "{\"isValid\":true,\"userError\":\"VALID\",\"name\":\"" + firm[0]
                    + "\",\"address\":\"" + firm[1] + "\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // VIES_DOWN changes only the status to 503; the same body is still sent.
            exchange.sendResponseHeaders(VIES_DOWN.contains(digits) ? 503 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        RESPONDER.start();
    }

    @DynamicPropertySource
    static void viesUrl(DynamicPropertyRegistry registry) {
        // Registered before the context starts, so the lookup code gets the responder's actual
        // address.
        registry.add("company-lookup.vies-url", () -> "http://127.0.0.1:" + RESPONDER.getAddress().getPort());
    }

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper json;

    /** Sends the request as the given test user (admin, sklad or kasa), with an optional JSON body. */
    protected ResultActions call(String user, MockHttpServletRequestBuilder request, Object body) throws Exception {
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON)
                    .content(body instanceof String s ? s : json.writeValueAsString(body));
        }
        // Each test user's password is its name followed by -pass, e.g. admin signs in with
        // admin-pass.
        return mvc.perform(request.with(httpBasic(user, user + "-pass")));
    }

    protected JsonNode read(ResultActions result) throws Exception {
        return json.readTree(result.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** Creates a card as admin and answers its JSON. */
    protected JsonNode createCard(String body) throws Exception {
        return read(call("admin", post("/api/partners"), body));
    }
}
