/*
 * JPA entity recording one name under which documents write a partner's company, tied to that
 * partner by id. Each row keeps the written form, a required normalized form, and who remembered
 * it and when.
 */
package bg.market.partner.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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

/** Как документите изписват фирмата на една карта. */
@Entity
@Table(name = "partner_document_name")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PartnerDocumentName {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @Column(nullable = false)
    private UUID partnerId;

    @Column(nullable = false)
    private String documentName;

    @Column(nullable = false)
    private String normalized;

    /**
     * Both remembered fields are nullable, so a row may lack an author or a time.
     */
    private String rememberedBy;

    private Instant rememberedAt;
}
