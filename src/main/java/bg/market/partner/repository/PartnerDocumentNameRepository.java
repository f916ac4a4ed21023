/*
 * Spring Data JPA repository for PartnerDocumentName rows. It fetches the most recently remembered
 * row for a normalized name, or every row belonging to one partner.
 */
package bg.market.partner.repository;

import bg.market.partner.domain.PartnerDocumentName;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PartnerDocumentNameRepository extends JpaRepository<PartnerDocumentName, UUID> {

    Optional<PartnerDocumentName> findFirstByNormalizedOrderByRememberedAtDesc(String normalized);

    List<PartnerDocumentName> findByPartnerId(UUID partnerId);
}
