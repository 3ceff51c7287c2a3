/*
 * Tests the dashboard KPIs, chart and analysis against the reporting fixture's March 2026
 * bookings. The clock is set to 25 March, so March is the current month and February the previous
 * one. All amounts are in cents.
 */
package de.jalletix.domain.reporting

import de.jalletix.core.ids.FixedAppClock
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant

class DashboardJobsTest {
    private val fx = ReportingFixture()
    private val dashboard = DashboardUseCase(fx.session, FixedAppClock(Instant.parse("2026-03-25T10:00:00Z")))

    @AfterTest
    fun close() = fx.close()

    @Test
    fun `the dashboard shows the month's revenue, expenses and VAT`() {
        fx.bookInvoiceAndExpense(pay = false)
        val k = dashboard.load().kpis
        // With the invoice unpaid, revenue counts its 1,000.00 net and expenses the 100.00 net.
        assertEquals(100000L, k.revenueMonthCents)
        assertEquals(0L, k.revenuePreviousMonthCents)
        assertEquals(10000L, k.expensesMonthCents)
        assertEquals(100000L, k.revenueYearCents)
        assertEquals(19000L, k.vatOutputCents)
        assertEquals(1900L, k.vatInputCents)
        // VAT payable is output minus input: 19,000 - 1,900 = 17,100 cents.
        assertEquals(17100L, k.vatPayableCents)
        // The chart point with index 1 carries March's revenue and expense.
        val quarter = dashboard.chart(ChartGranularity.QUARTER).single { it.index == 1 }
        assertEquals(100000L to 10000L, quarter.revenueCents to quarter.expenseCents)
    }

    @Test
    fun `the analysis puts the month's figures and VAT into March`() {
        fx.bookInvoiceAndExpense()
        val d = dashboard.analysis(AnalysisPeriod.THIS_YEAR)
        val march = d.months.single { it.key == "2026-03" }
        // With the invoice paid, March shows 1,190.00 revenue and 119.00 expense, and profit is
        // their difference.
        assertEquals(119000L, march.revenueCents)
        assertEquals(11900L, march.expenseCents)
        assertEquals(0L, d.months.single { it.key == "2026-02" }.revenueCents)
        assertEquals(119000L - 11900L, d.kpis.profitCents)
    }
}
