/*
 * Serves partner cards over REST, sending card storage and rules to PartnerService, company
 * lookups by EIK to CompanyLookupService, and the shareable supplier export and directory consent
 * to ShareableExport. Creating, updating, merging, deactivating and changing consent need ADMIN;
 * enrichment, document names, candidate decisions, applying lookups and creating from an EIK need
 * WAREHOUSE or ADMIN. The lookup flows first take the EIK from the card or the request, query the
 * lookup service, then give the answer to PartnerService to apply. A deferred or unavailable
 * lookup gives back an unchanged card or an explanatory note instead of an error. The acting
 * user's full name, or null, goes along with consent changes, document names and candidate
 * decisions.
 */
package bg.market.partner.controller;

import bg.market.partner.dto.FieldCandidateResponse;
import bg.market.partner.dto.FromEikRequest;
import bg.market.partner.dto.FromEikResponse;
import bg.market.partner.dto.PartnerCreateRequest;
import bg.market.partner.dto.PartnerEnrichRequest;
import bg.market.partner.dto.PartnerEnrichResponse;
import bg.market.partner.dto.PartnerResponse;
import bg.market.partner.dto.RememberDocumentNameRequest;
import bg.market.partner.lookup.CompanyLookupResponse;
import bg.market.partner.lookup.CompanyLookupService;
import bg.market.partner.lookup.EikNumber;
import bg.market.partner.lookup.LookupDeferredException;
import bg.market.partner.lookup.LookupUnavailableException;
import bg.market.partner.security.AuthenticatedUser;
import bg.market.partner.security.UserRole;
import bg.market.partner.service.PartnerService;
import bg.market.partner.service.ShareableExport;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/partners")
public class PartnerController {

    private final PartnerService partnerService;
    private final CompanyLookupService lookupService;
    private final ShareableExport shareable;

    public PartnerController(PartnerService partnerService, CompanyLookupService lookupService,
                             ShareableExport shareable) {
        this.partnerService = partnerService;
        this.lookupService = lookupService;
        this.shareable = shareable;
    }

    /** exports the supplier cards that may be shared. */
    @GetMapping("/suppliers/shareable")
    @PreAuthorize("hasRole('ADMIN')")
    public ShareableExport.Result shareableSuppliers() {
        return shareable.export();
    }

    /** the current consent to share the directory. */
    @GetMapping("/directory-consent")
    @PreAuthorize("isAuthenticated()")
    public ShareableExport.Consent directoryConsent() {
        return shareable.consent();
    }

    /**
     * Body of the consent switch; since share is a primitive boolean, it has no null state.
     */
    public record ConsentRequest(boolean share) {}

    /** the administrator turns the consent on or off. */
    @PutMapping("/directory-consent")
    @PreAuthorize("hasRole('ADMIN')")
    public ShareableExport.Consent setDirectoryConsent(@RequestBody ConsentRequest request,
                                                       @AuthenticationPrincipal AuthenticatedUser user) {
        // The user is null when the principal is not an AuthenticatedUser, and the service then
        // gets a null name instead of the call failing.
        return shareable.setConsent(request.share(), user == null ? null : user.fullName());
    }

    @PostMapping
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<PartnerResponse> create(@Valid @RequestBody PartnerCreateRequest request) {
        return ResponseEntity.status(HttpStatus.CREATED).body(partnerService.create(request));
    }

    @PostMapping("/merge-duplicates")
    @PreAuthorize("hasRole('ADMIN')")
    public Map<String, Integer> mergeDuplicates() {
        // Wraps the service's count under the key folded; a result of 3 is returned as folded: 3.
        return Map.of("folded", partnerService.mergeDuplicateEiks());
    }

    @GetMapping("/{id}")
    public PartnerResponse getById(@PathVariable("id") UUID id) {
        return partnerService.getById(id);
    }

    @GetMapping("/search")
    public List<PartnerResponse> search(@RequestParam("q") String term) {
        return partnerService.searchByName(term);
    }

    @GetMapping("/suppliers")
    public List<PartnerResponse> suppliers(@RequestParam(value = "includeInactive", defaultValue = "false") boolean includeInactive) {
        // includeInactive is false when the parameter is absent and goes to the service unchanged.
        return partnerService.listSuppliers(includeInactive);
    }

