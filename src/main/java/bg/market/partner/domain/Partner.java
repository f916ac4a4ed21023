/*
 * JPA entity for a partner card that can be a supplier, a customer or both, through two
 * independent flags, alongside contact, registry, VAT and banking details. The id is generated on
 * insert, and the lifecycle callbacks stamp createdAt and updatedAt, so callers never set them.
 * createdAt is not updatable, so later updates leave the first stamp in place.
 */
package bg.market.partner.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Карта на контрагент: доставчик, клиент или и двете. */
@Entity
@Table(name = "partner")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Partner {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private PartnerType type;

    /**
     * The two flags are independent; both may be true, and neither is derived from the type.
     */
    private boolean supplier;
    private boolean customer;

    @Column(nullable = false)
    private String name;

    @Column(length = 20)
    private String eik;
    @Column(length = 20)
    private String vatNumber;
    private String contactPerson;
    @Column(length = 50)
    private String phone;
    private String email;
    private String address;
    private String city;
    @Column(length = 100)
    private String country;
    @Column(columnDefinition = "text")
    private String notes;
    private String mol;
    @Column(length = 50)
    private String phoneSecond;
    @Column(length = 2000)
    private String registeredAddress;
    @Column(length = 2000)
    private String correspondenceAddress;
    @Column(length = 64)
    private String bankAccount;
    private String agentName;
    @Column(length = 50)
    private String agentPhone;
    private String agentEmail;
    @Column(length = 50)
    private String foodAgencyNumber;
    @Column(length = 120)
    private String deliveryDays;
    @Column(length = 120)
    private String paymentTerms;
    @Column(length = 60)
    private String legalForm;
    private String managerName;
    @Column(length = 60)
    private String registryStatus;
    /**
     * Registry and VAT checks each carry their own time stamp, so either can be refreshed without
     * touching the other.
     */
    private Instant registryCheckedAt;
    /** null: not checked; false: checked and not VAT-registered. */
    private Boolean vatValid;
    private Instant vatCheckedAt;
    private String website;
    @Column(length = 120)
    private String bankName;
    @Column(length = 20)
    private String bic;

    /**
     * A primitive, so a card built without setting it starts inactive.
     */
    private boolean active;

    @Column(nullable = false, updatable = false)
    private Instant createdAt;
    @Column(nullable = false)
    private Instant updatedAt;

    @PrePersist
    void stampCreated() {
        // Both stamps come from one Instant.now() call, so a new row has equal created and updated
        // times.
        createdAt = Instant.now();
        updatedAt = createdAt;
    }

    @PreUpdate
    void stampUpdated() {
        // Runs before each database update of the row; createdAt keeps its persisted value because
        // its column is not updatable.
        updatedAt = Instant.now();
    }
}
