/*
 * Spring Data JPA repository for LoyaltyCard entities. Its derived queries find a card by number,
 * either requiring it to be active or not, or list every card of one partner.
 */
package bg.market.partner.repository;

import bg.market.partner.domain.LoyaltyCard;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LoyaltyCardRepository extends JpaRepository<LoyaltyCard, UUID> {

    Optional<LoyaltyCard> findByCardNumberAndActiveTrue(String cardNumber);

    Optional<LoyaltyCard> findByCardNumber(String cardNumber);

    List<LoyaltyCard> findByPartnerId(UUID partnerId);
}
