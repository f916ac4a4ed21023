/*
 * Loyalty card view: id, number, partner id and name, discount percent and active flag.
 */
package bg.market.partner.dto;

import java.math.BigDecimal;
import java.util.UUID;

public record LoyaltyCardResponse(
        UUID id,
        String cardNumber,
        UUID partnerId,
        String partnerName,
        BigDecimal discountPercent,
        boolean active) {}
