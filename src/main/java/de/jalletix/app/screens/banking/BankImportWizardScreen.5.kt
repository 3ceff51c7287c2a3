package de.jalletix.app.screens.banking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.core.format.GermanFormat
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

/**
 * Known delimiters get a German label. Any other character is shown as itself.
 */
internal fun delimiterLabel(c: Char): String = when (c) {
    '\t' -> "Tabulator"
    ',' -> "Komma ( , )"
    ';' -> "Semikolon ( ; )"
    '|' -> "Senkrechter Strich ( | )"
    else -> c.toString()
}

// Format-check step: shows the detected file format and bank profile, then either the
// CSV dialect controls with the first rows or a note for structured formats.
@Composable
private fun FormatStep(state: WizardUiState, viewModel: BankImportWizardViewModel) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Without a prepared file, the step renders nothing at all, not even the heading.
    val prepared = state.prepared ?: return
    StepHeading("Format prüfen")

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        LabeledField("Bankkonto") {
            bankAccountContent(state, viewModel, typography, colors)
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TonePill("Erkanntes Format: ${prepared.format.label}", TonePair(colors.toneBlueBg, colors.toneBlueFg))
            // The version pill is omitted when no version was detected.
            prepared.detected.version?.let {
                TonePill(it, TonePair(colors.toneGrayBg, colors.toneGrayFg))
            }
            state.analysis?.bankProfile?.let {
                TonePill("Erkannte Bankvorlage: $it", TonePair(colors.toneGreenBg, colors.toneGreenFg))
            }
            state.templateApplied?.let {
                TonePill("Gespeicherte Vorlage: $it", TonePair(colors.toneGreenBg, colors.toneGreenFg))
            }
        }

        val analysis = state.analysis
        val dialect = state.dialect
        // Column controls and the sample rows appear only when both analysis and dialect are set.
        // If either is null, the screen falls back to the structured-format note, even if the
        // other is present.
        if (analysis != null && dialect != null) {
            DialectControls(dialect, analysis.rows.size, viewModel)
            BasicText(
                "Erste Zeilen der Datei",
                style = typography.caption.copy(color = colors.muted, fontWeight = FontWeight.Medium),
            )
            // Only the first six rows are previewed, while DialectControls above receives the full
            // row count.
            SampleRows(analysis.rows.take(6))
        } else {
            BasicText(
                "Die Datei enthält strukturierte Umsätze. Spalten müssen nicht zugeordnet werden.",
                style = typography.body.copy(color = colors.text2),
            )
            prepared.fileIban?.let { iban ->
                BasicText(
                    "IBAN in der Datei: ${GermanFormat.iban(iban)}",
                    style = typography.small.copy(color = colors.muted),
                )
            }
        }
    }
}
