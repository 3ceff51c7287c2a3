/*
 * Checks ReportsViewModel on a ReportingFixture with one booked invoice and one expense. Choosing
 * month 3 yields the March range and its EÜR profit. The PDF export writes a file under the
 * suggested name and posts a notice. An unreadable custom date is flagged without replacing the
 * current range. Mode and number changes are read straight from state.value, while the export is
 * awaited through the flow.
 */
package de.jalletix.app.screens.reporting

import de.jalletix.app.navigation.ReportsTab
import de.jalletix.domain.reporting.ReportFileFormat
import de.jalletix.domain.reporting.ReportingFixture
import de.jalletix.domain.reporting.ReportsUseCase
import de.jalletix.domain.tax.DateRange
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.LocalDate

class ReportsViewModelTest {
    private val fx = ReportingFixture()

    @AfterTest
    fun close() = fx.close()

    @Test
    fun `the reports show the EUR of a chosen month and export it as a PDF`() {
        fx.bookInvoiceAndExpense()
        val vm = ReportsViewModel(ReportsUseCase(fx.session, fx.clock))
        vm.setMode(PeriodMode.MONTH)
        vm.setNumber(3)
        val s = vm.state.value
        assertFalse(s.error)
        assertEquals(DateRange(LocalDate(2026, 3, 1), LocalDate(2026, 3, 31)), s.range)
        // The profit is the invoice's 119000 cents less the expense's 11900 cents, which is 107100
        // cents, or 1071,00.
        assertEquals(119000L - 11900L, s.eur!!.profitCents)

        val name = vm.suggestedFileName(ReportsTab.Eur, ReportFileFormat.PDF)!!
        val target = fx.dir.resolve(name)
        vm.export(ReportsTab.Eur, ReportFileFormat.PDF, target)
        val notice = runBlocking { withTimeout(10_000) { vm.state.first { it.notice != null }.notice!! } }
        assertFalse(notice.isError, notice.toString())
        assertEquals(reportingStrings.exported(name), notice.text)
        // Only the first four bytes are decoded, since a PDF file starts with the %PDF header.
        assertEquals("%PDF", target.readBytes().copyOf(4).decodeToString())
    }

    @Test
    fun `a custom period with an unreadable date is refused and keeps the last report`() {
        fx.bookInvoiceAndExpense()
        val vm = ReportsViewModel(ReportsUseCase(fx.session, fx.clock))
        val before = vm.state.value.range
        vm.setMode(PeriodMode.CUSTOM)
        // There is no 31 February, and the trailing x makes the text unreadable either way.
        vm.setCustomFrom("31.02.2026x")
        vm.applyCustom()
        assertTrue(vm.state.value.customError)
        assertEquals(before, vm.state.value.range)
    }
}
