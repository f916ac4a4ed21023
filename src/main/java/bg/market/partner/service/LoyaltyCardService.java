/*
 * Issues, looks up, lists and deactivates loyalty cards that belong to partners, and returns each
 * card together with its partner's name. Issuing a card checks three things before it saves an
 * active card: the partner exists, the partner is a customer, and the number is unused. Lookup by
 * number sees only active cards, while listing by partner returns every card. The partner name is
 * read separately and falls back to a placeholder when the partner cannot be found.
 */
package bg.market.partner.service;

import bg.market.partner.domain.LoyaltyCard;
import bg.market.partner.domain.Partner;
import bg.market.partner.dto.LoyaltyCardIssueRequest;
import bg.market.partner.dto.LoyaltyCardResponse;
import bg.market.partner.repository.LoyaltyCardRepository;
import bg.market.partner.repository.PartnerRepository;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LoyaltyCardService {

    private final LoyaltyCardRepository loyaltyCardRepository;
    private final PartnerRepository partnerRepository;

    public LoyaltyCardService(LoyaltyCardRepository loyaltyCardRepository,
                              PartnerRepository partnerRepository) {
        this.loyaltyCardRepository = loyaltyCardRepository;
        this.partnerRepository = partnerRepository;
    }

    @Transactional
    public LoyaltyCardResponse issue(LoyaltyCardIssueRequest request) {
        Partner partner = partnerRepository.findById(request.partnerId())
                .orElseThrow(() -> new NoSuchElementException(
                        "Контрагентът не е намерен: " + request.partnerId()));

        if (!partner.isCustomer()) {
            throw new IllegalArgumentException(
                    "Клиентска карта може да се издаде само на контрагент, маркиран като клиент.");
        }

        // Unlike the lookup by number below, this query has no active filter, so it rejects a
        // number held by a deactivated card too.
        loyaltyCardRepository.findByCardNumber(request.cardNumber()).ifPresent(existing -> {
            throw new IllegalArgumentException(
                    "Карта с номер '" + request.cardNumber() + "' вече съществува.");
        });

        LoyaltyCard card = LoyaltyCard.builder()
                .cardNumber(request.cardNumber())
                .partnerId(partner.getId())
                .discountPercent(request.discountPercent())
                .active(true)
                .build();

        // The name comes from the partner loaded above, so no second partner read is needed.
        return toResponse(loyaltyCardRepository.save(card), partner.getName());
    }

    @Transactional(readOnly = true)
    public LoyaltyCardResponse findByCardNumber(String cardNumber) {
        LoyaltyCard card = loyaltyCardRepository.findByCardNumberAndActiveTrue(cardNumber)
                .orElseThrow(() -> new NoSuchElementException(
                        "Няма активна карта с номер: " + cardNumber));

        // A card can point to a partner that no longer exists; the placeholder name keeps the
        // lookup from failing.
        String partnerName = partnerRepository.findById(card.getPartnerId())
                .map(Partner::getName)
                .orElse("(неизвестен клиент)");

        return toResponse(card, partnerName);
    }

    @Transactional(readOnly = true)
    public List<LoyaltyCardResponse> findByPartner(UUID partnerId) {
        // The partner is read once and its name reused for every card; an unknown partner still
        // gets its cards, or an empty list.
        String partnerName = partnerRepository.findById(partnerId)
                .map(Partner::getName)
                .orElse("(неизвестен клиент)");

        return loyaltyCardRepository.findByPartnerId(partnerId).stream()
                .map(card -> toResponse(card, partnerName))
                .collect(Collectors.toList());
    }

    @Transactional
    public void deactivate(UUID cardId) {
        LoyaltyCard card = loyaltyCardRepository.findById(cardId)
                .orElseThrow(() -> new NoSuchElementException(
                        "Картата не е намерена: " + cardId));
        // Deactivation only clears the flag, so findByPartner still lists the card but
        // findByCardNumber no longer finds it; repeating the call changes nothing.
        card.setActive(false);
        loyaltyCardRepository.save(card);
    }

    private LoyaltyCardResponse toResponse(LoyaltyCard c, String partnerName) {
        return new LoyaltyCardResponse(c.getId(), c.getCardNumber(), c.getPartnerId(),
                partnerName, c.getDiscountPercent(), c.isActive());
    }
}
