package de.jalletix.app.screens.banking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Money
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

@Composable
private fun PreviewStep(
    state: WizardUiState,
    viewModel: BankImportWizardViewModel,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // With no preview yet, this step renders nothing, not even the heading.
    val preview = state.preview ?: return

    StepHeading(
        text = "Vorschau",
        subtitle = "So werden die Umsätze importiert. Bereits importierte Umsätze werden übersprungen.",
    )

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BasicText(
            BankingStrings.previewCounts(
                preview.newCount,
                preview.duplicateCount,
                preview.skipped.size,
            ),
            style = typography.body.copy(color = colors.ink, fontWeight = FontWeight.Medium),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SummaryTile(
                label = "Eingänge",
                value = GermanFormat.money(Money.of(preview.totalIn)),
                valueColor = colors.toneGreenFg,
                modifier = Modifier.weight(1f),
            )
            SummaryTile(
                label = "Ausgänge",
                value = GermanFormat.money(Money.of(preview.totalOut)),
                valueColor = colors.ink,
                modifier = Modifier.weight(1f),
            )
            // A range appears only when both dates are present; if either is null, the tile shows
            // a dash.
            val period = if (preview.firstDate != null && preview.lastDate != null) {
                "${GermanFormat.date(preview.firstDate!!)} – ${GermanFormat.date(preview.lastDate!!)}"
            } else {
                "–"
            }
            // The weights 1, 1 and 1.3 give this tile 1.3/3.3 ≈ 39% of the row width after
            // spacing, and the money tiles about 30% each, so the two dates have more room.
            SummaryTile(
                label = "Zeitraum",
                value = period,
                valueColor = colors.ink,
                modifier = Modifier.weight(1.3f),
            )
        }

        // The override checkbox is offered only when the file's IBAN does not match the account.
        if (preview.ibanMismatch) {
            Banner(
                message = "Die IBAN in der Datei gehört zu einem anderen Konto. Bitte das Konto prüfen.",
                variant = RdBannerVariant.Warning,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // remember(viewModel) keeps one callback instance across recompositions, so the
                // checkbox does not get a new lambda each time; a new one is made only when the
                // view model changes.
                RdCheckbox(
                    checked = state.allowIbanMismatch,
                    onCheckedChange = remember(viewModel) {
                        { checked: Boolean -> viewModel.setAllowIbanMismatch(checked) }
                    },
                    label = "Trotzdem auf dieses Konto importieren",
                )
                BasicText(
                    text = "Trotzdem auf dieses Konto importieren",
                    style = typography.body.copy(color = colors.text2),
                )
            }
        }

        if (preview.newCount == 0) {
            Banner(
                message = "Alle Umsätze der Datei sind bereits importiert. Es wird nichts geändert.",
                variant = RdBannerVariant.Info,
            )
        }

        if (preview.warnings.isNotEmpty()) {
            // All warnings share one banner, one per line.
            Banner(
                message = preview.warnings.joinToString("\n"),
                variant = RdBannerVariant.Info,
                title = "Hinweise",
            )
        }

        PreviewTable(state)

        // The hint appears only above 12 rows; exactly 12 shows none.
        if (preview.rows.size > 12) {
            BasicText(
                text = "Es werden nur die ersten Zeilen angezeigt.",
                style = typography.caption.copy(color = colors.muted),
            )
        }
    }
}
