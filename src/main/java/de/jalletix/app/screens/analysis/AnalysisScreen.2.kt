/*
 * Renders the analysis screen body from an AnalysisUiState and sends user input back through the
 * view model's setPeriod and setCompare, while all displayed values come only from the state
 * passed in. Until state.data is present, only the toolbar and a loading or error line appear.
 * After that it lays out a period header, KPI tiles, a monthly card and pairs of SectionCards
 * through TwoCards. Each SectionCard takes its insight list from data.insights under a fixed
 * string key.
 */
package de.jalletix.app.screens.analysis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.domain.reporting.AnalysisPeriod
import de.jalletix.ui.components.PillTab
import de.jalletix.ui.components.PillTabs
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

// Content of the analysis screen: the period tabs, the compare switch, and the cards for the loaded data.
@Composable
private fun AnalysisContent(
    state: AnalysisUiState,
    viewModel: AnalysisViewModel,
    hover: Int? = null,
) {
    // Read once here so that every card lambda below uses the same theme values.
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // ── Toolbar: period + compare ───────────────────────────────────────
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Builds one tab per AnalysisPeriod entry, in declaration order, and marks
            // state.period as selected. A tap only calls viewModel.setPeriod, so the highlight
            // moves when a new state arrives, not at the moment of the tap.
            PillTabs(AnalysisPeriod.entries.map { PillTab(it, it.label) }, state.period, viewModel::setPeriod)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The checkbox and the text next to it both change the compare flag.
                RdCheckbox(state.compare, viewModel::setCompare, label = "Mit Vorjahr vergleichen")
                // The text negates the compare value from the state it was drawn with, so a tap
                // flips whatever the user currently sees.
                BasicText(
                    "Mit Vorjahr vergleichen",
                    Modifier.rdClickable({ viewModel.setCompare(!state.compare) }),
                    typography.body.copy(color = colors.text2),
                )
            }
        }

        // Copied into a local val so that after the null check the compiler treats it as non-null
        // in the rest of the block.
        val data = state.data
        // When data is null, the error flag chooses between the failure message and the
        // in-progress message.
        if (data == null) {
            BasicText(
                if (state.error) "Die Analyse konnte nicht geladen werden." else "Analyse wird erstellt …",
                style = typography.body.copy(color = colors.muted),
            )
            // Leaves the Column early, so the toolbar stays usable while data is loading or has
            // failed to load.
            return@Column
        }

        // With a compareRange, the header ends in " · Vergleich: " plus that range. Without one,
        // the suffix is empty and only the main range is shown.
        val compareLabel = data.compareRange?.let { " · Vergleich: ${period(it)}" } ?: ""
        BasicText("Zeitraum: ${period(data.range)}$compareLabel", style = typography.small.copy(color = colors.muted))

        KpiTiles(data)

        // The "summary" lookup is passed through as it is, with no emptyList() fallback.
        SectionCard("Auf einen Blick", "Die wichtigsten Erkenntnisse aus Ihren Zahlen.", data.insights["summary"])

        // Hover is handed only to the monthly card and is null by default.
        MonthlyCard(data, hover)

        // Top customers + expense categories
        TwoCards(
            left = { modifier: Modifier ->
                SectionCard(
                    "Größte Kunden", "Umsatz im Zeitraum.", data.insights["customers"] ?: emptyList(),
                    modifier = modifier,
                    ) { BarList(data.topCustomers, valueOf = { it.value.asDouble() }, labelOf = { it.label }) }
            },
            right = { modifier: Modifier ->
                SectionCard(
                    "Größte Ausgaben nach Art", "Wofür Sie im Zeitraum am meisten ausgeben.",
                    data.insights["expenses"] ?: emptyList(),
                    modifier = modifier,
                    ) { BarList(data.topExpenses, valueOf = { it.value.asDouble() }, labelOf = { it.label }) }
            },
        )

        // VAT advances + status/dunning
        TwoCards(
            left = { modifier: Modifier ->
                SectionCard(
                    "Umsatzsteuer-Vorauszahlungen", "Ihre UStVA-Zahlfälligkeiten.", data.insights["vat"] ?: emptyList(),
                    modifier = modifier,
                    ) { VatAdvanceRows(data.vatAdvances) }
            },
            right = { modifier: Modifier ->
                SectionCard(
                    "Rechnungsstatus & Mahnungen", "Bezahlstand Ihrer Forderungen.", data.insights["status"] ?: emptyList(),
                    modifier = modifier,
                    ) {
                    // Shows a note below the shares when no invoices have been dunned yet.
                    StatusShares(data.dunningStatus)
                    if (data.dunningStatus.invoiceCount == 0) BasicText("Noch keine Mahnungen", style = typography.small.copy(color = colors.muted))
                    Spacer(Modifier.height(10.dp))
                    BasicText("Erfolgsquote", style = typography.body.copy(fontWeight = FontWeight.Medium))
                    // successRate is a percentage and is turned into a fraction, so 87.5 becomes
                    // 0.875. The value is clamped, so 120 gives 1.0 and any negative value gives
                    // 0.0.
                    ProgressBar((data.dunningStatus.successRate / 100.0).coerceIn(0.0, 1.0))
                }
            },
        )

        // Cash flow + receivables aging
        CashCard(data)
        // TwoCards passes each side its own Modifier, and every SectionCard forwards it, so
        // TwoCards controls how the two cards share the width.
        TwoCards(
            left = { modifier: Modifier ->
                SectionCard(
                    "Fälligkeiten", "Zahlungsziele Ihrer offenen und überfälligen Forderungen.",
                    data.insights["maturity"] ?: emptyList(),
                    modifier = modifier,
                    ) { MaturityRows(data.maturity) }
            },
            right = { modifier: Modifier ->
                SectionCard(
                    "Forderungen nach Alter", "Wie alt Ihre offenen Rechnungen sind.",
                    data.insights["receivables"] ?: emptyList(),
                    modifier = modifier,
                    ) {
                    // The color lambda gets a boolean per bucket: true draws the bar in the accent
                    // color, false in chartMuted.
                    BarList(data.agingBuckets, valueOf = { it.value.asDouble() }, color = { acc -> if (acc) colors.accent else colors.chartMuted })
                }
            },
        )
        // Profitability + employees
        TwoCards(
            left = { modifier: Modifier ->
                SectionCard(
                    "Ergebnis nach Kostenstelle", "Ertrag, Aufwand und Ergebnis je Abteilung/Projekt.",
                    data.insights["profitability"] ?: emptyList(),
                    modifier = modifier,
                    ) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // An empty profitability list leaves this column blank, with no
                        // placeholder text.
                        data.profitability.forEach { row ->
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                // weight(1f) lets the label take the free width and pushes the
                                // amount to the right edge.
                                BasicText(row.label, style = typography.body, modifier = Modifier.weight(1f))
                                // A result of zero or more is drawn in the accent color and a
                                // negative one in danger, so 0.0 counts as positive and -250.0 is
                                // shown in danger.
                                BasicText(eur(row.result.asDouble()), style = typography.body.copy(color = if (row.result.asDouble() >= 0.0) colors.accent else colors.danger, fontWeight = FontWeight.SemiBold))
                            }
                        }
                    }
                }
            },
            right = { modifier: Modifier ->
                SectionCard(
                    "Beschäftigte", "Entgelt, Abgaben und Kosten je Mitarbeiter im Zeitraum.",
                    data.insights["employees"] ?: emptyList(),
                    modifier = modifier,
                    ) {
                    // With no employee rows, a muted note is shown in place of an empty column.
                    if (data.employeeCosts.isEmpty()) BasicText("Keine Beschäftigten erfasst", style = typography.small.copy(color = colors.muted))
                    else Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        data.employeeCosts.forEach { row ->
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                BasicText(row.name, style = typography.body, modifier = Modifier.weight(1f))
                                // Totals use a single color regardless of sign, unlike the
                                // profitability results.
                                BasicText(eur(row.total.asDouble()), style = typography.body.copy(fontWeight = FontWeight.SemiBold))
                            }
                        }
                    }
                }
            },
        )
    }
}