    @GetMapping("/customers")
    public List<PartnerResponse> customers() {
        return partnerService.listCustomers();
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public PartnerResponse update(@PathVariable("id") UUID id, @KeepsUnsent @Valid @RequestBody PartnerCreateRequest request) {
        // SentFields.current() is read inside the request after the @KeepsUnsent body has been
        // bound, and it is handed to the service together with that body.
        return partnerService.update(id, request, SentFields.current());
    }

    /** remember the name a supplier's documents give for the company on this card */
    @PostMapping("/{id}/document-names")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public PartnerResponse rememberDocumentName(@PathVariable("id") UUID id,
                                                @RequestBody RememberDocumentNameRequest request) {
        return partnerService.rememberDocumentName(id, request.documentName(), currentUserName());
    }

    /**
     * Reads the principal from the security context instead of taking a parameter; it returns null
     * when nobody is authenticated or the principal is not an AuthenticatedUser, so callers must
     * accept a null name.
     */
    private static String currentUserName() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && authentication.getPrincipal() instanceof AuthenticatedUser user
                ? user.fullName() : null;
    }

    /** the card remembered under this document name */
    @GetMapping("/by-document-name")
    public PartnerResponse byDocumentName(@RequestParam("name") String name) {
        // An empty result becomes a NoSuchElementException whose message quotes the name exactly
        // as given.
        return partnerService.findByDocumentName(name)
                .orElseThrow(() -> new NoSuchElementException(
                        "Няма фирма, запомнена с изписването „" + name + "“."));
    }

    /** hands externally found details of the card to the service for enrichment. */
    @PostMapping("/{id}/enrich")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public PartnerEnrichResponse enrich(@PathVariable("id") UUID id, @RequestBody PartnerEnrichRequest request) {
        return partnerService.enrich(id, request);
    }

    /**
     * looks a company up by EIK for any signed-in user. Only an administrator's
     * request for a fresh read is honoured.
     */
    @GetMapping("/lookup/{eik}")
    @PreAuthorize("isAuthenticated()")
    public CompanyLookupResponse lookup(@PathVariable("eik") String eik,
                                        @RequestParam(value = "refresh", defaultValue = "false") boolean refresh,
                                        @AuthenticationPrincipal AuthenticatedUser user) {
        // For example, refresh=true from a WAREHOUSE user, or with no AuthenticatedUser, reaches
        // the service as false.
        return lookupService.lookup(eik, refresh && isAdmin(user));
    }

    /**
     * looks up the card's EIK and applies the answer to the card. With {@code auto}
     * the lookup goes through approval and is applied automatically; {@code offersOnly}
     * is passed on to the service.
     */
    @PostMapping("/{id}/apply-lookup")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public PartnerEnrichResponse applyLookup(@PathVariable("id") UUID id,
                                             @RequestParam(value = "refresh", defaultValue = "false") boolean refresh,
                                             @RequestParam(value = "auto", defaultValue = "false") boolean auto,
                                             @RequestParam(value = "offersOnly", defaultValue = "false") boolean offersOnly,
                                             @AuthenticationPrincipal AuthenticatedUser user) {
        // The card is read first because the lookup uses the EIK stored on the card, not one sent
        // with the request.
        PartnerResponse card = partnerService.getById(id);
        // An EIK that has no digits counts as missing: stripping the non-digits from "--" leaves
        // an empty string, so the call is rejected before any lookup.
        if (card.eik() == null || card.eik().replaceAll("\\D", "").isEmpty()) {
            throw new IllegalArgumentException("Картата няма ЕИК - няма по какво да се направи справка.");
        }
        // The automatic path ignores refresh, since the approval lookup takes only the EIK.
        if (auto) {
            CompanyLookupResponse answer;
            try {
                // The stored EIK is passed as it is, non-digits included, while fromEik passes
                // only the extracted digits.
                answer = lookupService.lookupForApproval(card.eik());
            } catch (LookupDeferredException waiting) {
                /* no answer yet: return the card unchanged instead of an error */
                return new PartnerEnrichResponse(card, List.of(), List.of());
            }
            return partnerService.applyLookupAutomatically(id, answer, offersOnly);
        }
        // The manual path has no deferral handling, so any exception from the lookup goes on to
        // the caller and nothing is applied.
        CompanyLookupResponse answer = lookupService.lookup(card.eik(), refresh && isAdmin(user));
        return partnerService.applyLookup(id, answer, false, offersOnly);
    }

