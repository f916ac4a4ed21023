/*
 * Checks how BulgarianAddress takes the settlement and post code out of an address and joins
 * address parts.
 */
package bg.market.partner.lookup;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class BulgarianAddressTest {

    @Test
    void theLastNamedSettlementIsTitleCasedWhenShouted() {
        // Shows upper-case text, a line break after "ГР." and a trailing post code. Each
        // hyphen-separated part is title-cased.
        assertThat(BulgarianAddress.cityOf("УЛ. ЛИПА 5, ГР.\nВЕЛИКО-ТЪРНОВО 5000")).isEqualTo("Велико-Търново");
        // The last "гр." in the text wins over the earlier "с." and "общ.".
        assertThat(BulgarianAddress.cityOf("с. Бяла вода, общ. Пловдив гр. Стара Загора")).isEqualTo("Стара Загора");
        // Without a settlement marker the result is null.
        assertThat(BulgarianAddress.cityOf("бул. Витоша 1")).isNull();
        assertThat(BulgarianAddress.cityOf("гр. София, ул. Градинска 5")).isEqualTo("София");
    }

    @Test
    void thePostCodeIsFourTrailingDigitsAndPartsJoinWithoutBlanks() {
        assertThat(BulgarianAddress.postCodeOf("гр. София 1000 ")).isEqualTo("1000");
        // Five digits are not a four-digit post code.
        assertThat(BulgarianAddress.postCodeOf("ref 12345")).isNull();
        // Each part is trimmed, and null or blank parts are skipped before joining with ", ". When
        // nothing remains, the result is null.
        assertThat(BulgarianAddress.join(" ул. Липа 5 ", null, "", "гр. Русе")).isEqualTo("ул. Липа 5, гр. Русе");
        assertThat(BulgarianAddress.join(" ", null)).isNull();
    }
}
