/*
 * Checks how Contacts pulls a phone, an email, a website host, an IBAN or a registration number
 * out of free text, and returns null when the text holds none that fits.
 */
package bg.market.partner.lookup;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ContactsTest {

    @Test
    void phonesBecomeInternationalAndNonsenseIsRefused() {
        // The first number is taken, and the leading 0 becomes +359.
        assertThat(Contacts.phoneNumber("тел.: 0888 123 456, 02 987 6543")).isEqualTo("+359888123456");
        // Parentheses, blanks and hyphens are dropped.
        assertThat(Contacts.phoneNumber("+359 (2) 987-65-43")).isEqualTo("+35929876543");
        // A 00 prefix becomes +.
        assertThat(Contacts.phoneNumber("0049 30 1234567")).isEqualTo("+49301234567");
        assertThat(Contacts.phoneNumber("12 34")).isNull();
        // nationalDigits strips the 00359 prefix.
        assertThat(Contacts.nationalDigits("00359 88 123 4567")).isEqualTo("881234567");
    }

    @Test
    void anEmailIsTakenOnlyWhenTheTextHoldsExactlyOne() {
        // The address is lower-cased; with two addresses in the text, the result is null.
        assertThat(Contacts.emailAddress("Поръчки: Office@Firm.BG")).isEqualTo("office@firm.bg");
        assertThat(Contacts.emailAddress("ivan@firm.bg; maria@firm.bg")).isNull();
        assertThat(Contacts.emailAddress("няма")).isNull();
    }

    @Test
    void aWebsiteIsItsOwnHostNotASocialPageOrAnEmail() {
        // The scheme, port, path and query are dropped and the host is lower-cased, with www kept.
        assertThat(Contacts.websiteHost("https://www.Firm.bg:8080/contacts?x=1")).isEqualTo("www.firm.bg");
        // A social page, an email address and the ".xyz" domain are all refused.
        assertThat(Contacts.websiteHost("facebook.com/firm")).isNull();
        assertThat(Contacts.websiteHost("office@firm.bg")).isNull();
        assertThat(Contacts.websiteHost("firm.xyz")).isNull();
    }

    @Test
    void anIbanMustBeOneValidBulgarianAccount() {
        // Blanks are removed and the letters upper-cased; a wrong check number or a non-Bulgarian
        // IBAN gives null.
        assertThat(Contacts.iban("bg80 bnbg 9661 1020 3456 78")).isEqualTo("BG80BNBG96611020345678");
        assertThat(Contacts.iban("BG81BNBG96611020345678")).isNull();
        assertThat(Contacts.iban("DE89370400440532013000")).isNull();
    }

    @Test
    void theFoodAgencyNumberSkipsPhonesEmailsAndOtherIdentifiers() {
        // The phone is skipped, and the number after "рег. №" is taken.
        assertThat(Contacts.registrationNumber("тел. 0888 123 456, рег. № 1234/2019")).isEqualTo("1234/2019");
        // The EIK is skipped, and the BG-prefixed number is taken.
        assertThat(Contacts.registrationNumber("ЕИК 204567815, BG 22001234")).isEqualTo("BG 22001234");
        // Digits inside an email address, and a lone "12", are not taken.
        assertThat(Contacts.registrationNumber("obekt123@firm.bg 12")).isNull();
        assertThat(Contacts.registrationNumber("ЕИК: 204567815")).isNull();
    }
}
