/*
 * Reads and writes the company profile, a single row kept under the fixed
 * CompanyProfile.SINGLETON_ID key. get throws NoSuchElementException until the first update has
 * created that row. update loads the row, or builds a new one with that id, then copies the
 * request onto it and saves it within one transaction. Both methods return a
 * CompanyProfileResponse that toResponse builds from the stored entity.
 */
package bg.market.partner.service;

import bg.market.partner.domain.CompanyProfile;
import bg.market.partner.dto.CompanyProfileRequest;
import bg.market.partner.dto.CompanyProfileResponse;
import bg.market.partner.repository.CompanyProfileRepository;
import bg.market.replication.SentFields;

import java.util.NoSuchElementException;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CompanyProfileService {

    private final CompanyProfileRepository companyProfileRepository;

    public CompanyProfileService(CompanyProfileRepository companyProfileRepository) {
        this.companyProfileRepository = companyProfileRepository;
    }

    @Transactional(readOnly = true)
    public CompanyProfileResponse get() {
        // The Bulgarian message tells the caller that no company data exists yet and that a PUT
        // request sets it.
        CompanyProfile profile = companyProfileRepository.findById(CompanyProfile.SINGLETON_ID)
                .orElseThrow(() -> new NoSuchElementException(
                        "Данните за фирмата все още не са въведени. Направи PUT заявка, за да ги зададеш."));
        return toResponse(profile);
    }

    /**
     * Delegates with a null sent set, so how SentFields.sent treats null decides whether the
     * optional fields get overwritten.
     */
    @Transactional
    public CompanyProfileResponse update(CompanyProfileRequest request) {
        return update(request, null);
    }

    @Transactional
    public CompanyProfileResponse update(CompanyProfileRequest request, Set<String> sent) {
        // When no row exists, this builds an entity that the save below inserts. Later calls load
        // and overwrite that same row under SINGLETON_ID.
        CompanyProfile profile = companyProfileRepository.findById(CompanyProfile.SINGLETON_ID)
                .orElseGet(() -> CompanyProfile.builder().id(CompanyProfile.SINGLETON_ID).build());
        // Name and EIK are copied unconditionally, so a null in the request replaces the stored
        // value.
        profile.setName(request.name());
        profile.setEik(request.eik());
        // Optional fields are only overwritten when the caller sent them.
        if (SentFields.sent(sent, "vatNumber")) {
            profile.setVatNumber(request.vatNumber());
        }
        if (SentFields.sent(sent, "address")) {
            profile.setAddress(request.address());
        }
        if (SentFields.sent(sent, "city")) {
            profile.setCity(request.city());
        }
        // Country is never cleared, only replaced.
        if (request.country() != null) {
            profile.setCountry(request.country());
        }
        if (SentFields.sent(sent, "phone")) {
            profile.setPhone(request.phone());
        }
        if (SentFields.sent(sent, "email")) {
            profile.setEmail(request.email());
        }
        if (SentFields.sent(sent, "iban")) {
            profile.setIban(request.iban());
        }
        if (SentFields.sent(sent, "managerName")) {
            profile.setManagerName(request.managerName());
        }
        // A blank value clears it; null leaves it unchanged.
        if (request.foodAgencyNumber() != null) {
            // For example, " 123 " is stored as "123", while "   " clears the stored value to
            // null.
            profile.setFoodAgencyNumber(request.foodAgencyNumber().isBlank() ? null : request.foodAgencyNumber().trim());
        }
        // The entity returned by save is what gets mapped, so the response shows the persisted
        // state.
        return toResponse(companyProfileRepository.save(profile));
    }

    private CompanyProfileResponse toResponse(CompanyProfile p) {
        // The argument order must match the CompanyProfileResponse constructor, from name and eik
        // through to foodAgencyNumber.
        return new CompanyProfileResponse(p.getName(), p.getEik(), p.getVatNumber(), p.getAddress(),
                p.getCity(), p.getCountry(), p.getPhone(), p.getEmail(), p.getIban(), p.getManagerName(),
                p.getFoodAgencyNumber());
    }
}
