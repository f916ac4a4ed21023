package bg.market.partner.lookup;

/** A source, or every source, could not answer a lookup now; asking later may succeed. */
public class LookupUnavailableException extends RuntimeException {

    public LookupUnavailableException(String message) {
        super(message);
    }

    public LookupUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
