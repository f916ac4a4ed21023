/*
 * JPA entity for a value of one field of a partner card as seen in some source, with the decision
 * taken on it. The status follows the nested enum and is stored as its name, so renaming a
 * constant no longer matches rows already saved.
 */
package bg.market.partner.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Стойност за поле на карта, видяна в източник, и какво е станало с нея. */
@Entity
@Table(name = "partner_field_candidate")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PartnerFieldCandidate {

    public enum Status { PENDING, FILLED, ACCEPTED, REJECTED }

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @Column(nullable = false)
    private UUID partnerId;

    @Column(nullable = false, length = 60)
    private String field;

    /**
     * Values up to 4000 characters fit; the field name is limited to 60.
     */
    @Column(nullable = false, length = 4000)
    private String value;

    private String source;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private Status status;

    private Instant seenAt;
    /**
     * decidedAt and decidedBy are nullable, so a candidate can be stored before any decision.
     */
    private Instant decidedAt;
    private String decidedBy;
}
