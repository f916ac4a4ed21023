/*
 * One proposed field value next to the current one, with its source, status and seen time.
 */
package bg.market.partner.dto;

import java.time.Instant;
import java.util.UUID;

public record FieldCandidateResponse(UUID id, String field, String label, String value,
                                     String currentValue, String source, String status, Instant seenAt) {
}
