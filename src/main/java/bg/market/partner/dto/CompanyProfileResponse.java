/*
 * Returns the own-company settings, with the request's fields in the same order and no validation.
 */
package bg.market.partner.dto;

public record CompanyProfileResponse(
        String name, String eik, String vatNumber, String address, String city,
        String country, String phone, String email, String iban, String managerName,
        String foodAgencyNumber) {
}
