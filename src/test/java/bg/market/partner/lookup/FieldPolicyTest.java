/*
 * Checks how FieldPolicy ranks the sources of each field, compares values field by field, reads
 * legal forms and classifies sources.
 */
package bg.market.partner.lookup;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class FieldPolicyTest {

    private static FieldPolicy.Seen seen(String value, String source) {
        return new FieldPolicy.Seen(value, source);
    }

    @Test
    void theFieldsOrderPicksTheWinnerAndKeepsDifferingValuesAsAlternatives() {
        FieldPolicy.Choice name = FieldPolicy.choose("name", List.of(
                seen("Алфа", "документ"), seen(" АЛФА ООД ", "Търговски регистър"),
                seen("Алфа ООД.", "ДДС регистър (VIES)"), seen("Алфа Трейд", "обща база")));
        // The register wins for the name, and its value is trimmed.
        assertThat(name.best()).isEqualTo(seen("АЛФА ООД", "Търговски регистър"));
        // "Алфа ООД." differs from the winner only by its dot, so it is no alternative. The rest
        // follow in source rank, not in input order.
        assertThat(name.alternatives()).extracting(FieldPolicy.Seen::value).containsExactly("Алфа Трейд", "Алфа");

        FieldPolicy.Choice city = FieldPolicy.choose("city", List.of(
                seen("София", "ДДС регистър (VIES)"), seen("Перник", "документ"), seen("Варна", "непознат")));
        // For city, the document beats VIES. The unknown source "непознат" is dropped, not kept as
        // an alternative.
        assertThat(city.best().value()).isEqualTo("Перник");
        assertThat(city.alternatives()).extracting(FieldPolicy.Seen::value).containsExactly("София");
    }

    @Test
    void theDirectoryOnlyOffersBankDetails() {
        FieldPolicy.Choice alone = FieldPolicy.choose("bankAccount",
                List.of(seen("BG80BNBG96611020345678", "обща база (3 магазина)")));
        // A directory value alone is never chosen, only offered.
        assertThat(alone.best()).isNull();
        assertThat(alone.offers()).extracting(FieldPolicy.Seen::value).containsExactly("BG80BNBG96611020345678");

        FieldPolicy.Choice withDocument = FieldPolicy.choose("bankAccount", List.of(
                seen("BG80 BNBG 9661 1020 3456 78", "обща база"), seen("BG80BNBG96611020345678", "документ")));
        // The directory value equals the document's once blanks are ignored, so it is not offered
        // either.
        assertThat(withDocument.best().source()).isEqualTo("документ");
        assertThat(withDocument.offers()).isEmpty();
        // An unknown field gives the shared NONE choice.
        assertThat(FieldPolicy.choose("unknown", List.of(seen("x", "документ")))).isSameAs(FieldPolicy.Choice.NONE);
    }

    @Test
    void sameComparesEachFieldByItsOwnRule() {
        // Phones compare by their national digits. Values without digits are never the same, even
        // when the texts are equal.
        assertThat(FieldPolicy.same("phone", "+359 88 123 4567", "0881234567")).isTrue();
        assertThat(FieldPolicy.same("phone", "---", "---")).isFalse();
        // VAT numbers ignore the prefix and blanks, BICs ignore case and blanks, and names ignore
        // case and hyphens.
        assertThat(FieldPolicy.same("vatNumber", "BG204567815", "204 567 815")).isTrue();
        assertThat(FieldPolicy.same("bic", "bnbg bgsf", "BNBGBGSF")).isTrue();
        assertThat(FieldPolicy.same("name", "тех-ООД", "Тех ООД")).isTrue();
        // Null and empty are not the same.
        assertThat(FieldPolicy.same("name", null, "")).isFalse();
    }

    @Test
    void theLegalFormIsReadFromTheEndOrASoleTraderAtTheStart() {
        // Quotes, case and a trailing dot do not hide the form at the end.
        assertThat(FieldPolicy.legalFormOf("„Тех“ еоод.")).isEqualTo("ЕООД");
        assertThat(FieldPolicy.legalFormOf("ЕТ Иван Петров")).isEqualTo("ЕТ");
        assertThat(FieldPolicy.legalFormOf("Бадем")).isNull();
        // Blanks and the shop count in brackets are ignored when the source is classified.
        assertThat(FieldPolicy.kindOf(" обща база (2 магазина)")).isEqualTo(FieldPolicy.Kind.DIRECTORY);
    }
}
