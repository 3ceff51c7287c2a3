/*
 * Draws the cards of the analysis screen: payment behaviour, revenue by tax type, largest
 * suppliers, quotes and a glossary of terms. Each card that reads AnalysisData passes SectionCard
 * a German title, a subtitle, the insight stored in d.insights under its own key, and the caller's
 * modifier. The data cards turn their figures into BarEntry lists for FigureBars, either directly
 * or inside ChartOrFigures. The only other state they read is the theme's colours and typography.
 */
package de.jalletix.app.screens.analysis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.domain.accounting.AgingBucket
import de.jalletix.domain.reporting.AnalysisData
import de.jalletix.ui.theme.RdTheme

@Composable
private fun PaymentCard(d: AnalysisData, modifier: Modifier) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Gives each aging bucket a fixed colour, with the oldest bucket in the theme's red. The
    // getValue call below throws for any bucket in d.aging that has no entry here, so a new
    // AgingBucket needs a colour in this map.
    val agingColors = mapOf(
        AgingBucket.NOT_DUE to Color(0xFF14A38B),
        AgingBucket.DAYS_1_30 to Color(0xFFE5C21A),
        AgingBucket.DAYS_31_60 to Color(0xFFE59A1A),
        AgingBucket.DAYS_61_90 to Color(0xFFE0612B),
        AgingBucket.DAYS_90_PLUS to colors.toneRedFg
    )
    // Customers without an average payment time are dropped, so a row never shows "null Tage".
    val payers = d.topCustomers.filter { it.avgPaymentDays != null }

    SectionCard(
        "Zahlungsmoral",
        "Wie schnell Ihre Kunden zahlen und wie alt die offenen Rechnungen sind.",
        d.insights["payment"],
        modifier,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Open amounts per age bucket, each bucket in its own colour.
            val agingEntries = d.aging.map { (bucket, cents) ->
                BarEntry(bucket.label, cents, agingColors.getValue(bucket))
            }
            FigureBars(agingEntries, ::euro)
            // One row per remaining customer, in topCustomers order, listed below the bars. The
            // weighted name takes the free width, which pushes the day count to the right edge.
            payers.forEach { row ->
                Row(verticalAlignment = Alignment.Top) {
                    Text(row.name, style = typography.bodySmall, color = colors.ink, modifier = Modifier.weight(1f))
                    Text("${row.avgPaymentDays} Tage", style = typography.bodySmall, color = colors.inkSoft)
                }
            }
        }
    }
}

@Composable
private fun TaxTypeCard(d: AnalysisData, modifier: Modifier) {
    val palette = chartPalette()
    SectionCard(
        "Umsatz nach Steuerart",
        "Welcher Teil Ihres Umsatzes mit 19 %, 7 %, steuerfrei oder ins Ausland abgerechnet wurde.",
        d.insights["taxTypes"],
        modifier,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The colour comes from the enum ordinal and wraps around the palette. For example,
            // with four colours, ordinal 5 gets palette[1]. Each bar also carries the rate's share
            // of revenue as a percent detail.
            val taxTypeEntries = d.revenueByTaxType.map { (rate, cents) ->
                BarEntry(
                    rate.displayName(),
                    cents,
                    palette[rate.ordinal % palette.size],
                    listOf("Anteil" to percent(d.taxTypeShare(rate))),
                )
            }

            // The trailing block draws the same entries as plain figure bars.
            ChartOrFigures(taxTypeEntries, "Umsatz nach Steuerart") {
                FigureBars(taxTypeEntries, ::euro)
            }
        }
    }
}

@Composable
private fun SuppliersCard(d: AnalysisData, modifier: Modifier) {
    val colors = RdTheme.colors
    SectionCard(
        "Größte Lieferanten",
        "Bei wem Sie am meisten einkaufen - hier lohnt sich Verhandeln am ehesten.",
        d.insights["suppliers"],
        modifier,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            // Each supplier becomes one copper badge that joins the name, the formatted gross
            // amount and the share of total spend.
            d.topSuppliers.forEach { s ->
                StatusBadge("${s.name} · ${euro(s.grossCents).displayed} · ${percent(s.shareOfSpend)}", colors.copper)
            }
            // This insight comes from insightFor and not from d.insights, which already feeds the
            // card header.
            InsightBox(insightFor("suppliers", null))
        }
    }
}

@Composable
private fun QuotesCard(d: AnalysisData, modifier: Modifier) {
    val colors = RdTheme.colors
    val q = d.quotes
    SectionCard(
        "Angebote",
        "Wie viele Ihrer Angebote zu Aufträgen werden.",
        d.insights["quotes"],
        modifier,
    ) {
        // The three entries are fixed as won, open and lost. Only the won entry carries the
        // conversion percentage as its share detail.
        val chartEntries = listOf(
            BarEntry("Gewonnen", q.wonValue, colors.ok, listOf("Anteil" to percent(q.quoteConversionPct))),
            BarEntry("Offen", q.openValue, colors.toneBlueFg),
            BarEntry("Verloren", q.lostValue, colors.warn),
        )
        ChartOrFigures(chartEntries, "Angebote") {
            // The share lambda reads conversionPercent from each entry for the bar label.
            FigureBars(chartEntries, ::euro, share = { it.conversionPercent })
            InsightBox(insightFor("quotes", null))
        }
    }
}

@Composable
private fun GlossaryCard(modifier: Modifier, includesVat: Boolean = false) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val terms = listOf(
        if (includesVat) {
            "Umsatz (inkl. USt)" to
                "Eingegangene Zahlungen einschließlich Umsatzsteuer, wie in der Einnahmenüberschussrechnung."
        } else {
            "Umsatz (netto)" to
                "Rechnungsbeträge ohne Umsatzsteuer - das, was Ihnen gehört."
        },
        "Gewinn" to
            "Umsatz minus Ausgaben. Davon zahlen Sie noch Einkommen- bzw. Gewerbesteuer.",
        "Umsatzrendite" to
            "Gewinn geteilt durch Umsatz: wie viel Cent von jedem Euro übrig bleiben.",
        "Zahlungsdauer" to
            "Tage zwischen Rechnung und Zahlungseingang. Unter 30 Tagen ist sehr gut.",
        "Zahllast" to
            "Umsatzsteuer minus Vorsteuer - der Betrag, den Sie ans Finanzamt überweisen.",
        "Liquidität" to
            "Geld, das wirklich auf Konto und Kasse ist. Wichtig, um Rechnungen pünktlich zu zahlen.",
    )
    SectionCard(
        "So lesen Sie die Analyse",
        "Die Begriffe kurz erklärt.",
        null,
        modifier,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            terms.forEach { (term, meaning) ->
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        term,
                        style = typography.bodySmall,
                        color = colors.ink,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.width(150.dp)
                    )
                    Text(meaning, style = typography.bodySmall, color = colors.inkSoft, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
