/*
 * Checks EikNumber's sorting of numbers into kinds and its valid and wellFormed answers, including
 * the weighted control digits.
 */
package bg.market.partner.lookup;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class EikNumberTest {

    @Test
    void nineDigitsPassOnTheirControlDigit() {
        // With weights 1 to 8, 2+0+12+20+30+42+56+8 = 170, and 170 % 11 = 5, which matches the
        // last digit. The check in the next line fails because 6 is not 5.
        assertThat(EikNumber.kind("204 567 815")).isEqualTo(EikNumber.Kind.EIK9);
        assertThat(EikNumber.kind("204567816")).isEqualTo(EikNumber.Kind.INVALID);
        // A BG prefix is accepted.
        assertThat(EikNumber.valid("BG204567815")).isTrue();
    }

    @Test
    void aRemainderOfTenIsWeighedAgainWithTheSecondWeights() {
        // 1*1 + 8*8 = 65, 65 % 11 = 10; again with 3..10: 1*3 + 8*10 = 83, 83 % 11 = 6
        assertThat(EikNumber.kind("100000086")).isEqualTo(EikNumber.Kind.EIK9);
        // The digit 0 differs from the 6 worked out above.
        assertThat(EikNumber.kind("100000080")).isEqualTo(EikNumber.Kind.INVALID);
    }

    @Test
    void aBranchOfThirteenChecksItsOwnDigitWithBothWeightSets() {
        // A 13-digit branch number passes only if its own control digit and the company's nine
        // digits both pass.
        assertThat(EikNumber.kind("2045678150014")).isEqualTo(EikNumber.Kind.BRANCH13);
        assertThat(EikNumber.kind("2045678150015")).isEqualTo(EikNumber.Kind.INVALID);
        assertThat(EikNumber.kind("2045678151036")).isEqualTo(EikNumber.Kind.BRANCH13);
        // the company's own nine digits must pass too
        assertThat(EikNumber.kind("2045678160014")).isEqualTo(EikNumber.Kind.INVALID);
    }

    @Test
    void tenDigitsArePersonalAndOtherLengthsInvalid() {
        // Ten digits are a personal number, and valid answers false for them.
        assertThat(EikNumber.kind("8001010000")).isEqualTo(EikNumber.Kind.PERSONAL10);
        assertThat(EikNumber.valid("8001010000")).isFalse();
        assertThat(EikNumber.kind("12345")).isEqualTo(EikNumber.Kind.INVALID);
        // wellFormed looks only at the shape: 000000001 fails its control digit (0 is expected),
        // yet it counts as well formed. Ten digits do not.
        assertThat(EikNumber.wellFormed("000000001")).isTrue();
        assertThat(EikNumber.wellFormed("8001010000")).isFalse();
    }
}
