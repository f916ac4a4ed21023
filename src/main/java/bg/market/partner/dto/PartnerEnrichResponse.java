package bg.market.partner.dto;

import java.util.List;

/** Отчет на обогатяването — какво е попълнено и какво е предложено. */
public record PartnerEnrichResponse(PartnerResponse partner, List<String> filled, List<String> candidates,
                                    /** Обяснения, по едно на ред. */
                                    List<String> notes,
                                    /** Присъди, по една на ред. */
                                    List<String> verdicts) {
    /**
     * Sets notes and verdicts to empty lists rather than null.
     */
    public PartnerEnrichResponse(PartnerResponse partner, List<String> filled, List<String> candidates) {
        this(partner, filled, candidates, List.of(), List.of());
    }

    public PartnerEnrichResponse(PartnerResponse partner, List<String> filled, List<String> candidates,
                                 List<String> notes) {
        // Sets verdicts to an empty list; notes is passed through as given.
        this(partner, filled, candidates, notes, List.of());
    }
}
