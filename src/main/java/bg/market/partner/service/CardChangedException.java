package bg.market.partner.service;

/**
 * Thrown when a partner card was changed while it was open for editing.
 */
public class CardChangedException extends RuntimeException {

    /**
     * Public so callers can compare against or reuse the user-facing text.
     */
    public static final String MESSAGE =
            "Картата е променена, докато беше отворена (одобрена доставка или справка по ЕИК) "
            + "- отвори я пак.";

    public CardChangedException() {
        super(MESSAGE);
    }
}
