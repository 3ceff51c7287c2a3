/*
 * Renders the wizard step where the user maps the columns of an analysed import file to booking
 * fields. MappingStep reads the analysis and current mapping from WizardUiState and draws a
 * three-column table with one row per entry of MappingFields. Each row shows a dropdown of file
 * columns and a sample value from the first data row. Every change goes back through the view
 * model, as a new mapping, a template toggle or a template name, so the screen keeps no state of
 * its own.
 */
package de.jalletix.app.screens.banking

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

/**
 * Row order of the mapping table; each entry gives the label, whether it gets the "Pflicht" pill,
 * and a getter that reads the field's assigned column index from the mapping, where null means
 * unassigned.
 */
private val MappingFields = listOf(
    MappingField("Buchungsdatum", true) { it.bookingDate },
    MappingField("Wertstellung", false) { it.valueDate },
    MappingField("Betrag", true) { it.amount },
    MappingField("Gegenkonto", false) { it.counterparty },
    MappingField("Verwendungszweck", false) { it.purpose },
    MappingField("IBAN", false) { it.iban },
    MappingField("BIC", false) { it.bic },
)

// === Spalten zuordnen ===

@Composable
private fun MappingStep(state: WizardUiState, viewModel: BankImportWizardViewModel) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // If either the analysis or the mapping is still null, the step renders nothing, not even its
    // heading.
    val analysis = state.analysis ?: return
    val mapping = state.mapping ?: return

    StepHeading(
        title = "Spalten zuordnen",
        subtitle = "Ordnen Sie die Spalten der Datei den Feldern zu. Buchungsdatum und Betrag sind Pflicht.",
    )

    val headers = analysis.headers
    val example = analysis.dataRows.firstOrNull() ?: emptyList()
    // The leading null offers "no assignment"; for headers ["Datum", "Betrag"] the options are
    // [null, 0, 1].
    val options: List<Int?> = listOf(null) + headers.indices.toList()
    val headerStyle = typography.tableHeader.copy(color = colors.muted)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(BorderStroke(1.dp, colors.borderCard), RoundedCornerShape(10.dp)),
    ) {
        // Kopf — Feld | Spalte der Datei | Beispiel
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.subtle)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The weights 1 : 1.2 : 1 match those of the field cell, dropdown and sample cell in
            // each row below, so the header lines up with the columns.
            BasicText(text = "Feld", style = headerStyle, modifier = Modifier.weight(1f))
            BasicText(text = "Spalte der Datei", style = headerStyle, modifier = Modifier.weight(1.2f))
            BasicText(text = "Beispiel", style = headerStyle, modifier = Modifier.weight(1f))
        }

        // A 1 dp divider is drawn before every row, which also separates the header from the first
        // field.
        for (field in MappingFields) {
            val selected = field.get(mapping)
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.borderRow))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(
                        text = field.label,
                        style = typography.body.copy(fontWeight = FontWeight.Medium, color = colors.ink),
                    )
                    if (field.required) TonePill("Pflicht", TonePair(colors.toneAmberBg, colors.toneAmberFg))
                }
                // Selecting an option passes field.set(mapping, index) to updateMapping; the
                // dropdown shows the new choice only once the state comes back with the updated
                // mapping.
                RdDropdown(
                    selected = selected,
                    options = options,
                    onSelect = { index -> viewModel.updateMapping(field.set(mapping, index)) },
                    // Anzeigename einer Datei-Spalte im Dropdown
                    optionLabel = { index ->
                        if (index == null) "— keine Zuordnung —"
                        else "${index + 1}. ${headers.getOrElse(index) { "Spalte ${index + 1}" }}"
                    },
                    modifier = Modifier.weight(1.2f),
                )
                // With column 1 selected and a first row of ["x", "12,50"], the sample is "12,50".
                // It is empty when nothing is selected, when the file has no data rows, or when
                // that row is shorter than the index.
                val sample = selected?.let { example.getOrNull(it) }.orEmpty()
                BasicText(
                    text = sample,
                    style = typography.small.copy(color = colors.muted),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }

    // Vorlagen-Umschalter.
    Row(
        modifier = Modifier.padding(top = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checked state comes from state.saveTemplate, so toggling only takes effect through
        // setSaveTemplate.
        RdCheckbox(
            checked = state.saveTemplate,
            onCheckedChange = { checked -> viewModel.setSaveTemplate(checked) },
            label = "Zuordnung als Vorlage speichern",
        )
        BasicText(
            text = "Zuordnung als Vorlage speichern",
            style = typography.body.copy(color = colors.text2),
        )
    }
    // The name field is shown only while saving is switched on, and its text comes from
    // state.templateName.
    if (state.saveTemplate) {
        LabeledField(label = "Name der Vorlage", modifier = Modifier.padding(top = 10.dp).width(320.dp)) {
            RdTextField(value = state.templateName, onValueChange = { viewModel.setTemplateName(it) })
        }
    }
}
