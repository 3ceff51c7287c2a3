package de.jalletix.app.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.jalletix.app.navigation.BankingTab
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.reporting.BarGroup
import de.jalletix.app.screens.reporting.BarValue
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.reporting.ChartBucket
import de.jalletix.domain.reporting.ChartGranularity
import de.jalletix.domain.reporting.DashboardData
import de.jalletix.domain.reporting.DashboardTaskKind
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.KpiCard
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.theme.RdTheme

import kotlinx.datetime.LocalDate

/** Tag-Text und Ton für eine Veränderung in Zehntelprozent; ohne Wert "–" in Grau. */
private fun changeTag(tenths: Long?, upIsGood: Boolean): Pair<String, RdTone> {
    if (tenths == null) return "–" to RdTone.Gray
    // Zero and positive values get an explicit "+"; negative values get no sign added here.
    val text = if (tenths >= 0) "+${ReportFormat.tenthsPercent(tenths)}" else ReportFormat.tenthsPercent(tenths)
    // For expenses a fall counts as good, and a change of exactly zero is green in both
    // directions.
    val good = if (upIsGood) tenths >= 0 else tenths <= 0
    return text to if (good) RdTone.Green else RdTone.Red
}

@Composable
private fun KpiRow(data: DashboardData) {
    val strings = dashboardStrings
    val k = data.kpis
    // Month ordinal is zero-based (January is 0), so it indexes strings.months directly.
    val monthShort = k.monthRange.from.month.ordinal
    val (revTag, revTone) = changeTag(k.revenueChangeTenthsPercent, upIsGood = true)
    val (expTag, expTone) = changeTag(k.expensesChangeTenthsPercent, upIsGood = false)
    // The intrinsic minimum height together with fillMaxHeight on each card makes all four cards
    // as tall as the tallest one.
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        KpiCard(strings.revenueKpi(strings.months[monthShort]), ReportFormat.money(k.revenueMonthCents), "trending_up",
            revTag, revTone, strings.versusMonth(strings.months[(monthShort + 11) % 12]),
            modifier = Modifier.weight(1f).fillMaxHeight())
        KpiCard(strings.expensesKpi(strings.months[monthShort]), ReportFormat.money(k.expensesMonthCents), "shopping_bag",
            expTag, expTone, strings.versusMonth(strings.months[(monthShort + 11) % 12]),
            modifier = Modifier.weight(1f).fillMaxHeight())
        KpiCard(strings.resultKpi(k.yearRange.to.year), ReportFormat.money(k.resultYearCents), "savings",
            strings.eur, RdTone.Gray,
            strings.yearRangeNote(GermanFormat.dateShort(k.yearRange.from), GermanFormat.dateShort(k.yearRange.to)),
            modifier = Modifier.weight(1f).fillMaxHeight())
        KpiCard(strings.receivablesKpi, ReportFormat.money(k.receivablesOpenCents), "hourglass_top",
            ReportFormat.money(k.receivablesOverdueCents), if (k.receivablesOverdueCents > 0) RdTone.Red else RdTone.Green,
            strings.overdueNote, modifier = Modifier.weight(1f).fillMaxHeight())
    }
}

/** X-Achsen-Label für einen Bucket, je nach Granularität (MONTH/QUARTER/YEAR). */
private fun bucketLabel(bucket: ChartBucket): String = when (bucket.granularity) {
    // Expects a month index from 1 to 12; the subtraction maps it onto the zero-based monthShort
    // list.
    ChartGranularity.MONTH -> ReportFormat.monthShort[bucket.index - 1]
    ChartGranularity.QUARTER -> "Q${bucket.index}"
    ChartGranularity.YEAR -> bucket.year.toString()
}

/** Titel eines Buckets: Monat bzw. Quartal mit Jahr, oder nur das Jahr. */
private fun bucketTitle(bucket: ChartBucket): String = when (bucket.granularity) {
    ChartGranularity.MONTH -> "${ReportFormat.monthName(bucket.index)} ${bucket.year}"
    ChartGranularity.QUARTER -> "Q${bucket.index} ${bucket.year}"
    ChartGranularity.YEAR -> bucket.year.toString()
}

@Composable
private fun ChartCard(state: DashboardUiState, viewModel: DashboardViewModel, modifier: Modifier) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val strings = dashboardStrings
    // "Heute" kommt vom Kern über data.today; ohne Daten bleibt es null.
    val today: LocalDate? = state.data?.today

    val groups = state.chart.map { bucket ->
        BarGroup(
            bucketLabel(bucket),
            bucketTitle(bucket),
            listOf(
                BarValue(bucket.revenueCents, colors.accent, strings.tooltipRevenue, null),
                BarValue(bucket.expenseCents, colors.expensePink, strings.tooltipExpenses, null),
            ),
            bucket.hasData,
        )
    }
    // Uses the first bucket's year, then today's year, and falls back to 0 when there is neither
    // chart nor data.
    val firstYear = state.chart.firstOrNull()?.year ?: (today?.year ?: 0)

    Card(modifier, padding = 18.dp) { chartCardContent(state, groups, viewModel, strings, today, firstYear, typography, colors, this) }
}

/**
 * The exhaustive when means every new task kind must be given a style here before the code
 * compiles.
 */
private fun taskStyle(kind: DashboardTaskKind): TaskStyle = when (kind) {
    DashboardTaskKind.OVERDUE_INVOICES ->
        TaskStyle("error", RdTone.Red, Route.Invoices, "invoices" to "Überfällig")
    DashboardTaskKind.UNMATCHED_BANK ->
        TaskStyle("sync_alt", RdTone.Purple, Route.Banking(BankingTab.Reconciliation))
    DashboardTaskKind.RECEIPTS_UNBOOKED -> TaskStyle("document_scanner", RdTone.Amber, Route.Receipts())
    DashboardTaskKind.DRAFTS ->
        TaskStyle("edit_document", RdTone.Gray, Route.Invoices, "invoices" to "Entwürfe")
    DashboardTaskKind.RECURRING_DUE -> TaskStyle("event_repeat", RdTone.Blue, Route.Invoices)
    DashboardTaskKind.SUPPLIER_UNPAID -> TaskStyle("inbox", RdTone.Amber, Route.IncomingInvoices)
    DashboardTaskKind.EINVOICE_ERRORS -> TaskStyle("rule", RdTone.Red, Route.Invoices)
}
