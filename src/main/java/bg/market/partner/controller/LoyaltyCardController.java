/*
 * Serves loyalty cards over REST by handing each request straight to LoyaltyCardService and
 * returning what it gives back. Issuing and deactivating need the ADMIN role, while the two
 * lookups have no method-level role check. Issuing answers 201 with the new card, and deactivation
 * answers 204 with an empty body.
 */
package bg.market.partner.controller;

import bg.market.partner.dto.LoyaltyCardIssueRequest;
import bg.market.partner.dto.LoyaltyCardResponse;
import bg.market.partner.service.LoyaltyCardService;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/loyalty-cards")
public class LoyaltyCardController {

    private final LoyaltyCardService loyaltyCardService;

    public LoyaltyCardController(LoyaltyCardService loyaltyCardService) {
        this.loyaltyCardService = loyaltyCardService;
    }

    @PostMapping
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<LoyaltyCardResponse> issue(@Valid @RequestBody LoyaltyCardIssueRequest request) {
        return ResponseEntity.status(HttpStatus.CREATED).body(loyaltyCardService.issue(request));
    }

    @GetMapping("/by-number/{cardNumber}")
    public LoyaltyCardResponse findByCardNumber(@PathVariable("cardNumber") String cardNumber) {
        return loyaltyCardService.findByCardNumber(cardNumber);
    }

    /**
     * A partnerId that is not a valid UUID fails conversion, and this method is never entered.
     */
    @GetMapping("/by-partner/{partnerId}")
    public List<LoyaltyCardResponse> findByPartner(@PathVariable("partnerId") UUID partnerId) {
        return loyaltyCardService.findByPartner(partnerId);
    }

    @DeleteMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> deactivate(@PathVariable("id") UUID id) {
        // The service runs before the 204 is built, so if it throws, the exception replaces the
        // empty response.
        loyaltyCardService.deactivate(id);
        return ResponseEntity.noContent().build();
    }
}
