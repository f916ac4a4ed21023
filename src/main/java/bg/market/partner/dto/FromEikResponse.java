package bg.market.partner.dto;

import java.util.List;

/**
 * filled and offered use the same Field shape. registersAnswered is separate from these lists.
 */
public record FromEikResponse(
        PartnerResponse partner,
        /** Попълнените полета. */
        List<Field> filled,
        /** Какво регистърът предлага, без да е попълнено. */
        List<Field> offered,
        /** Обяснения, по едно на ред. */
        List<String> notes,
        /** Присъди, по една на ред. */
        List<String> verdicts,
        /** Партньорът вече е съществувал. */
        boolean existing,
        /** Дали регистрите са отговорили. */
        boolean registersAnswered) {

    /**
     * One field with its display label, value and source.
     */
    public record Field(String field, String label, String value, String source) {}
}
