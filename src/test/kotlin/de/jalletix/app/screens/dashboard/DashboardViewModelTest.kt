/*
 * Checks that DashboardViewModel reloads by itself when bookings change and regroups its chart
 * when the granularity changes. ReportingFixture supplies the company and the bookings, and the
 * fixed clock sets which month counts as current. All amounts are whole cents.
 */
package de.jalletix.app.screens.dashboard

import de.jalletix.core.ids.FixedAppClock
import de.jalletix.domain.reporting.ChartGranularity
import de.jalletix.domain.reporting.DashboardUseCase
import de.jalletix.domain.reporting.ReportingFixture
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DashboardViewModelTest {
    private val fx = ReportingFixture()

    @AfterTest
    fun close() = fx.close()

    @Test
    fun `the dashboard shows the figures of a company once its invoice is booked, by month and by quarter`() {
        val vm = DashboardViewModel(DashboardUseCase(fx.session, FixedAppClock(Instant.parse("2026-03-25T10:00:00Z"))))
        // Before any booking the month's revenue is zero.
        assertEquals(0L, vm.state.value.data!!.kpis.revenueMonthCents)

        // Booking changes the data, and the dashboard reloads by itself.
        fx.bookInvoiceAndExpense(pay = false)
        val s = runBlocking { withTimeout(10_000) { vm.state.first { it.data!!.kpis.revenueMonthCents != 0L } } }
        assertFalse(s.error)
        // 100000 cents is 1,000.00 of revenue, shown both as the month's KPI and in the chart bar
        // with index 3 of its year.
        assertEquals(100000L, s.data!!.kpis.revenueMonthCents)
        assertEquals(17100L, s.data!!.kpis.vatPayableCents)
        assertEquals(100000L, s.chart.single { it.year == 2026 && it.index == 3 }.revenueCents)

        // Setting the granularity clears the hover index set just before; in the quarter chart the
        // first quarter carries the 10000 cents of expense.
        vm.setHover(2)
        vm.setGranularity(ChartGranularity.QUARTER)
        val q = vm.state.value
        assertNull(q.hoverIndex)
        assertEquals(listOf(ChartGranularity.QUARTER), q.chart.map { it.granularity }.distinct())
        assertEquals(10000L, q.chart.single { it.year == 2026 && it.index == 1 }.expenseCents)
    }
}
