/*
 * JPA entity holding one switch for whether supplier cards are shared, stored as a single row
 * under SINGLETON_ID together with who last changed it and when.
 */
package bg.market.partner.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Съгласието картите на доставчиците да се споделят с общата база: един запис под SINGLETON_ID. */
@Entity
@Table(name = "supplier_directory_consent")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SupplierDirectoryConsent {

    public static final UUID SINGLETON_ID = UUID.fromString("00000000-0000-0000-0000-000000000001");

    @Id
    private UUID id;

    /**
     * A primitive, so a row built without it means not shared.
     */
    private boolean share;
    private String changedBy;
    private Instant changedAt;
}
