/*
 * Looks up a company id in a remote directory over HTTP and turns the reply into a CompanyRecord
 * that carries only contact fields. byEik reduces the id to digits, refuses when the settings are
 * not configured, sends a GET with licence and installation headers, then sorts the reply by
 * status code and its "found" field. Each name in FIELDS is read from the "fields" object, cleaned
 * by the matching Contacts extractor, and kept only when that yields a value, labelled by how many
 * shops reported it. A recognised IBAN also fills the bank name and BIC. Transport failures, error
 * statuses and a missing route raise LookupUnavailableException, while unknown or unparseable
 * entries give an empty Optional.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The community directory over the licensed channel. */
public class DirectoryCompanyLookup implements CompanyLookup {

    public static final String SOURCE = "обща база";
    public static final String NOT_YET = "Сървърът на доставчика още не предлага общата база с доставчици.";

    /** Directory columns read per field, in display order. */
    static final List<String> FIELDS = List.of(
            "phone", "phoneSecond", "email", "website", "bankAccount", "foodAgencyNumber");

    private final LookupSettings settings;
    private final HttpClient http;
    private final ObjectMapper json;
    private final Duration timeout;

    public DirectoryCompanyLookup(LookupSettings settings, HttpClient http, ObjectMapper json,
                                  Duration timeout) {
        this.settings = settings;
        this.http = http;
        this.json = json;
        this.timeout = timeout;
    }

    @Override public String source() { return SOURCE; }

    @Override public boolean official() { return false; }

    /** The trust label, naming the number of shops when there are at least two. */
    static String label(int shops) {
        // For example 3 shops gives "обща база (3 магазина)", while 0 or 1 gives the plain source
        // name.
        return shops >= 2 ? SOURCE + " (" + shops + " магазина)" : SOURCE;
    }

    @Override
    public Optional<CompanyRecord> byEik(String eik) {
        // Only the length is checked here, not the control digits, so "123 456 789" passes as nine
        // digits even if it fails EikNumber.valid.
        String digits = EikNumber.digits(eik);
        if (digits.length() != 9 && digits.length() != 13) {
            throw new IllegalArgumentException("ЕИК е 9 или 13 цифри.");
        }
        if (!settings.configured()) {
            // The directory exists only over the licensed channel: without a
            // licence there is nothing to offer.
            throw new LookupUnavailableException(
                    "Няма въведен лиценз - общата база се пита през сървъра на доставчика.");
        }
        HttpResponse<String> response;
        try {
            HttpRequest request = HttpRequest.newBuilder(
                            URI.create(settings.url() + "/v1/directory/" + digits))
                    .timeout(timeout)
                    .header("Accept", "application/json")
                    .header("X-License-Key", settings.licenseKey())
                    .header("X-Installation-Id", settings.installationId())
                    .GET().build();
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new LookupUnavailableException(
                    "Няма връзка със сървъра на доставчика: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so callers further
            // up still see the interruption.
            Thread.currentThread().interrupt();
            throw new LookupUnavailableException("Прекъснато.", e);
        }
        JsonNode body;
        try {
            // An empty or non-JSON body, such as an HTML error page, becomes null, so the status
            // checks below still decide the outcome.
            body = response.body() == null || response.body().isBlank()
                    ? null : json.readTree(response.body());
        } catch (IOException e) {
            body = null;
        }
        if (response.statusCode() == 404 && (body == null || !body.has("found"))) {
            // A 404 without a "found" field means the server lacks the route,
            // not that the directory knows nothing of this number.
            throw new LookupUnavailableException(NOT_YET);
        }
        // A 404 with "found" is the server's answer that it knows no such company.
        if (response.statusCode() / 100 != 2 && response.statusCode() != 404) {
            // Without a "message" field, asText(null) yields null and the generic text naming the
            // status code is used.
            String message = body == null ? null : body.path("message").asText(null);
            throw new LookupUnavailableException(message != null ? message
                    : "Сървърът на доставчика отговори с грешка " + response.statusCode() + ".");
        }
        // A reply without "found": true means the directory has no entry for this number.
        if (body == null || !body.path("found").asBoolean(false)) {
            // This also covers a 404 that carries "found": false.
            return Optional.empty();
        }
        // The directory buckets are crowd-sourced text: extract one value per
        // field, storage ready, or the field stays empty.
        JsonNode fields = body.path("fields");
        Map<String, String> values = new LinkedHashMap<>();
        Map<String, String> labels = new LinkedHashMap<>();
        for (String field : FIELDS) {
            JsonNode f = fields.path(field);
            // A field may be a bare string or an object holding "value"; a missing field reads as
            // "" and its extractor then returns null.
            String value = f.isTextual() ? f.asText() : f.path("value").asText("");
            value = switch (field) {
                case "phone", "phoneSecond" -> Contacts.phoneNumber(value);
                case "email" -> Contacts.emailAddress(value);
                case "website" -> Contacts.websiteHost(value);
                case "bankAccount" -> Contacts.iban(value);
                case "foodAgencyNumber" -> Contacts.registrationNumber(value);
                default -> null;
            };
            if (value != null && !value.isBlank()) {
                values.put(field, value.trim());
                // A missing "shops" count reads as 0, giving the plain label.
                labels.put(field, label(f.path("shops").asInt(0)));
            }
        }
        if (values.isEmpty()) {
            // Even with "found": true, the lookup reports nothing when every bucket failed
            // extraction.
            return Optional.empty();   // unparseable buckets are no news
        }
        String bankName = null;
        String bic = null;
        if (values.containsKey("bankAccount")) {
            Optional<BulgarianBanks.Bank> bank = BulgarianBanks.byIban(values.get("bankAccount"));
            if (bank.isPresent()) {
                bankName = bank.get().name();
                bic = bank.get().bic();
                // Bank name and BIC are derived from the account, so they carry the account's
                // trust label.
                labels.put("bankName", labels.get("bankAccount"));
                labels.put("bic", labels.get("bankAccount"));
            }
        }
        // Only the digits, the extracted contact fields, the source, the current time and the
        // labels are filled; every other position is null or an empty list.
        return Optional.of(new CompanyRecord(digits, null, null, null, null, null, List.of(), null,
                null, null, values.get("phone"), values.get("email"), values.get("website"),
                SOURCE, Instant.now(), null, null,
                values.get("phoneSecond"), values.get("bankAccount"), bankName, bic,
                values.get("foodAgencyNumber"), labels));
    }
}
