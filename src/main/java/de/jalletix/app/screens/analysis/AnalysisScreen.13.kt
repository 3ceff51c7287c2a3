package de.jalletix.app.screens.analysis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.domain.reporting.AnalysisData
import de.jalletix.domain.reporting.QuoteStats
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

@Composable
private fun ColumnScope.SuppliersCardContent(d: AnalysisData, colors: RdColors) {
    if (d.topSuppliers.isEmpty()) Empty("Keine Lieferantenrechnungen im Zeitraum.") else {
        // Bar length and the money label both come from cents. A count of zero drops the receipt
        // note entirely, and exactly one uses the singular "Beleg".
        HorizontalBars(
            d.topSuppliers.map { HBar(it.label, it.cents, ReportFormat.money(it.cents), colors.expensePink, it.count.takeIf { c -> c > 0 }?.let { c -> if (c == 1) "1 Beleg" else "$c Belege" }) },
        )
    }
}

@Composable
private fun ColumnScope.QuotesCardContent(q: QuoteStats, colors: RdColors) {
    // With no quotes the card body stays empty. Unlike the supplier card, no placeholder text is
    // shown.
    if (q.total > 0) {
        val slices = listOf(
            Slice("Angenommen", q.accepted, Color(0xFF14A38B)),
            Slice("Offen", q.open, colors.accent),
            Slice("Abgelehnt", q.rejected, colors.toneRedFg),
            Slice("Abgelaufen", q.expired, Color(0xFF9AA0A6)),
        )
        // The slice values here are quote counts, so each label prints the raw number rather than
        // a money amount.
        SegmentBar(slices) { "${it.cents}" }
    }
}

@Composable
private fun ColumnScope.GlossaryCardContent(terms: List<Pair<String, String>>, t: RdTypography, colors: RdColors) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        terms.forEach { (term, explanation) ->
            Column {
                BasicText(term, style = t.small.copy(color = colors.ink, fontWeight = FontWeight.SemiBold))
                BasicText(explanation, style = t.small.copy(color = colors.text2))
            }
        }
    }
}
