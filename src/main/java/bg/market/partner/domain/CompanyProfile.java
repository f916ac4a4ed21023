/*
 * JPA entity for the market's own company data, kept as one row whose id is the fixed SINGLETON_ID
 * rather than a generated value. The column lengths bound what the database accepts for
 * identifiers, phone, country, IBAN and agency number.
 */
package bg.market.partner.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Данните на собствената фирма: един запис под SINGLETON_ID. */
@Entity
@Table(name = "company_profile")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CompanyProfile {

    /**
     * The id has no generator, so it must be set to this constant before the row is saved.
     */
    public static final UUID SINGLETON_ID = UUID.fromString("00000000-0000-0000-0000-000000000001");

    @Id
    private UUID id;

    private String name;
    @Column(length = 20)
    private String eik;
    @Column(length = 20)
    private String vatNumber;
    private String address;
    private String city;
    @Column(length = 100)
    private String country;
    @Column(length = 50)
    private String phone;
    private String email;
    @Column(length = 64)
    private String iban;
    private String managerName;
    @Column(length = 50)
    private String foodAgencyNumber;
}
