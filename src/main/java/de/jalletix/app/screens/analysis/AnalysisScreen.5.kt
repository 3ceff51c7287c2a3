/*
 * Builds four dashboard cards from one AnalysisData: revenue, expenses and profit per month;
 * cumulative profit; expenses by category as a donut; and VAT per month. Each card wraps its chart
 * in a SectionCard with a title, a German explanation and the insights stored under its own key.
 * The prior-year series are added only when compareRange is set.
 */
package de.jalletix.app.screens.analysis

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.jalletix.domain.reporting.AnalysisData
import de.jalletix.ui.theme.RdTheme

@Composable
private fun MonthlyCard(d: AnalysisData, hover: Int?) {
    val c = RdTheme.colors
    // Three series always, plus a dashed prior-year revenue line when a comparison range exists.
    val series = buildList {
        add(ChartSeries("Umsatz", c.accent, SeriesKind.BAR, d.months.map { it.revenueCents }))
        add(ChartSeries("Ausgaben", c.expensePink, SeriesKind.BAR, d.months.map { it.expenseCents }))
        add(ChartSeries("Gewinn", Color(0xFF14A38B), SeriesKind.LINE, d.months.map { it.profitCents }))
        if (d.compareRange != null) {
            add(ChartSeries("Umsatz Vorjahr", c.muted, SeriesKind.DASHED_LINE, d.months.map { it.prevRevenueCents }))
        }
    }
    SectionCard(
        "Umsatz, Ausgaben und Gewinn je Monat",
        "Balken: Einnahmen und Ausgaben (" +
            (if (d.kpis.includesVat) "inkl. USt, nach Zahlung" else "netto") +
            "). Grüne Linie: was übrig bleibt. Fahren Sie mit der Maus über einen Monat.",
        insights = d.insights["revenue"],
    ) {
        CartesianChart(categories = d.months.map { it.label }, series = series, hoveredIndex = hover)
    }
}

@Composable
private fun ProfitCard(d: AnalysisData, modifier: Modifier) {
    val c = RdTheme.colors
    var acc = 0L
    // Running sum that relies on map visiting months in order, e.g. profits 100, -40, 60 become
    // 100, 60, 120.
    val cumulative = d.months.map { acc += it.profitCents; acc }
    var pacc = 0L
    // A month without prior-year profit yields null and leaves the sum unchanged, e.g. 50, null,
    // 30 become 50, null, 80.
    val prevCumulative = d.months.map { m -> m.prevProfitCents?.let { pacc += it; pacc } }
    val series = buildList {
        add(ChartSeries("Gewinn kumuliert", Color(0xFF14A38B), SeriesKind.AREA, cumulative))
        if (d.compareRange != null) {
            add(ChartSeries("Vorjahr kumuliert", c.muted, SeriesKind.DASHED_LINE, prevCumulative))
        }
    }
    SectionCard(
        "Gewinnentwicklung",
        "Aufaddierter Gewinn seit Beginn des Zeitraums - steigt die Linie, verdienen Sie Geld.",
        insights = d.insights["profit"],
        modifier = modifier,
    ) {
        CartesianChart(categories = d.months.map { it.label }, series = series, height = 240.dp)
    }
}

@Composable
private fun ExpenseCard(d: AnalysisData, modifier: Modifier) {
    val palette = chartPalette()
    SectionCard(
        "Wofür Sie Geld ausgeben",
        "Ausgaben nach Kategorie. Fahren Sie über die Legende, um den Anteil zu sehen.",
        insights = d.insights["expenses"],
        modifier = modifier,
    ) {
        BreakdownRow(
            segments = d.expenseCategories.mapIndexed { i, sl ->
                DonutSegment(value = sl.cents.toDouble(), color = palette[i % palette.size], label = sl.label)
            },
            centerTitle = formatEuroNoSuffix(d.kpis.expensesCents),
            centerSub = "gesamt",
            size = 210.dp,
        )
    }
}

@Composable
private fun VatCard(d: AnalysisData, modifier: Modifier) {
    val c = RdTheme.colors
    if (d.isSmallBusiness) {
        // Small businesses get only the explanatory card, without a chart.
        SectionCard(
            "Umsatzsteuer",
            "Umsatzsteuer, die Sie einnehmen, gegen Vorsteuer, die Sie zahlen.",
            insights = d.insights["vat"],
            modifier = modifier,
        )
        // Returning here skips the chart, so small businesses never read vatMonths.
        return
    }
    val series = listOf(
        ChartSeries("Umsatzsteuer", c.accent, SeriesKind.BAR, d.vatMonths.map { it.outputCents }),
        ChartSeries("Vorsteuer", c.expensePink, SeriesKind.BAR, d.vatMonths.map { it.inputCents }),
        ChartSeries("Zahllast", c.ink, SeriesKind.LINE, d.vatMonths.map { it.balanceCents }),
    )
    SectionCard(
        "Umsatzsteuer je Monat",
        "Umsatzsteuer (eingenommen) minus Vorsteuer (gezahlt) = Zahllast ans Finanzamt; unter null = Erstattung.",
        insights = d.insights["vat"],
        modifier = modifier,
    ) {
        // Labels come from d.months, so each vatMonths value is drawn under the month label at the
        // same index.
        CartesianChart(categories = d.months.map { it.label }, series = series)
    }
}
