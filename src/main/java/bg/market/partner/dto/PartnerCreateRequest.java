/*
 * Carries every editable partner field, plus registry and VAT check results, per-field sources,
 * the loaded version timestamp and the offers the operator refused. Each shorter constructor takes
 * a leading run of the components and passes null for the rest. It delegates one step at a time
 * until the canonical constructor runs, so callers that pass fewer arguments still work. The
 * chains run 13 → 23 → 33 → 35 → 36 arguments and 34 → 35. Every omitted component is a reference
 * type and is left null rather than empty, including the fieldSources map and the refused list.
 */
package bg.market.partner.dto;

import bg.market.partner.domain.PartnerType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public record PartnerCreateRequest(
        @NotNull PartnerType type,
        boolean supplier,
        boolean customer,
        @NotBlank String name,
        String eik,
        String vatNumber,
        String contactPerson,
        String phone,
        String email,
        String address,
        String city,
        String country,
        String notes,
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
        String legalForm,
        String managerName,
        String registryStatus,
        Instant registryCheckedAt,
        Boolean vatValid,
        Instant vatCheckedAt,
        String website,
        String bankName,
        String bic,
        /** Източник на всяко поле: ключ — полето, стойност — източникът. */
        Map<String, String> fieldSources,
        /** Версията, която формата е заредила. */
        Instant loadedUpdatedAt,
        /** Адрес за кореспонденция. */
        String correspondenceAddress,
        /** Отметки, които операторът е отказал. */
        List<Refused> refused) {

    /** Съвместимост с извикване без отказани отметки. */
    public PartnerCreateRequest(PartnerType type, boolean supplier, boolean customer,
                                 String name, String eik, String vatNumber, String contactPerson,
                                 String phone, String email, String address, String city,
                                 String country, String notes, String mol, String phoneSecond,
                                 String registeredAddress, String bankAccount, String agentName,
                                 String agentPhone, String agentEmail, String foodAgencyNumber,
                                 String deliveryDays, String paymentTerms, String legalForm,
                                 String managerName, String registryStatus, Instant registryCheckedAt,
                                 Boolean vatValid, Instant vatCheckedAt,
                                 String website, String bankName, String bic,
                                 Map<String, String> fieldSources,
                                 Instant loadedUpdatedAt,
                                 String correspondenceAddress) {
        // Calls the canonical constructor with refused set to null, so callers that skip refused
        // offers give null, not an empty list, and code reading refused() must check for null.
        this(type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email,
                address, city, country, notes, mol, phoneSecond, registeredAddress, bankAccount,
                agentName, agentPhone, agentEmail, foodAgencyNumber, deliveryDays, paymentTerms,
                legalForm, managerName, registryStatus, registryCheckedAt, vatValid, vatCheckedAt,
                website, bankName, bic, fieldSources, loadedUpdatedAt, correspondenceAddress, null);
    }

    /** Съвместимост с извикване без адрес за кореспонденция. */
    public PartnerCreateRequest(PartnerType type, boolean supplier, boolean customer,
                                 String name, String eik, String vatNumber, String contactPerson,
                                 String phone, String email, String address, String city,
                                 String country, String notes, String mol, String phoneSecond,
                                 String registeredAddress, String bankAccount, String agentName,
                                 String agentPhone, String agentEmail, String foodAgencyNumber,
                                 String deliveryDays, String paymentTerms, String legalForm,
                                 String managerName, String registryStatus, Instant registryCheckedAt,
                                 Boolean vatValid, Instant vatCheckedAt,
                                 String website, String bankName, String bic,
                                 Map<String, String> fieldSources,
                                 Instant loadedUpdatedAt) {
        // Delegates to the 35-argument constructor above with correspondenceAddress set to null,
        // and that constructor then sets refused to null. A 34-argument call therefore ends with
        // both last components null.
        this(type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email,
                address, city, country, notes, mol, phoneSecond, registeredAddress, bankAccount,
                agentName, agentPhone, agentEmail, foodAgencyNumber, deliveryDays, paymentTerms,
                legalForm, managerName, registryStatus, registryCheckedAt, vatValid, vatCheckedAt,
                website, bankName, bic, fieldSources, loadedUpdatedAt, null);
    }

    /**
     * Takes every field up to fieldSources, for callers that carry no loaded version timestamp,
     * correspondence address or refused offers.
     */
    public PartnerCreateRequest(PartnerType type, boolean supplier, boolean customer,
                                 String name, String eik, String vatNumber, String contactPerson,
                                 String phone, String email, String address, String city,
                                 String country, String notes, String mol, String phoneSecond,
                                 String registeredAddress, String bankAccount, String agentName,
                                 String agentPhone, String agentEmail, String foodAgencyNumber,
                                 String deliveryDays, String paymentTerms, String legalForm,
                                 String managerName, String registryStatus, Instant registryCheckedAt,
                                 Boolean vatValid, Instant vatCheckedAt,
                                 String website, String bankName, String bic,
                                 Map<String, String> fieldSources) {
        // Skips the 34-argument step: it passes loadedUpdatedAt and correspondenceAddress as null
        // straight to the 35-argument constructor, which then adds refused as null.
        this(type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email,
                address, city, country, notes, mol, phoneSecond, registeredAddress, bankAccount,
                agentName, agentPhone, agentEmail, foodAgencyNumber, deliveryDays, paymentTerms,
                legalForm, managerName, registryStatus, registryCheckedAt, vatValid, vatCheckedAt,
                website, bankName, bic, fieldSources, null, null);
    }

    /**
     * Takes only the fields through notes; the remaining 23 components come out null.
     */
    public PartnerCreateRequest(PartnerType type, boolean supplier, boolean customer,
                                String name, String eik, String vatNumber, String contactPerson,
                                String phone, String email, String address, String city,
                                String country, String notes) {
        // Ten nulls fill mol through paymentTerms, making 23 arguments, so Java picks the
        // 23-parameter overload below by arity. Every overload has its own parameter count. Adding
        // another with the same count could make these null-filled calls ambiguous.
        this(type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email,
                address, city, country, notes, null, null, null, null,
                null, null, null, null, null, null);
    }

    /**
     * Takes the fields through paymentTerms, including supplier, agent and delivery details but
     * nothing from legalForm onward.
     */
    public PartnerCreateRequest(PartnerType type, boolean supplier, boolean customer,
                                String name, String eik, String vatNumber, String contactPerson,
                                String phone, String email, String address, String city,
                                String country, String notes, String mol, String phoneSecond,
                                String registeredAddress, String bankAccount, String agentName,
                                String agentPhone, String agentEmail, String foodAgencyNumber,
                                String deliveryDays, String paymentTerms) {
        // Ten nulls cover legalForm through bic, plus fieldSources, reaching the 33-parameter
        // overload. That overload adds loadedUpdatedAt and correspondenceAddress as null, and the
        // 35-parameter one adds refused. A 23-argument call thus reaches the canonical constructor
        // only after those two steps.
        this(type, supplier, customer, name, eik, vatNumber, contactPerson, phone, email,
                address, city, country, notes, mol, phoneSecond, registeredAddress, bankAccount,
                agentName, agentPhone, agentEmail, foodAgencyNumber, deliveryDays, paymentTerms,
                null, null, null, null, null, null, null,
                null, null, null);
    }

    /** Отказана отметка: полето, стойността и източникът ѝ. */
    public record Refused(String field, String value, String source) {}
}
