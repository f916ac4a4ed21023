/*
 * Merges partner cards that share an EIK as part of start-up. As an ApplicationRunner it hands
 * sweep to StartGate under the name duplicate-eik-sweep. When sweep runs, it calls
 * PartnerService.mergeDuplicateEiks, logs how many cards were merged and catches any
 * RuntimeException.
 */
package bg.market.partner.service;

import bg.market.replication.StartGate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Merges partner cards that share an EIK, once the start gate opens.
 */
@Component
public class DuplicateEikSweep implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(DuplicateEikSweep.class);

    private final PartnerService partnerService;
    private final StartGate startGate;

    public DuplicateEikSweep(PartnerService partnerService, StartGate startGate) {
        this.partnerService = partnerService;
        this.startGate = startGate;
    }

    @Override
    public void run(ApplicationArguments args) {
        startGate.whenOpen("duplicate-eik-sweep", this::sweep);
    }

    void sweep() {
        try {
            // Returns the number of cards folded. A RuntimeException thrown here is caught below
            // and does not leave sweep.
            int folded = partnerService.mergeDuplicateEiks();
            // A count of zero writes no log line, so a start-up with no duplicates stays quiet.
            if (folded > 0) {
                log.info("Обединени {} дублирани карти на партньори по ЕИК", folded);
            }
        } catch (RuntimeException e) {
            // A failed merge is only logged.
            log.warn("Проверката за дублирани ЕИК не мина: {}", e.getMessage());
        }
    }
}
