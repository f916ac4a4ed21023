package bg.market.partner.service;

import java.util.UUID;

/**
 * A supplier with this EIK already exists; carries the existing supplier's id and name.
 */
public class ExistingSupplierException extends RuntimeException {

    private final UUID existingId;
    private final String existingName;

    /**
     * The id and name let the caller point to the existing card. The EIK appears only in the
     * message.
     */
    public ExistingSupplierException(UUID existingId, String existingName, String eik) {
        super("Вече имаш „" + existingName + "“ с ЕИК " + eik
                + " - избери нея вместо да добавяш втора карта.");
        this.existingId = existingId;
        this.existingName = existingName;
    }

    public UUID existingId() {
        return existingId;
    }

    public String existingName() {
        return existingName;
    }
}
