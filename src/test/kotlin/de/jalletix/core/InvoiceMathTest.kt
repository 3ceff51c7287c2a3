/*
 * Checks the money helpers on a two-line invoice with 19 % and 7 % VAT, and the IBAN validator on
 * one good number and two broken ones.
 */
package de.jalletix.core

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.MoneyMath
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.TaxSummary
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.core.validation.IbanValidator
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class InvoiceMathTest {

    @Test
    fun `two lines at 19 and 7 percent give the German invoice totals`() {
        // 2,5 × 80,00 = 200,00, and the 10 % discount brings the net down to 180,00.
        val hours = MoneyMath.lineNet(Quantity.parseGerman("2,5"), UnitPrice.parseGerman("80,00"), discountPercent = Decimal.parseGerman("10"))
        val book = MoneyMath.lineNet(Quantity.parseGerman("1"), UnitPrice.parseGerman("19,99"))
        val summary = TaxSummary.of(listOf(hours to VatRate.ofInt(19), book to VatRate.ofInt(7)))

        assertEquals(Money.parseGerman("180,00"), hours)
        assertEquals(listOf(VatRate.ofInt(19), VatRate.ofInt(7)), summary.entries.map { it.rate })
        // 19 % of 180,00 is 34,20; 7 % of 19,99 is 1,3993, which rounds to 1,40.
        assertEquals(Money.parseGerman("34,20"), summary.entries[0].vatAmount)
        assertEquals(Money.parseGerman("1,40"), summary.entries[1].vatAmount)
        // The grand total adds both nets and both VAT amounts: 180,00 + 19,99 + 34,20 + 1,40 =
        // 235,59.
        assertEquals(Money.parseGerman("235,59"), summary.grandTotal)
    }

    @Test
    fun `an IBAN passes only with its country length and check digits`() {
        assertTrue(IbanValidator.isValid("DE89 3704 0044 0532 0130 00"))
        // Changing the last digit breaks the mod-97 check. The next case is 20 characters long,
        // two short of the German length of 22.
        assertFalse(IbanValidator.isValid("DE89 3704 0044 0532 0130 01"))
        assertFalse(IbanValidator.isValid("DE89 3704 0044 0532 0130"))
    }
}
