package de.jalletix.app.screens.banking

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jalletix.app.screens.documents.pickFile
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

// File selection step of the import wizard: the drop area, the file picker button and the
// summary of the chosen file with its detected format.
@Composable
private fun FileStep(state: WizardUiState, viewModel: BankImportWizardViewModel) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    StepHeading("Datei w\u00e4hlen", "CSV, CAMT.052/053 (XML) oder MT940")

    // Drop area, highlighted while a file is dragged over it
    val shape = RoundedCornerShape(12.dp)
    // Drives background, border colour and border width (2 dp instead of 1 dp) together.
    val hover = state.dropHover
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 200.dp)
            .background(if (hover) colors.accentTint else colors.subtle, shape)
            .border(
                BorderStroke(if (hover) 2.dp else 1.dp, if (hover) colors.accent else colors.borderControl),
                shape
            )
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon("upload_file", size = 34.dp, color = colors.muted)
        BasicText(
            "Kontoauszug hierher ziehen",
            style = typography.cardTitle.copy(color = colors.ink)
        )
        BasicText(
            "CSV, CAMT.052/053 (XML) oder MT940",
            style = typography.small.copy(color = colors.muted)
        )
        SecondaryButton(
            "Datei ausw\u00e4hlen",
            remember(viewModel) {
                {
                    // A null result from the picker leaves the state as it is; only a returned
                    // file reaches loadFile. The extensions cover the CSV, XML and MT940 formats
                    // named in the heading.
                    pickFile("Kontoauszug w\u00e4hlen", listOf("csv", "xml", "sta", "mt940", "txt"))
                        ?.let { viewModel.loadFile(it) }
                }
            }
        )
    }

    // Summary of the loaded file
    val prepared = state.prepared
    // The summary appears only after a file has been prepared.
    if (prepared != null) {
        Row(
            modifier = Modifier
                .padding(top = 14.dp)
                .fillMaxWidth()
                .background(colors.surface, RoundedCornerShape(10.dp))
                .border(BorderStroke(1.dp, colors.borderCard), RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon("check_circle", size = 20.dp, color = colors.okIcon)
            // weight(1f) gives the name column only the width the pill leaves, so a long file name
            // is cut off instead of pushing the pill out of the row.
            Column(modifier = Modifier.weight(1f)) {
                BasicText(
                    "Ausgew\u00e4hlte Datei",
                    style = typography.caption.copy(color = colors.muted)
                )
                // fileName can be null even when a prepared file exists; an empty line is shown
                // then.
                BasicText(
                    state.fileName ?: "",
                    style = typography.body.copy(color = colors.ink, fontWeight = FontWeight.Medium),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            TonePill(
                "Erkanntes Format: ${prepared.format.label}",
                TonePair(colors.toneBlueBg, colors.toneBlueFg)
            )
        }
    }
}
