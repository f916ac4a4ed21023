package bg.market.partner.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Пазеният отговор на справка по ЕИК и паузата след неуспешни опити. */
@Entity
@Table(name = "company_lookup_cache")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CompanyLookupCache {

    @Id
    @Column(length = 13)
    private String eik;

    /** The merged answer as JSON; null while only failures are kept. */
    @Column(columnDefinition = "text")
    private String answer;

    private Instant fetchedAt;
    private boolean partial;
    private int failures;
    private Instant retryAfter;
}
