package bg.market.partner.lookup;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class BulgarianBanksTest {

    @Test
    void theBankFollowsFromTheIbansBankCode() {
        assertThat(BulgarianBanks.byIban("bg80 bnbg 9661 1020 3456 78"))
                .contains(new BulgarianBanks.Bank("Българска народна банка", "BNBGBGSF"));
        // a valid IBAN of a code the table does not hold, and a malformed one
        assertThat(BulgarianBanks.byIban("BG18RZBB91550123456789")).isEmpty();
        assertThat(BulgarianBanks.byIban("BG81BNBG96611020345678")).isEmpty();
    }
}
