/*
 * Carries the own-company settings; name and EIK must be non-blank, the food agency number may be
 * at most 50 characters, and every other field has no constraint.
 */
package bg.market.partner.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/** Настройки на собствената фирма, един запис. */
public record CompanyProfileRequest(
        @NotBlank String name, @NotBlank String eik,
        String vatNumber, String address, String city, String country,
        String phone, String email, String iban, String managerName,
        @Size(max = 50) String foodAgencyNumber) {

    /** Съвместимост с извикване без номер в агенцията по храните. */
    public CompanyProfileRequest(String name, String eik, String vatNumber, String address, String city,
                                 String country, String phone, String email, String iban, String managerName) {
        // Passes null as the food agency number, which the @Size check accepts because it treats
        // null as valid.
        this(name, eik, vatNumber, address, city, country, phone, email, iban, managerName, null);
    }
}
