package bg.market.partner.security;

/** What an authenticated caller may do. */
public enum UserRole {
    /**
     * Renaming a constant changes the string that name() and valueOf() use.
     */
    ADMIN, CASHIER, WAREHOUSE, SHELF_STOCKER
}
