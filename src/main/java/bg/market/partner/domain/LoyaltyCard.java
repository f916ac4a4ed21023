/*
 * JPA entity for a discount card issued to a partner, linked by the partner's id rather than a
 * mapped relation. The card number is unique across rows, and the discount has precision 5 and
 * scale 2, so values up to 999.99 fit.
 */
package bg.market.partner.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Клиентска карта с отстъпка, издадена на контрагент клиент. */
@Entity
@Table(name = "loyalty_card")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoyaltyCard {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @Column(nullable = false, unique = true, length = 64)
    private String cardNumber;

    @Column(nullable = false)
    private UUID partnerId;

    @Column(nullable = false, precision = 5, scale = 2)
    private BigDecimal discountPercent;

    /**
     * A primitive boolean, so a card built without setting it starts inactive.
     */
    private boolean active;
}
