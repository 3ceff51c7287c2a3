/*
 * Tests TaxUseCase on a ReportingFixture that books a sample invoice and expense for March 2026.
 * It covers the monthly VAT view, then prepare and export, which move the period's status. It also
 * checks the yearly overview and its PDF export, the pre-checks, and the filing due dates. Each
 * test instance gets its own fixture, which AfterTest closes.
 */
package de.jalletix.domain.tax

import de.jalletix.core.error.Outcome
import de.jalletix.domain.reporting.ReportFileFormat
import de.jalletix.domain.reporting.ReportingFixture
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDate

class TaxJobsTest {
    private val fx = ReportingFixture()
    private val tax = TaxUseCase(fx.session, fx.clock)
    private val march = TaxPeriodKey.month(2026, 3)

    @AfterTest
    fun close() = fx.close()

    @Test
    fun `the UStVA of the month shows output and input VAT, is prepared and then exported`() {
        fx.bookInvoiceAndExpense(pay = false)
        val view = tax.view(march, VatBasis.SOLL)
        // Output tax of 19000 cents less input tax of 1900 leaves 17100 cents payable.
        assertEquals(19000L, view.report.outputTaxCents)
        assertEquals(1900L, view.report.inputTaxCents)
        assertEquals(17100L, view.report.payableCents)
        assertEquals(TaxPeriodStatus.OPEN, view.status)

        // Preparing stores a snapshot whose payable amount matches the view.
        val prepared = tax.prepare(march, VatBasis.SOLL)
        assertEquals(TaxPeriodStatus.PREPARED, (prepared as Outcome.Success).value.status)
        assertEquals(17100L, TaxPeriodService.latestSnapshot(fx.db, fx.company, march)!!.report.payableCents)

        val file = fx.dir.resolve("ustva.csv")
        val exported = tax.exportUstva(march, ReportFileFormat.CSV, file, VatBasis.SOLL)
        assertEquals(TaxPeriodStatus.EXPORTED, (exported as Outcome.Success).value.status)
        // 17100 cents appear in the CSV as "171,00".
        assertTrue(file.readText().contains("171,00"), file.readText())
        // Once exported, preparing again keeps the period exported.
        assertEquals(TaxPeriodStatus.EXPORTED, (tax.prepare(march, VatBasis.SOLL) as Outcome.Success).value.status)
    }

    @Test
    fun `the yearly VAT overview puts the month's figures in March and sums the year`() {
        fx.bookInvoiceAndExpense(pay = false)
        val overview = tax.overview(2026, TaxPeriodType.MONTH, VatBasis.SOLL)
        // The monthly overview has one row for each of the 12 months.
        assertEquals(12, overview.rows.size)
        assertEquals(17100L, overview.rows.single { it.period == march }.balanceCents)
        // The year's balance equals March's 17100, so the other months net to zero.
        assertEquals(17100L, overview.balanceCents)
        val target = fx.dir.resolve("overview.pdf")
        assertTrue(tax.exportOverview(overview, ReportFileFormat.PDF, target) is Outcome.Success)
        // The first four bytes are the PDF file signature.
        assertEquals("%PDF", target.readBytes().copyOf(4).decodeToString())
    }

    @Test
    fun `the pre-checks flag the expense without a document and a draft in the period`() {
        val entries = fx.bookInvoiceAndExpense(pay = false)
        val before = tax.view(march).checks.associateBy { it.kind }
        // Only the last entry from bookInvoiceAndExpense is flagged for a missing document.
        assertEquals(listOf(entries.last()), before.getValue(TaxCheckKind.MISSING_DOCUMENTS).entryIds)
        assertEquals(0L, before.getValue(TaxCheckKind.OUTSIDE_PERIOD).count)
        // The unfinalized cash booking raises the OUTSIDE_PERIOD count from 0 to 1.
        fx.cashBooking("4930", "1000", "20,00", finalize = false)
        assertEquals(1L, tax.view(march).checks.single { it.kind == TaxCheckKind.OUTSIDE_PERIOD }.count)
    }

    @Test
    fun `the filing deadline moves past weekends and Easter holidays`() {
        // 10 April 2020 was Good Friday, followed by the weekend and Easter Monday.
        assertEquals(LocalDate(2020, 4, 14), TaxPeriodKey.month(2020, 3).dueDate())
        // 10 January 2026 is a Saturday.
        assertEquals(LocalDate(2026, 1, 12), TaxPeriodKey.month(2025, 12).dueDate())
        // 10 April 2026 is a working day, so March's deadline stays on the 10th of the following
        // month.
        assertEquals(LocalDate(2026, 4, 10), TaxPeriodKey.month(2026, 3).dueDate())
    }
}
