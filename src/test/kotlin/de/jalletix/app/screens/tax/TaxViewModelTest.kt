/*
 * Tests TaxViewModel on a ReportingFixture with an unpaid invoice and an unpaid expense booked in
 * March 2026. Selecting that month, preparing it and exporting its UStVA as CSV move the period
 * from OPEN to PREPARED to EXPORTED. A second test holds the export's background work in a queue
 * and switches to February in the meantime. It checks that the late result still posts its notice
 * but leaves February's figures on screen.
 */
package de.jalletix.app.screens.tax

import de.jalletix.app.util.AppDispatchers
import de.jalletix.domain.reporting.ReportFileFormat
import de.jalletix.domain.reporting.ReportingFixture
import de.jalletix.domain.tax.TaxPeriodKey
import de.jalletix.domain.tax.TaxPeriodStatus
import de.jalletix.domain.tax.TaxUseCase
import java.util.concurrent.Executor
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class TaxViewModelTest {
    private val fx = ReportingFixture()

    @AfterTest
    fun close() = fx.close()

    @Test
    fun `the tax view model marks the chosen month prepared and exports its UStVA`() {
        fx.bookInvoiceAndExpense(pay = false)
        val vm = TaxViewModel(TaxUseCase(fx.session, fx.clock))
        val march = TaxPeriodKey.month(2026, 3)
        vm.selectPeriod(march)
        assertFalse(vm.state.value.error)
        assertEquals(TaxPeriodStatus.OPEN, vm.state.value.view!!.status)

        vm.prepare()
        val s = vm.state.value
        assertEquals(TaxPeriodStatus.PREPARED, s.view!!.status)
        assertEquals(taxStrings.prepared, s.notice!!.text)

        val target = fx.dir.resolve(vm.suggestedFileName(ReportFileFormat.CSV)!!)
        vm.export(ReportFileFormat.CSV, target)
        val exported = runBlocking { withTimeout(10_000) { vm.state.first { it.view?.status == TaxPeriodStatus.EXPORTED } } }
        assertEquals(taxStrings.exported(target.name), exported.notice!!.text)
        // 17100 cents matches 19000 less 1900, the 19 % shares in the 119000 and 11900 gross
        // amounts booked by the fixture.
        assertEquals(17100L, exported.overview!!.rows.single { it.period == march }.balanceCents)
    }

    @Test
    fun `an export that finishes after a switch to another month leaves that month's figures on screen`() {
        fx.bookInvoiceAndExpense(pay = false)
        val vm = TaxViewModel(TaxUseCase(fx.session, fx.clock))
        val march = TaxPeriodKey.month(2026, 3)
        val february = TaxPeriodKey.month(2026, 2)
        vm.selectPeriod(march)
        val target = fx.dir.resolve(vm.suggestedFileName(ReportFileFormat.CSV)!!)
        // The export's background work waits here until the user has switched to February.
        val queued = ArrayDeque<Runnable>()
        val io = AppDispatchers.io
        // AppDispatchers.io is swapped for a dispatcher that only enqueues, so nothing runs until
        // the loop below drains the queue. The original dispatcher is restored in finally so that
        // later code gets the real one back.
        AppDispatchers.io = Executor { queued.addLast(it) }.asCoroutineDispatcher()
        try {
            vm.export(ReportFileFormat.CSV, target)
            vm.selectPeriod(february)
            // Runs the queued tasks in order, including any they enqueue themselves, until none
            // are left.
            while (queued.isNotEmpty()) queued.removeFirst().run()
        } finally {
            AppDispatchers.io = io
        }
        val s = vm.state.value
        assertEquals(taxStrings.exported(target.name), s.notice!!.text)
        assertEquals(february, s.period)
        // Both the selected period and the report in view stay on February, even though the export
        // that finished belonged to March.
        assertEquals(february, s.view!!.report.period)
    }
}
