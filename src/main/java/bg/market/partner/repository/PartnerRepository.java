package bg.market.partner.repository;

import bg.market.partner.domain.Partner;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PartnerRepository extends JpaRepository<Partner, UUID> {

    /**
     * Returns a single Optional, so several partners sharing one EIK make this query fail instead
     * of picking one.
     */
    Optional<Partner> findByEik(String eik);

    List<Partner> findBySupplierTrueAndActiveTrue();

    /**
     * Unlike findBySupplierTrueAndActiveTrue, this also returns inactive suppliers.
     */
    List<Partner> findBySupplierTrue();

    List<Partner> findByCustomerTrueAndActiveTrue();

    /**
     * Case-insensitive substring match on the name. Inactive partners are excluded.
     */
    @Query("select p from Partner p where lower(p.name) like lower(concat('%', :term, '%')) and p.active = true")
    List<Partner> searchByNameFragment(@Param("term") String term);

    /**
     * Active partners matching by name, or by EIK with the "BG" prefix, spaces,
     * dashes and dots ignored. An empty {@code digits} skips the EIK match.
     */
    @Query("select p from Partner p where p.active = true and ("
            + "lower(p.name) like lower(concat('%', :term, '%')) "
            + "or (:digits <> '' and p.eik is not null and "
            + "replace(replace(replace(replace(upper(p.eik), 'BG', ''), ' ', ''), '-', ''), '.', '') "
            + "like concat('%', :digits, '%')))")
    List<Partner> searchByNameOrEik(@Param("term") String term, @Param("digits") String digits);

    /** Active suppliers with an EIK never checked in the registry, created since {@code since}, newest first. */
    @Query("select p from Partner p where p.active = true and p.supplier = true "
            + "and p.eik is not null and p.registryCheckedAt is null and p.createdAt >= :since "
            + "order by p.createdAt desc")
    List<Partner> findNeverCheckedSince(@Param("since") Instant since);
}
