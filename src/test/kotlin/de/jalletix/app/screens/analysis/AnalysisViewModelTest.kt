/*
 * Checks that the analysis view model reports the fixture's booked figures and reloads when the
 * period or comparison setting changes. It also checks that ComboChart lays out in a box narrower
 * than its tooltip while hovered. await() accepts only states where loading is done and data is
 * present, then applies the test's own condition.
 */
package de.jalletix.app.screens.analysis

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import de.jalletix.core.ids.FixedAppClock
import de.jalletix.domain.reporting.AnalysisPeriod
import de.jalletix.domain.reporting.DashboardUseCase
import de.jalletix.domain.reporting.ReportingFixture
import de.jalletix.ui.theme.RdPlatform
import de.jalletix.ui.theme.RdTheme
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class AnalysisViewModelTest {
    private val fx = ReportingFixture()

    @AfterTest
    fun close() = fx.close()

    private fun await(vm: AnalysisViewModel, test: (AnalysisUiState) -> Boolean) =
        runBlocking { withTimeout(30_000) { vm.state.first { !it.loading && it.data != null && test(it) } } }

    @Test
    fun `the analysis shows the year's figures and follows the period and comparison switches`() {
        fx.bookInvoiceAndExpense()
        // The fixed clock puts "now" in the year of the fixture's bookings, so THIS_YEAR contains
        // them and LAST_YEAR has no revenue.
        val vm = AnalysisViewModel(DashboardUseCase(fx.session, FixedAppClock(Instant.parse("2026-03-25T10:00:00Z"))))

        val year = await(vm) { it.period == AnalysisPeriod.THIS_YEAR }
        assertFalse(year.error)
        assertEquals(119000L, year.data!!.months.single { it.key == "2026-03" }.revenueCents)
        // Revenue of 119000 cents minus the 11900-cent expense gives a profit of 107100 cents.
        assertEquals(119000L - 11900L, year.data!!.kpis.profitCents)

        vm.setPeriod(AnalysisPeriod.LAST_YEAR)
        // Waits on data.period rather than the state's own period, because the state switches
        // before the new data arrives.
        val lastYear = await(vm) { it.data!!.period == AnalysisPeriod.LAST_YEAR }
        assertEquals(0L, lastYear.data!!.kpis.revenueCents)

        vm.setCompare(false)
        assertNull(await(vm) { !it.compare && it.data!!.compareRange == null }.data!!.compareRange)
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun `a hovered combo chart narrower than its tooltip still lays out`() {
        // One bar series with two values in cents, so 100_00 is 10000.
        val series = listOf(ChartSeries("Umsatz", Color(0xFF5A4CF0), SeriesKind.BAR, listOf(100_00L, 200_00L)))
        val scene = ImageComposeScene(400, 300, Density(1f)) {
            RdTheme(platform = RdPlatform.Mac) {
                // The box is 150 dp wide and hover = 0 shows the first point's tooltip. The test
                // passes if render() throws nothing.
                Box(Modifier.width(150.dp)) { ComboChart(listOf("Jan", "Feb"), listOf("Januar", "Februar"), series, hover = 0) }
            }
        }
        // The scene is closed in finally, so its resources are released even when rendering
        // throws.
        try {
            scene.render()
        } finally {
            scene.close()
        }
    }
}
