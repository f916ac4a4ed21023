package bg.market.partner.lookup;

import java.util.Optional;

/**
 * A source of Bulgarian company data looked up by EIK (BULSTAT).
 */
public interface CompanyLookup {

    /** Identifies where a record comes from. */
    String source();

    /**
     * Whether this source is an official one. Defaults to true, so a source that is not has to
     * override this.
     */
    default boolean official() {
        return true;
    }

    /**
     * An EIK this source has no record for is expressed as an empty Optional.
     */
    Optional<CompanyRecord> byEik(String eik);
}
