package bg.market.partner.lookup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Търговски регистър. НЕ говори директно с Търговския регистър - пита сървъра
 * на доставчика с лицензния ключ и идентификатора на инсталацията.
 */
public class RelayCompanyLookup implements CompanyLookup {

    public static final String SOURCE = "Търговски регистър";

    /** Сървърът не предлага справката - нещо външно, а не "няма фирма с това ЕИК". */
    public static final String NOT_YET =
            "Сървърът на доставчика още не предлага справка по ЕИК.";

    private final LookupSettings settings;
    private final HttpClient http;
    private final ObjectMapper json;
    private final Duration timeout;

    public RelayCompanyLookup(LookupSettings settings, HttpClient http, ObjectMapper json, Duration timeout) {
        this.settings = settings;
        this.http = http;
        this.json = json;
        this.timeout = timeout;
    }

    @Override
    public String source() {
        return SOURCE;
    }

    /** Има ли сървър и лиценз. */
    public boolean configured() {
        return settings.configured();
    }

    @Override
    public Optional<CompanyRecord> byEik(String eik) {
        // Non-digits are removed before validating, and a bad EIK fails before any network call is
        // made.
        String digits = eik == null ? "" : eik.replaceAll("\\D", "");
        if (digits.length() != 9 && digits.length() != 13) {
            throw new IllegalArgumentException("ЕИК е 9 или 13 цифри.");
        }
        // Missing settings are reported as unavailable, never as "company not found".
        if (!settings.configured()) {
            throw new LookupUnavailableException("Няма въведен лиценз - Търговският регистър се пита през сървъра на доставчика.");
        }

        HttpResponse<String> response;
        JsonNode body;
        try {
            HttpRequest request = HttpRequest.newBuilder(
                            URI.create(settings.url() + "/v1/company/" + digits))
                    .timeout(timeout)
                    .header("Accept", "application/json")
                    .header("X-License-Key", settings.licenseKey())
                    .header("X-Installation-Id", settings.installationId())
                    .GET().build();
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // This assignment is required: if parsing below throws, body must still be definitely
            // assigned.
            body = null;
        } catch (IOException e) {
            throw new LookupUnavailableException("Няма връзка със сървъра на доставчика: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LookupUnavailableException("Прекъснато.", e);
        }
        try {
            // A blank or unparsable body becomes null, and the HTTP status then decides the
            // outcome.
            body = (response.body() == null || response.body().isBlank()) ? null : json.readTree(response.body());
        } catch (IOException ignored) {
            // оставяме го null и хващаме по HTTP кода
        }

        // A 404 without a "found" field means the server lacks the endpoint. A 404 that has
        // "found" is the server's answer that it knows no such company.
        if (response.statusCode() == 404 && (body == null || !body.has("found"))) {
            throw new LookupUnavailableException(NOT_YET);
        }
        if (response.statusCode() / 100 != 2 && response.statusCode() != 404) {
            // The server's own message is preferred over the generic text.
            String message = body == null ? null : body.path("message").asText(null);
            throw new LookupUnavailableException(
                    message != null ? message
                            : "Сървърът на доставчика отговори с грешка " + response.statusCode() + ".");
        }
        // Only a response with found=true yields a record; a missing body or found=false means
        // no such company.
        if (body == null || !body.path("found").asBoolean(false)) {
            return Optional.empty();
        }

        JsonNode f = body.path("firm");
        List<String> managers = new ArrayList<>();
        // A missing "managers" field iterates as empty. Non-text and blank entries are skipped.
        for (JsonNode m : f.path("managers")) {
            if (m.isTextual() && !m.asText().isBlank()) {
                managers.add(m.asText().trim());
            }
        }

        // SOURCE makes kindOf classify this record as REGISTER. The register leaves the VAT number
        // and validity, the slots VIES fills, as null.
        return Optional.of(new CompanyRecord(
                digits,
                text(f, "name"),
                text(f, "legalForm"),
                text(f, "registeredAddress"),
                text(f, "city"),
                text(f, "postCode"),
                managers,
                text(f, "status"),
                null, null,
                text(f, "phone"),
                text(f, "email"),
                text(f, "website"),
                SOURCE,
                Instant.now(),
                text(f, "correspondenceAddress"),
                null, null, null, null, null, null, null));
    }

    // null и празен низ значат ЕДНО - "не е вписано", не "вписано е празно".
    private static String text(JsonNode n, String field) {
        // A missing field, JSON null and whitespace-only text all become null.
        String t = n.hasNonNull(field) ? n.path(field).asText().trim() : "";
        return t.isEmpty() ? null : t;
    }
}
