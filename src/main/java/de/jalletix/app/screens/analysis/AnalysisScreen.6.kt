/*
 * Renders three analysis cards from one AnalysisData value: the small-business turnover limits,
 * monthly cash flow, and top customers. Each card is wrapped in SectionCard with a title, a
 * description and an insight looked up in d.insights by a fixed key. Amounts stay in cents
 * throughout and are only formatted as euros in displayed text.
 */
package de.jalletix.app.screens.analysis

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.domain.reporting.AnalysisData
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

@Composable
private fun SmallBusinessCard(d: AnalysisData, modifier: Modifier) {
    // When smallBusiness is null, the function returns before SectionCard is called, so no card
    // appears at all.
    val sb = d.smallBusiness ?: return
    val c = RdTheme.colors
    val t = RdTheme.typography
    SectionCard(
        "Kleinunternehmergrenze ${sb.year}",
        "§ 19 UStG: Vorjahresumsatz höchstens 25.000 €, laufendes Jahr höchstens 100.000 € (netto).",
        d.insights["smallBusiness"], modifier
    ) {
        BarRow(
            "Vorjahresumsatz ${sb.year - 1}",
            sb.previousYearCents, 25_000_00, c.subtle,
            warn = sb.previousYearCents <= 25_000_00 && sb.previousYearCents > 25_000_00 * 9 / 10
        )
        Spacer(Modifier.height(10.dp))
        BarRow(
            "Laufendes Jahr ${sb.year}",
            sb.currentYearCents, 100_000_00, c.accent,
            warn = sb.currentYearCents > 100_000_00 * 9 / 10
        )
        Spacer(Modifier.height(14.dp))
        BasicText(
            text = when {
                sb.previousYearCents > 25_000_00 ->
                    "Der Vorjahresumsatz lag über 25.000 €. Sie haben für das laufende Jahr keinen Anspruch mehr."
                sb.currentYearCents > 100_000_00 ->
                    "Im laufenden Jahr sind Sie von der Grenze bereits überschritten. Ab Überschreiten des Endbetrags verlieren Sie den Anspruch für das folgende Jahr."
                sb.exceedIncluding > 0 ->
                    "Schon mit dieser Rechnung würden Sie dieses Jahr mit ${sb.exceedIncluding.formatAsEuro()} über der Grenze liegen. Im Folgejahr entfiele die Kleinunternehmerregelung."
                else -> "Sie bleiben nach jetzigem Stand innerhalb der Grenzen."
            },
            style = t.caption.copy(color = c.muted)
        )
    }
}

@Composable
private fun CashCard(d: AnalysisData) {
    val c = RdTheme.colors
    // All three series map over d.cash, so each has exactly one value per d.cash entry, in the
    // same order.
    val series = listOf(
        ChartSeries("Geldeingang", Color(0xFF14A38B), SeriesKind.BAR, d.cash.map { it.inflowCents }),
        ChartSeries("Geldausgang", c.expensePink, SeriesKind.BAR, d.cash.map { it.outflowCents }),
        ChartSeries("Bank- und Kassenstand", c.accent, SeriesKind.LINE, d.cash.map { it.balanceCents })
    )
    SectionCard(
        "Liquidität: Bank und Kasse",
        "Was tatsächlich auf Konto und Kasse ein- und ausging, und der Stand am Monatsende. Gewinn ist nicht gleich Geld auf dem Konto.",
        d.insights["cash"]
    ) {
        LineChart(series, d.months)
    }
}

@Composable
private fun CustomersCard(d: AnalysisData, modifier: Modifier) {
    val c = RdTheme.colors
    SectionCard(
        "Ihre wichtigsten Kunden",
        "Umsatz je Kunde und Anteil am Gesamtumsatz."
        , d.insights["customers"], modifier = modifier
    ) {
        // Variant "monthline": ordered by the last month's revenue, customers without
        // revenue in that month are left out. Otherwise the first three are shown.
        // d.topCustomers itself stays unchanged.
        val shown = when (d.customersVariant) {
            "monthline" -> {
                // This is null when d.months is empty; with 12 months it is 11. getOrElse treats a
                // customer with fewer monthCents entries as having 0 in that month.
                val last = d.months.indices.lastOrNull()
                if (last == null) d.topCustomers.take(3)
                else d.topCustomers.sortedByDescending { it.monthCents.getOrElse(last) { 0L } }
                    .filter { (it.monthCents.getOrElse(last) { 0L }) > 0 }
                    .ifEmpty { d.topCustomers.take(3) }
            }
            else -> d.topCustomers.take(3)
        }
        // Bars are scaled against the first entry of d.topCustomers, not the first shown entry.
        // After the monthline reordering, a shown bar can therefore be measured against a customer
        // listed elsewhere.
        shown.forEach { bar ->
            BarRow(bar.name, bar.revenueCents, d.topCustomers.firstOrNull()?.revenueCents ?: bar.revenueCents, sharePercent = bar.shareOfRevenuePercent)
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).clip(RoundedCornerShape(2.dp)).background(c.accent))
            Spacer(Modifier.width(6.dp))
            BasicText(
                text = "In den angezeigten Kunden wurden ${shown.sumOf { it.revenueCents }.formatAsEuro()} umgesetzt.",
                style = RdTheme.typography.caption.copy(color = c.muted)
            )
        }
    }
}
