package bg.market.partner.lookup;

/**
 * Справката е поискана, но резултатът не е готов веднага. Наследява
 * LookupUnavailableException, та общите хендлъри я хващат без нови правила.
 */
public class LookupDeferredException extends LookupUnavailableException {
    /**
     * Handlers that catch LookupUnavailableException also catch this, so catch it first to treat
     * it differently.
     */
    public LookupDeferredException(String message) { super(message); }
}
