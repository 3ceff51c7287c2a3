/*
 * Tests the sales arithmetic without a database. SalesLineCalculator turns line inputs into tax
 * rows per rate and document totals. settlementStatus and isOverdue derive a document's status
 * from its paid and credited amounts and its due date. The helpers build line inputs and a
 * finalized invoice whose net, gross and due payable all equal one amount with zero tax.
 */
package de.jalletix.domain.sales

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.model.invoice.VatCategoryCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

class SalesCalculationTest {
    /**
     * Money from a plain decimal string such as "100.30".
     */
    private fun eur(s: String) = Money.of(Decimal.parse(s))

    /**
     * Line id and name come from the position; unit code C62 is the same for every line.
     */
    private fun input(pos: Int, qty: String, price: String, rate: Int) = SalesLineInput(
        id = "l$pos", position = pos, name = "Pos $pos", quantity = Quantity.of(Decimal.parse(qty)),
        unitCode = "C62", unitPrice = UnitPrice.of(Decimal.parse(price)), vatRate = VatRate.ofInt(rate),
    )

    @Test
    fun `lines at 19 and 7 percent give one tax row each and the document totals`() {
        val totals = SalesLineCalculator.compute(
            listOf(input(1, "2", "50.00", 19), input(2, "1", "100.00", 7), input(3, "3", "0.10", 19)),
            SalesTaxScenario.STANDARD,
        )
        // 19 %: 100.00 + 0.30 = 100.30 -> 19.06; 7 %: 100.00 -> 7.00
        assertEquals(listOf(VatRate.ofInt(19), VatRate.ofInt(7)), totals.taxSummary.map { it.vatRate })
        assertEquals(listOf(eur("100.30"), eur("100.00")), totals.taxSummary.map { it.netBasis })
        // 19 percent of 100.30 is 19.057, which rounds to 19.06; 7 percent of 100.00 is 7.00.
        assertEquals(listOf(eur("19.06"), eur("7.00")), totals.taxSummary.map { it.vatAmount })
        assertEquals(eur("200.30"), totals.subtotalNet)
        assertEquals(eur("26.06"), totals.taxTotal)
        // 200.30 net + 26.06 tax = 226.36.
        assertEquals(eur("226.36"), totals.grandTotal)
        // The lines of a group share its VAT exactly, the last one taking the remainder.
        val nineteen = totals.lines.filter { it.vatRate == VatRate.ofInt(19) }
        assertEquals(eur("19.06"), nineteen.fold(Money.zero()) { a, l -> a + l.taxAmount })
        // Lines come back in their input positions after grouping by rate.
        assertEquals(listOf(1, 2, 3), totals.lines.map { it.position })
    }

    @Test
    fun `document discount lowers every line before grouping and Kleinunternehmer forces zero tax`() {
        val discounted = SalesLineCalculator.compute(
            listOf(input(1, "1", "200.00", 19)), SalesTaxScenario.STANDARD, Decimal.parse("10"),
        )
        // A 10 percent document discount turns 200.00 into 180.00 net; 19 percent on that adds
        // 34.20, giving 214.20.
        assertEquals(eur("180.00"), discounted.subtotalNet)
        assertEquals(eur("214.20"), discounted.grandTotal)

        // The Kleinunternehmer scenario overrides the line's 19 percent: tax is zero, and the
        // single row is exempt with the notice's default text.
        val small = SalesLineCalculator.compute(listOf(input(1, "1", "200.00", 19)), SalesTaxScenario.KLEINUNTERNEHMER)
        assertEquals(eur("0.00"), small.taxTotal)
        assertEquals(VatCategoryCode.EXEMPT, small.taxSummary.single().vatCategory)
        assertEquals(TaxNotice.KLEINUNTERNEHMER.defaultText, small.taxSummary.single().exemptionReason)
    }

    /**
     * Finalized invoice issued 1 January 2026 and due 15 January, with net, gross and due payable
     * all set to payable.
     */
    private fun invoice(payable: String, type: NumberSequenceDocType = NumberSequenceDocType.RECHNUNG) = SalesDocument(
        id = "d", companyId = "c", docType = type, status = SalesDocStatus.FINALIZED, number = "RE-1",
        issueDate = LocalDate(2026, 1, 1), servicePeriod = null, dueDate = LocalDate(2026, 1, 15), validUntil = null,
        customerId = "k", currency = de.jalletix.core.money.CurrencyCode.EUR, exportFormat = SalesExportFormat.PDF,
        pdfTemplate = null, subtotalNet = eur(payable), taxTotal = Money.zero(), grandTotal = eur(payable),
        prepaid = Money.zero(), duePayable = eur(payable), paid = Money.zero(),
        createdAt = Instant.fromEpochSeconds(0), updatedAt = Instant.fromEpochSeconds(0),
    )

    @Test
    fun `settlement status follows payments and credits and overdue needs an open amount`() {
        val doc = invoice("100.00")
        // 60.00 paid of 100.00 is partial; 60.00 paid plus 40.00 credited covers it fully, so it
        // is PAID.
        assertEquals(SalesDocStatus.PARTIALLY_PAID, settlementStatus(doc, eur("60.00"), Money.zero()))
        assertEquals(SalesDocStatus.PAID, settlementStatus(doc, eur("60.00"), eur("40.00")))
        // Full credit with no payment is CREDITED; nothing paid or credited leaves it FINALIZED.
        assertEquals(SalesDocStatus.CREDITED, settlementStatus(doc, Money.zero(), eur("100.00")))
        assertEquals(SalesDocStatus.FINALIZED, settlementStatus(doc, Money.zero(), Money.zero()))
        val credit = invoice("50.00", NumberSequenceDocType.GUTSCHRIFT)
        // A GUTSCHRIFT stays FINALIZED even when credits equal its amount.
        assertEquals(SalesDocStatus.FINALIZED, settlementStatus(credit, Money.zero(), eur("50.00")))

        val today = LocalDate(2026, 2, 1)
        // On 1 February, past the 15 January due date with 100.00 open, it is overdue; once fully
        // paid, or on the due date itself, it is not.
        assertEquals(true, isOverdue(doc, today))
        assertEquals(false, isOverdue(doc.copy(paid = eur("100.00")), today))
        assertEquals(false, isOverdue(doc, LocalDate(2026, 1, 15)))
    }
}
