/*
 * Exposes the single company profile over REST: any signed-in user may read it, and only ADMIN may
 * change it. The PUT body is validated, and because its parameter is marked KeepsUnsent, the names
 * of the fields it carried are recorded while it is read. SentFields.current() then hands those
 * names to the service, so fields absent from the JSON are left unchanged.
 */
package bg.market.partner.controller;

import bg.market.partner.dto.CompanyProfileRequest;
import bg.market.partner.dto.CompanyProfileResponse;
import bg.market.partner.service.CompanyProfileService;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The market's own company data. Reading answers 404 until the first PUT; a PUT keeps the fields
 * absent from its body.
 */
@RestController
@RequestMapping("/api/company-profile")
public class CompanyProfileController {

    private final CompanyProfileService companyProfileService;

    public CompanyProfileController(CompanyProfileService companyProfileService) {
        this.companyProfileService = companyProfileService;
    }

    @GetMapping
    @PreAuthorize("isAuthenticated()")
    public CompanyProfileResponse get() {
        return companyProfileService.get();
    }

    @PutMapping
    @PreAuthorize("hasRole('ADMIN')")
    public CompanyProfileResponse update(@KeepsUnsent @Valid @RequestBody CompanyProfileRequest request) {
        // Spring resolves the body argument before calling this method, so the recorded field
        // names are already in the request attributes when current() reads them.
        return companyProfileService.update(request, SentFields.current());
    }
}
