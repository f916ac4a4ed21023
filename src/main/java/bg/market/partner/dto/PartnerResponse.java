/*
 * Carries a partner's identity, roles, active flag, contact and agent details, registry and VAT
 * check results, bank data, last update time and correspondence address. Four shorter constructors
 * each take a leading run of the components and fill the rest with null. They chain 14 → 25 → 34 →
 * 36 and 35 → 36 arguments, so every constructor ends in the canonical one. The component order
 * differs from the create request, so values must be mapped by name, not by position.
 */
package bg.market.partner.dto;

import bg.market.partner.domain.PartnerType;

import java.time.Instant;
import java.util.UUID;

/**
 * Unlike PartnerCreateRequest, active follows country here and notes sits after paymentTerms
 * rather than after country, so arguments cannot be copied positionally between the two. The three
 * booleans are primitives and are never null. Every other component, updatedAt included, may be
 * null when a shorter constructor built the record.
 */
public record PartnerResponse(
        UUID id,
        PartnerType type,
        boolean supplier,
        boolean customer,
        String name,
        String eik,
        String vatNumber,
        String contactPerson,
        String phone,
        String email,
        String address,
        String city,
        String country,
        boolean active,
        String mol,
        String phoneSecond,
        String registeredAddress,
        String bankAccount,
        String agentName,
        String agentPhone,
        String agentEmail,
        String foodAgencyNumber,
        String deliveryDays,
        String paymentTerms,
        String notes,
        String legalForm,
        String managerName,
        String registryStatus,
        Instant registryCheckedAt,
        Boolean vatValid,
        Instant vatCheckedAt,
        String website,
        String bankName,
        String bic,
        /** Кога последно е променен. */
        Instant updatedAt,
        /** Адрес за кореспонденция. */
        String correspondenceAddress) {

    /** Съвместимост. */
    public PartnerResponse(UUID id, PartnerType type, boolean supplier, boolean customer, String name,
                           String eik, String vatNumber, String contactPerson, String phone, String email,
                           String address, String city, String country, boolean active, String mol,
                           String phoneSecond, String registeredAddress, String bankAccount, String agentName,
                           String agentPhone, String agentEmail, String foodAgencyNumber, String deliveryDays,
                           String paymentTerms, String notes, String legalForm, String managerName,
                           String registryStatus, Instant registryCheckedAt, Boolean vatValid,
                           Instant vatCheckedAt, String website, String bankName, String bic,
                           Instant updatedAt) {
        // Sets correspondenceAddress to null. This is the only shorter constructor that keeps
        // updatedAt; the 14-, 25- and 34-argument ones all leave it null.
        this(id, type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email, address,
                city, country, active, mol, phoneSecond, registeredAddress, bankAccount, agentName,
                agentPhone, agentEmail, foodAgencyNumber, deliveryDays, paymentTerms, notes, legalForm,
                managerName, registryStatus, registryCheckedAt, vatValid, vatCheckedAt, website,
                bankName, bic, updatedAt, null);
    }

    /** Съвместимост. */
    public PartnerResponse(UUID id, PartnerType type, boolean supplier, boolean customer,
                           String name, String eik, String vatNumber, String contactPerson,
                           String phone, String email, String address, String city, String country,
                           boolean active) {
        // Eleven nulls fill mol through notes to reach the 25-parameter overload. A 14-argument
        // call then passes through the 25- and 34-parameter constructors to the canonical one,
        // leaving 22 components null.
        this(id, type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email, address, city, country, active,
                null, null, null, null, null, null, null, null, null, null, null);
    }

    /** Съвместимост. */
    public PartnerResponse(UUID id, PartnerType type, boolean supplier, boolean customer,
                           String name, String eik, String vatNumber, String contactPerson,
                           String phone, String email, String address, String city, String country,
                           boolean active, String mol, String phoneSecond, String registeredAddress,
                           String bankAccount, String agentName, String agentPhone, String agentEmail,
                           String foodAgencyNumber, String deliveryDays, String paymentTerms,
                           String notes) {
        // Nine nulls fill legalForm through bic, giving 34 arguments for the overload below. Here
        // notes comes last among the given arguments, matching this record's component order, not
        // the request's.
        this(id, type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email, address, city, country, active,
                mol, phoneSecond, registeredAddress, bankAccount, agentName, agentPhone, agentEmail,
                foodAgencyNumber, deliveryDays, paymentTerms, notes, null, null, null, null,
                null, null, null, null, null);
    }

    /** Съвместимост. */
    public PartnerResponse(UUID id, PartnerType type, boolean supplier, boolean customer,
                           String name, String eik, String vatNumber, String contactPerson,
                           String phone, String email, String address, String city, String country,
                           boolean active, String mol, String phoneSecond, String registeredAddress,
                           String bankAccount, String agentName, String agentPhone, String agentEmail,
                           String foodAgencyNumber, String deliveryDays, String paymentTerms,
                           String notes, String legalForm, String managerName, String registryStatus,
                           Instant registryCheckedAt, Boolean vatValid, Instant vatCheckedAt,
                           String website, String bankName, String bic) {
        // Passes updatedAt and correspondenceAddress as null straight to the canonical constructor
        // rather than through the 35-parameter one, so both come out null.
        this(id, type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email, address, city, country, active,
                mol, phoneSecond, registeredAddress, bankAccount, agentName, agentPhone, agentEmail,
                foodAgencyNumber, deliveryDays, paymentTerms, notes, legalForm, managerName,
                registryStatus, registryCheckedAt, vatValid, vatCheckedAt, website, bankName, bic,
                null, null);
    }
}
