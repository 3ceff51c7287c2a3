/*
 * Tests the report use cases over March 2026 against the reporting fixture, whose clock sits at 2
 * April. The EÜR is checked for its figures and written as CSV and PDF under the fixture folder.
 * The revenue, expense and profit reports use the unpaid invoice. The cash-flow and customer tests
 * add two manual cash bookings.
 */
package de.jalletix.domain.reporting

import de.jalletix.core.error.Outcome
import de.jalletix.domain.tax.DateRange
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDate

class ReportsJobsTest {
    private val fx = ReportingFixture()
    private val reports = ReportsUseCase(fx.session, fx.clock)
    private val march = DateRange(LocalDate(2026, 3, 1), LocalDate(2026, 3, 31))

    @AfterTest
    fun close() = fx.close()

    @Test
    fun `the EUR of a month with one paid invoice and one expense shows both and their difference`() {
        fx.bookInvoiceAndExpense()
        val eur = reports.eur(march)
        // EÜR income counts the paid invoice at its 1,190.00 gross, and expenses count 119.00
        // gross.
        assertEquals(119000L + 0L, eur.incomeCents, eur.income.toString())
        assertEquals(11900L, eur.expenseCents, eur.expenses.toString())
        assertEquals(eur.incomeCents - eur.expenseCents, eur.profitCents)

        val file = fx.dir.resolve("out/eur.csv")
        val written = reports.write(reports.eurExport(eur), ReportFileFormat.CSV, file)
        assertTrue(written is Outcome.Success, written.toString())
        // 1,190.00 - 119.00 = 1,071.00 profit, written in German number format in the
        // semicolon-separated CSV.
        assertTrue(file.readText().contains("Gewinn;;;;;1071,00"), file.readText())
        val pdf = fx.dir.resolve("out/eur.pdf")
        assertTrue(reports.write(reports.eurExport(eur), ReportFileFormat.PDF, pdf) is Outcome.Success)
        // A PDF file begins with the %PDF signature.
        assertEquals("%PDF", pdf.readBytes().copyOf(4).decodeToString())
    }

    @Test
    fun `revenue, expense and profit reports count the invoice by booking date, net of VAT`() {
        fx.bookInvoiceAndExpense(pay = false)
        val revenue = reports.revenue(march)
        assertEquals(100000L, revenue.months.single().netCents)
        assertEquals(19000L, revenue.months.single().vatCents)
        assertEquals(1, revenue.months.single().invoiceCount)
        val expenses = reports.expenses(march)
        // Expenses count 100.00 net here, yet the profit below is -119.00, the paid expense gross
        // alone.
        assertEquals(10000L, expenses.byMonth.single().cents)
        // The company keeps an EÜR, so its profit counts only what was paid: the open invoice is left out.
        assertEquals(-11900L, reports.profit(march).resultCents)
    }

    @Test
    fun `cash flow follows the cash account and the customer ranking all revenue`() {
        fx.bookInvoiceAndExpense()
        // A 50.00 cash sale into cash account 1000 against 8400, then 20.00 out of cash to 4930.
        fx.cashBooking("1000", "8400", "50,00")
        fx.cashBooking("4930", "1000", "20,00")
        val cash = reports.cashflow(march)
        assertEquals(5000L, cash.inflowCents)
        assertEquals(2000L, cash.outflowCents)
        // End balance = opening + 5,000 in - 2,000 out.
        assertEquals(cash.openingCents + 3000L, cash.months.single().endBalanceCents)
        val customers = reports.customers(march)
        // Without a sales document the revenue (invoice and cash sale) falls under "Ohne Kunde".
        assertEquals(listOf(null to 105000L), customers.rows.map { it.customerId to it.netCents })
        // The single row holds all revenue: 1,000.00 invoice net + 50.00 cash sale = 1,050.00, and
        // its share is 1000 tenths of a percent, that is 100 percent.
        assertEquals(1000L, customers.rows.single().shareTenthsPercent)
    }
}
