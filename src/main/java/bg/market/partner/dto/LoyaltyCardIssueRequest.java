/*
 * Loyalty card input: the card number must be non-blank, and the partner id and discount percent
 * must be non-null.
 */
package bg.market.partner.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.util.UUID;

public record LoyaltyCardIssueRequest(
        @NotBlank String cardNumber,
        @NotNull UUID partnerId,
        @NotNull BigDecimal discountPercent) {}
