package de.jalletix.app.screens.tax

import de.jalletix.domain.reporting.ReportFileFormat
import de.jalletix.domain.reporting.ReportingFixture
import de.jalletix.domain.tax.TaxPeriodKey
import de.jalletix.domain.tax.TaxPeriodStatus
import de.jalletix.domain.tax.TaxUseCase
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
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
        assertEquals(17100L, exported.overview!!.rows.single { it.period == march }.balanceCents)
    }
}
