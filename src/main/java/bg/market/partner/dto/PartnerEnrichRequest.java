/*
 * Carries optional replacement values for a partner's name, identity, contact, address and bank
 * fields, plus one source string for the whole set.
 */
package bg.market.partner.dto;

/** Допълване на вече регистриран партньор. */
public record PartnerEnrichRequest(String correctedName, String eik, String vatNumber, String address,
                                   String city, String mol, String iban, String phone, String email,
                                   String registeredAddress, String foodAgencyNumber, String phoneSecond,
                                   String contactPerson, String bankName, String bic, String website,
                                   /** Източник на данните. */
                                   String source) {

    /** Съвместимост с по-кратко извикване. */
    public PartnerEnrichRequest(String correctedName, String eik, String vatNumber, String address,
                                String city, String mol, String iban, String phone, String email) {
        // Passes null for the eight components from registeredAddress to source, so a
        // nine-argument call carries no source and no bank name, BIC or website.
        this(correctedName, eik, vatNumber, address, city, mol, iban, phone, email, null, null,
                null, null, null, null, null, null);
    }
}
