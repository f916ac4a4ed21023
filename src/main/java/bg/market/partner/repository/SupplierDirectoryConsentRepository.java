/*
 * Spring Data JPA repository for SupplierDirectoryConsent entities keyed by UUID, with only
 * inherited CRUD methods.
 */
package bg.market.partner.repository;

import bg.market.partner.domain.SupplierDirectoryConsent;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SupplierDirectoryConsentRepository extends JpaRepository<SupplierDirectoryConsent, UUID> {
}
