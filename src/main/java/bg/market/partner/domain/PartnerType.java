package bg.market.partner.domain;

/** Фирма или физическо лице. */
public enum PartnerType {
    COMPANY, INDIVIDUAL
}
