package bg.market.partner.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;
import java.util.Map;

/**
 * Попълване на партньор по ЕИК.
 *
 * <p>Въведеното от оператора и прочетеното от документ идват като отделни групи.</p>
 */
public record FromEikRequest(
        String eik,
        Map<String, String> typed,
        Map<String, String> document,
        /** Източник на данните от документа. */
        String documentSource,
        /** Приетите от оператора отметки. */
        List<AcceptedOffer> acceptedOffers,
        boolean allowInvalidEik,
        boolean customer,
        String notes) {

    /**
     * Една приета отметка: полето и стойността, която е била показана.
     * Повик само с поле също работи: тогава стойността е null.
     */
    public record AcceptedOffer(String field, String value) {
        /**
         * Object form: Jackson uses this when an accepted offer arrives as a JSON object with
         * field and value.
         */
        @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
        public AcceptedOffer {}

        /** Създател за отметка, подадена само с името на полето. */
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        public static AcceptedOffer fieldOnly(String field) {
            // Bare-string form: the string becomes the field and value is null, so code that reads
            // value() must handle null.
            return new AcceptedOffer(field, null);
        }
    }
}
