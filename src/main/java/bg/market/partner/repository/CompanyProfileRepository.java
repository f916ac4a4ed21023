/*
 * Spring Data JPA repository for CompanyProfile entities keyed by UUID, with only inherited
 * methods.
 */
package bg.market.partner.repository;

import bg.market.partner.domain.CompanyProfile;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CompanyProfileRepository extends JpaRepository<CompanyProfile, UUID> {
}
