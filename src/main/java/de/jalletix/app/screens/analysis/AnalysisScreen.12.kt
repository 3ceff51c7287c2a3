package de.jalletix.app.screens.analysis

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.app.screens.dashboard.dashboardStrings
import de.jalletix.domain.reporting.AnalysisData
import de.jalletix.domain.reporting.CustomerRankRow
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// ---- Kartenrümpfe -----------------------------------------------------------

@Composable
private fun ColumnScope.cashCardContent(d: AnalysisData, series: List<ChartSeries>) {
    // all() is true on an empty list too, so no periods and all-zero periods both show the empty
    // state.
    if (d.cash.all { it.inflowCents == 0L && it.outflowCents == 0L && it.balanceCents == 0L }) {
        Empty()
    } else {
        SeriesLegend(series)
        ComboChart(
            labels = d.cash.map { it.label },
            barGroups = d.cash.map { it.label },
            barSeries = series,
            height = 210.dp,
        )
    }
}

@Composable
private fun ColumnScope.customersCardContent(d: AnalysisData, colors: RdColors) {
    if (d.topCustomers.isEmpty()) {
        Empty("Noch keine Kundenumsätze im Zeitraum.")
    } else {
        // Shares are in tenths of a percent, so 300 means 30.0 %; customers at or above it get the
        // warning colour.
        val bars = d.topCustomers.map { c ->
            HBar(
                label = c.name,
                value = c.netCents,
                valueLabel = ReportFormat.money(c.netCents),
                barColor = if (c.shareTenthsPercent >= 300)
                    colors.warnIcon else colors.accent,
                sub =
                "${ReportFormat.tenthsPercent(c.shareTenthsPercent)} · ${
                    if (c.invoiceCount == 1) "1 Rechnung" else "${c.invoiceCount} Rechnungen"
                }",
            )
        }
        HorizontalBars(bars)
    }
}

@Composable
private fun ColumnScope.paymentCardContent(
    typography: RdTypography,
    colors: RdColors,
    d: AnalysisData,
    payers: List<CustomerRankRow>,
    agingColors: Map<String, Color>,
) {
    BasicText(
        "Offene Forderungen nach Fälligkeit",
        style = typography.small.copy(color = colors.text2, fontWeight = FontWeight.Medium),
    )
    if (d.aging.all { it.cents == 0L }) {
        Empty("Keine offenen Forderungen.")
    } else {
        SegmentBar(d.aging.map {
            Slice(
                dashboardStrings.agingBucket(it.bucket),
                it.cents,
                agingColors.getValue(it.bucket)
            )
        })
    }
    // The aging part above is always shown; this part only appears when some customer has a
    // payment duration.
    if (payers.isNotEmpty()) {
        BasicText(
            "Durchschnittliche Zahlungsdauer je Kunde",
            style = typography.small.copy(color = colors.text2, fontWeight = FontWeight.Medium),
        )
        HorizontalBars(
            bars = payers.map { c ->
                HBar(
                    label = c.name,
                    value = c.avgPaymentDays!!.toLong(),
                    valueLabel = if (c.avgPaymentDays == 1) "1 Tag" else "${c.avgPaymentDays} Tage",
                    barColor = if (c.avgPaymentDays!! > 45)
                        colors.warnIcon else Color(0xFF14A38B),
                )
            },
            reference = 45L to "Richtwert 45 Tage",
            labelWidth = 130.dp,
        )
    }
}

@Composable
private fun ColumnScope.taxTypeCardContent(d: AnalysisData, palette: List<Color>) {
    // The palette must not be empty, since the index modulo its size would divide by zero.
    if (d.revenueByTax.all { it.cents <= 0L }) {
        Empty()
    } else {
        // Farben wiederholen sich, wenn es mehr Steuerarten als Palettenfarben gibt
        val slices = d.revenueByTax.mapIndexed { i, r ->
            Slice(r.label, r.cents, palette[i % palette.size])
        }
        DonutChart(slices, centerLabel = "Umsatz", height = 130.dp)
    }
}
