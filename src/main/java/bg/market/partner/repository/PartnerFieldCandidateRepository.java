/*
 * Spring Data JPA repository for PartnerFieldCandidate rows, listing one partner's candidates
 * newest first by seenAt.
 */
package bg.market.partner.repository;

import bg.market.partner.domain.PartnerFieldCandidate;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PartnerFieldCandidateRepository extends JpaRepository<PartnerFieldCandidate, UUID> {

    List<PartnerFieldCandidate> findByPartnerIdOrderBySeenAtDesc(UUID partnerId);
}
