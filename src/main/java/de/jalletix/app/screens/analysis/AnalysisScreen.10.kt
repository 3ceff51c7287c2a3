package de.jalletix.app.screens.analysis

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.jalletix.domain.reporting.AnalysisData

// Content of the profit, expense and VAT cards: each draws its chart from the
// analysis data, or an empty-state message when there is nothing to show.

// Renders the profit chart or empty state.
@Composable
private fun ColumnScope.profitCardContent(d: AnalysisData, series: List<ChartSeries>) {
    if (!d.hasData) Empty() else {
        SeriesLegend(series)
        ComboChart(d.months.map { it.label }, d.months.map { monthTitle(it.key) }, series, height = 200.dp)
    }
}

// Renders the category donut or an empty state.
@Composable
private fun ColumnScope.expenseCardContent(d: AnalysisData, palette: List<Color>) {
    // Only positive amounts count here, so categories that are all zero or negative show the empty
    // message.
    if (d.expenseCategories.none { it.cents > 0 }) {
        Empty("Keine Ausgaben im Zeitraum.")
    } else {
        // Colours repeat every palette.size categories, so the palette must not be empty. A zero
        // count gets no booking caption.
        val slices = d.expenseCategories.mapIndexed { i, row ->
            Slice(row.label, row.cents, palette[i % palette.size],
                if (row.count > 0) (if (row.count == 1) "1 Buchung" else "${row.count} Buchungen") else null)
        }
        DonutChart(slices, "Ausgaben")
    }
}

// Renders the VAT output/input bars or an empty state.
@Composable
private fun ColumnScope.vatCardContent(d: AnalysisData, series: List<ChartSeries>) {
    // Any nonzero amount, negative included, is enough to draw the bars.
    if (d.vatMonths.none { it.outputCents != 0L || it.inputCents != 0L }) {
        Empty()
    } else {
        SeriesLegend(series)
        // Titles reuse the short label here rather than monthTitle.
        ComboChart(d.vatMonths.map { it.label }, d.vatMonths.map { it.label }, series, height = 200.dp)
    }
}
