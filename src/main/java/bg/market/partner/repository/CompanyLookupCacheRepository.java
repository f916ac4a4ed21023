/*
 * Spring Data JPA repository that stores CompanyLookupCache entities under a String id.
 */
package bg.market.partner.repository;

import bg.market.partner.domain.CompanyLookupCache;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CompanyLookupCacheRepository extends JpaRepository<CompanyLookupCache, String> {
}
