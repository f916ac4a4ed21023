/*
 * Holds one source's answer about one company. The service's merge step reads each mergeable field
 * by name through value, and sourceOf tells which source to credit for that field. The short
 * constructor leaves the extra fields and fieldSources null, so sourceOf then always falls back to
 * source.
 */
package bg.market.partner.lookup;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Отговорът на един източник за една фирма. fieldSources може да посочи
 * друг източник за отделно поле.
 */
public record CompanyRecord(
        String eik,
        String name,
        String legalForm,
        String registeredAddress,
        String city,
        String postCode,
        List<String> managers,
        String status,
        String vatNumber,
        Boolean vatValid,
        String phone,
        String email,
        String website,
        String source,
        Instant fetchedAt,
        String correspondenceAddress,
        String address,
        String phoneSecond,
        String bankAccount,
        String bankName,
        String bic,
        String foodAgencyNumber,
        Map<String, String> fieldSources
) {

    /** Без допълнителните полета и без източници по поле. */
    public CompanyRecord(String eik, String name, String legalForm,
                         String registeredAddress, String city, String postCode,
                         List<String> managers, String status, String vatNumber,
                         Boolean vatValid, String phone, String email, String website,
                         String source, Instant fetchedAt) {
        // Passes null for the eight trailing components, so these records never carry per-field
        // sources.
        this(eik, name, legalForm, registeredAddress, city, postCode, managers, status,
                vatNumber, vatValid, phone, email, website, source, fetchedAt,
                null, null, null, null, null, null, null, null);
    }

    /** Източникът на полето - собственият от fieldSources или общият на записа. */
    public String sourceOf(String field) {
        // A blank per-field entry also falls back to the record's own source, as does a missing
        // map.
        String own = fieldSources == null ? null : fieldSources.get(field);
        return own == null || own.isBlank() ? source : own;
    }

    /** Стойността на поле по име; null за непознато име. */
    public String value(String field) {
        // managers, status, postCode, vatValid, eik, source and fetchedAt are not reachable by
        // name and yield null here. A misspelt field name also yields null rather than failing, so
        // that field silently merges to nothing.
        return switch (field) {
            case "name" -> name;
            case "legalForm" -> legalForm;
            case "registeredAddress" -> registeredAddress;
            case "correspondenceAddress" -> correspondenceAddress;
            case "address" -> address;
            case "city" -> city;
            case "vatNumber" -> vatNumber;
            case "phone" -> phone;
            case "phoneSecond" -> phoneSecond;
            case "email" -> email;
            case "website" -> website;
            case "bankAccount" -> bankAccount;
            case "bankName" -> bankName;
            case "bic" -> bic;
            case "foodAgencyNumber" -> foodAgencyNumber;
            default -> null;
        };
    }
}