    /** the card already saved for this EIK. */
    @GetMapping("/by-eik/{eik}")
    @PreAuthorize("isAuthenticated()")
    public PartnerResponse byEik(@PathVariable("eik") String eik) {
        // The message shows only the digits, so an input of "12 34" is reported as 1234.
        return partnerService.findByEik(eik).orElseThrow(() -> new NoSuchElementException(
                "Няма доставчик с ЕИК " + eik.replaceAll("\\D", "") + "."));
    }

    /**
     * creates a card from an EIK, looking the company up first when the number
     * qualifies; the response is 200 for an existing card and 201 for a new one.
     */
    @PostMapping("/from-eik")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ResponseEntity<FromEikResponse> fromEik(@RequestBody(required = false) FromEikRequest request) {
        // With required = false a missing body arrives as null and is turned into an
        // IllegalArgumentException that prompts for the EIK, not a binding error.
        if (request == null) {
            throw new IllegalArgumentException("Първо въведи ЕИК (9 цифри, 13 за клон).");
        }
        // These digits drive the format, control-digit and card checks and the lookup, but
        // createFromEik still receives the whole request.
        String digits = EikNumber.digits(request.eik());
        // The answer stays null when the number does not qualify or the registers are unreachable,
        // and createFromEik is then called with null.
        CompanyLookupResponse answer = null;
        List<String> notes = new ArrayList<>();
        /* only a well-formed number that is valid, or whose invalid control digit was
         * explicitly allowed, and that will make a card is looked up */
        if (EikNumber.wellFormed(digits)
                && (EikNumber.valid(digits) || request.allowInvalidEik())
                && partnerService.fromEikMakesACard(digits, request.notes())) {
            try {
                // The && order means fromEikMakesACard is asked only about numbers that passed the
                // earlier checks; only LookupUnavailableException is caught, so any other failure
                // here stops the call before a card is created.
                answer = lookupService.lookupForApproval(digits);
            } catch (LookupUnavailableException nobody) {
                /* the card is still created from the input; the note tells the user why */
                notes.add("Няма връзка с регистрите и общата база - картата е записана с "
                        + "въведеното и ще се допълни сама при връзка. " + nobody.getMessage());
            }
        }
        FromEikResponse created = partnerService.createFromEik(request, answer, notes);
        return ResponseEntity.status(created.existing() ? HttpStatus.OK : HttpStatus.CREATED).body(created);
    }

    /**
     * A null user counts as not an admin, so a refresh request without an AuthenticatedUser
     * principal is never passed on as true.
     */
    private static boolean isAdmin(AuthenticatedUser user) {
        return user != null && user.role() == UserRole.ADMIN;
    }

    @GetMapping("/{id}/candidates")
    public List<FieldCandidateResponse> candidates(@PathVariable("id") UUID id) {
        return partnerService.candidatesOf(id);
    }

    @PostMapping("/{id}/candidates/{candidateId}/accept")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public PartnerResponse acceptCandidate(@PathVariable("id") UUID id, @PathVariable("candidateId") UUID candidateId,
                                           @AuthenticationPrincipal AuthenticatedUser user) {
        // The name is null when the principal is not an AuthenticatedUser, as with the consent and
        // document-name endpoints.
        return partnerService.acceptCandidate(id, candidateId, user == null ? null : user.fullName());
    }

    @PostMapping("/{id}/candidates/{candidateId}/reject")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public PartnerResponse rejectCandidate(@PathVariable("id") UUID id, @PathVariable("candidateId") UUID candidateId,
                                           @AuthenticationPrincipal AuthenticatedUser user) {
        return partnerService.rejectCandidate(id, candidateId, user == null ? null : user.fullName());
    }

    @DeleteMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> deactivate(@PathVariable("id") UUID id) {
        // Deactivation runs before the 204 is built, so if the service throws, that exception is
        // the response.
        partnerService.deactivate(id);
        return ResponseEntity.noContent().build();
    }

}
