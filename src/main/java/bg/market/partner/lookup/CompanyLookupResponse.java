package bg.market.partner.lookup;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * What an EIK lookup returned. {@link #sources()} records which source filled which field, and
 * {@link #offers()} carries values together with their source.
 */
public record CompanyLookupResponse(String eik,
                                    boolean found,
                                    String name,
                                    String legalForm,
                                    String registeredAddress,
                                    String city,
                                    String postCode,
                                    List<String> managers,
                                    String status,
                                    String vatNumber,
                                    /** VIES result; null when not asked. */
                                    Boolean vatValid,
                                    String phone,
                                    String email,
                                    String website,
                                    /** Which source filled which field. */
                                    Map<String, String> sources,
                                    /** Degradation notes of the lookup. */
                                    List<String> notes,
                                    Instant fetchedAt,
                                    boolean fromCache,
                                    boolean partial,
                                    String correspondenceAddress,
                                    String address,
                                    String phoneSecond,
                                    String bankAccount,
                                    String bankName,
                                    String bic,
                                    String foodAgencyNumber,
                                    List<Offer> offers,
                                    /** Every value seen for each field, keyed by field name. */
                                    Map<String, List<Alternative>> alternatives,
                                    List<String> answered) {

    /** A value seen for a field and the source it came from. */
    public record Alternative(String value, String source) {
    }

    /** One value for one field, the source that produced it and an optional note. */
    public record Offer(String field, String value, String source, String note) {
    }

    // Leaves partial false and, through the next constructor, every later component null.
    public CompanyLookupResponse(String eik, boolean found, String name, String legalForm,
                                 String registeredAddress, String city, String postCode,
                                 List<String> managers, String status, String vatNumber,
                                 Boolean vatValid, String phone, String email, String website,
                                 Map<String, String> sources, List<String> notes,
                                 Instant fetchedAt, boolean fromCache) {
        this(eik, found, name, legalForm, registeredAddress, city, postCode, managers, status,
                vatNumber, vatValid, phone, email, website, sources, notes, fetchedAt, fromCache,
                false);
    }

    public CompanyLookupResponse(String eik, boolean found, String name, String legalForm,
                                 String registeredAddress, String city, String postCode,
                                 List<String> managers, String status, String vatNumber,
                                 Boolean vatValid, String phone, String email, String website,
                                 Map<String, String> sources, List<String> notes,
                                 Instant fetchedAt, boolean fromCache, boolean partial) {
        // The ten trailing nulls fill correspondenceAddress through answered, in order. Their
        // count must equal the number of components after partial.
        this(eik, found, name, legalForm, registeredAddress, city, postCode, managers, status,
                vatNumber, vatValid, phone, email, website, sources, notes, fetchedAt, fromCache,
                partial, null, null, null, null, null, null, null, null, null, null);
    }

    /** A copy marked as served from the cache. */
    public CompanyLookupResponse cached() {
        // Arguments go in component order, and two swapped String fields still compile. Keep
        // cached, withNotes and asPartial in step with the canonical constructor whenever a
        // component is added or moved. fetchedAt is kept, so a cached copy shows its original
        // fetch time.
        return new CompanyLookupResponse(eik, found, name, legalForm, registeredAddress, city,
                postCode, managers, status, vatNumber, vatValid, phone, email, website, sources,
                notes, fetchedAt, true, partial, correspondenceAddress, address, phoneSecond,
                bankAccount, bankName, bic, foodAgencyNumber, offers, alternatives, answered);
    }

    /** A copy with the notes replaced. */
    public CompanyLookupResponse withNotes(List<String> notes) {
        // The given list is stored as it is; passing null leaves the copy with no notes.
        return new CompanyLookupResponse(eik, found, name, legalForm, registeredAddress, city,
                postCode, managers, status, vatNumber, vatValid, phone, email, website, sources,
                notes, fetchedAt, fromCache, partial, correspondenceAddress, address, phoneSecond,
                bankAccount, bankName, bic, foodAgencyNumber, offers, alternatives, answered);
    }

    /** A copy with the given partial flag. */
    public CompanyLookupResponse asPartial(boolean partial) {
        return new CompanyLookupResponse(eik, found, name, legalForm, registeredAddress, city,
                postCode, managers, status, vatNumber, vatValid, phone, email, website, sources,
                notes, fetchedAt, fromCache, partial, correspondenceAddress, address, phoneSecond,
                bankAccount, bankName, bic, foodAgencyNumber, offers, alternatives, answered);
    }

    public String sourceOf(String field) {
        // Null when no sources map is set or the field has no entry.
        return sources == null ? null : sources.get(field);
    }

    /**
     * The value of the named field, or null for an unknown name. {@code managerName} joins the
     * managers with ", " and {@code registryStatus} is the status.
     */
    public String value(String field) {
        // A null field name throws NullPointerException, as any switch on a String does. Names not
        // listed fall to default and yield null, including components such as eik, postCode,
        // status and vatValid.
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
            // Null or empty managers give null, not an empty string; ["A", "B"] gives "A, B".
            case "managerName" -> managers == null || managers.isEmpty() ? null
                    : String.join(", ", managers);
            case "registryStatus" -> status;
            default -> null;
        };
    }

    /** {@link #offers}, or an empty list when there are none. */
    public List<Offer> offersOrEmpty() {
        // List.of() is immutable, so callers cannot add to the empty result.
        return offers == null ? List.of() : offers;
    }
}
