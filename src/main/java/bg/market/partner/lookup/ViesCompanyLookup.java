/*
 * Looks up a company in VIES by its Bulgarian EIK, sending the digits as a BG VAT number to the
 * REST endpoint and turning the JSON reply into a CompanyRecord tagged with SOURCE. A malformed
 * EIK raises IllegalArgumentException. Transport failures, non-2xx statuses, unreadable JSON and
 * any userError other than VALID or INVALID raise LookupUnavailableException. A number that VIES
 * reports as not valid still returns a record, marked Boolean.FALSE, instead of an empty result.
 */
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
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * ДДС регистър VIES: REST API на Европейската комисия, питан по българския
 * ДДС номер (BG + ЕИК). Връща име и адрес само за ДДС-регистрираните фирми.
 */
public class ViesCompanyLookup implements CompanyLookup {

    /**
     * This text starts with the prefix that FieldPolicy.kindOf maps to Kind.VIES, so it decides
     * how the VIES values rank in field choices.
     */
    public static final String SOURCE = "ДДС регистър (VIES)";

    public static final String DEFAULT_URL = "https://ec.europa.eu/taxation_customs/vies/rest-api";

    private final String baseUrl;
    private final HttpClient http;
    private final ObjectMapper json;
    private final Duration timeout;

    public ViesCompanyLookup(String baseUrl, HttpClient http, ObjectMapper json, Duration timeout) {
        // Trailing slashes are stripped so that appending "/ms/BG/vat/" never produces a double
        // slash; ".../rest-api/" becomes ".../rest-api".
        this.baseUrl = (baseUrl == null || baseUrl.isBlank() ? DEFAULT_URL : baseUrl.trim()).replaceAll("/+$", "");
        this.http = http;
        this.json = json;
        this.timeout = timeout;
    }

    @Override
    public String source() {
        return SOURCE;
    }

    @Override
    public Optional<CompanyRecord> byEik(String eik) {
        // Non-digits are dropped first, so "BG 123 456 789" becomes "123456789" and passes the
        // check; a null EIK becomes "" and fails it.
        String digits = eik == null ? "" : eik.replaceAll("\\D", "");
        if (digits.length() != 9 && digits.length() != 13) {
            throw new IllegalArgumentException("ЕИК е 9 или 13 цифри.");
        }

        HttpResponse<String> response;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/ms/BG/vat/" + digits))
                    .timeout(timeout)
                    .header("Accept", "application/json")
                    .GET().build();
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new LookupUnavailableException("ДДС регистърът (VIES) не отговори: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LookupUnavailableException("Прекъснато.", e);
        }
        // Any status outside 200-299 is reported as unavailable, not as no company; for example
        // 503 gives 503/100 = 5.
        if (response.statusCode() / 100 != 2) {
            throw new LookupUnavailableException("ДДС регистърът (VIES) отговори с грешка " + response.statusCode() + ".");
        }

        JsonNode body;
        try {
            body = json.readTree(response.body());
        } catch (IOException e) {
            throw new LookupUnavailableException("ДДС регистърът (VIES) върна нечетим отговор.", e);
        }

        // "VALID" и "INVALID" са нормални отговори; всичко друго значи,
        // че регистърът не може да отговори в момента
        String error = body.path("userError").asText("").toUpperCase(Locale.ROOT);
        // A missing userError reads as "" and counts as a normal reply; lowercase values such as
        // "valid" pass because the text was uppercased.
        if (!error.isEmpty() && !error.equals("VALID") && !error.equals("INVALID")) {
            throw new LookupUnavailableException("ДДС регистърът (VIES) не може да бъде питан сега ("
                    + error + ") - опитай по-късно.");
        }

        Instant now = Instant.now();
        // A missing isValid counts as false. The record then carries only the digits,
        // Boolean.FALSE, SOURCE and the time, and no name or address.
        if (!body.path("isValid").asBoolean(false)) {
            return Optional.of(new CompanyRecord(
                    digits, null, null, null, null, null, List.of(), null,
                    null, Boolean.FALSE, null, null, null, SOURCE, now));
        }

        String name = clean(body.path("name").asText(null));
        String address = clean(body.path("address").asText(null));
        // The VAT number is rebuilt from the digits, e.g. "BG123456789". City and post code are
        // parsed from the already-cleaned address.
        return Optional.of(new CompanyRecord(
                digits, name, null,
                address, BulgarianAddress.cityOf(address), BulgarianAddress.postCodeOf(address),
                List.of(), null,
                "BG" + digits, Boolean.TRUE,
                null, null, null, SOURCE, now));
    }

    /** Нормализира празнините; празно и "---" значат липса на стойност. */
    static String clean(String text) {
        if (text == null) return null;
        // Any run of whitespace, including line breaks, becomes one space: "ул. X\n  1000" becomes
        // "ул. X 1000".
        String t = text.replaceAll("\\s+", " ").trim();
        return (t.isEmpty() || t.equals("---")) ? null : t;
    }
}
