package de.jalletix.app.screens.banking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.model.bank.CsvDialect
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

// Draws the CSV dialect controls: the dialect fields, the header checkbox and the header row picker.
// Declared elsewhere in this file:
// private fun encodingField(dialect: CsvDialect, viewModel: BankImportWizardViewModel)
// private fun delimiterField(dialect: CsvDialect, viewModel: BankImportWizardViewModel)
// private fun dateFormatField(dialect: CsvDialect, viewModel: BankImportWizardViewModel)
// private fun decimalField(dialect: CsvDialect, viewModel: BankImportWizardViewModel)
// private fun rowNumberLabel(it: Int): String

@Composable
private fun DialectControls(
    dialect: CsvDialect,
    rowCount: Int,
    viewModel: BankImportWizardViewModel,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        LabeledField("Zeichenkodierung", Modifier.weight(1f)) { encodingField(dialect, viewModel) }
        LabeledField("Trennzeichen", Modifier.weight(1f)) { delimiterField(dialect, viewModel) }
        LabeledField("Datumsformat", Modifier.weight(1f)) { dateFormatField(dialect, viewModel) }
        LabeledField("Dezimaltrennzeichen", Modifier.weight(1f)) { decimalField(dialect, viewModel) }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The callback is remembered with dialect as a key so that it copies the current
            // dialect; a callback kept from an earlier dialect would overwrite newer field edits.
            RdCheckbox(
                checked = dialect.hasHeader,
                onCheckedChange = remember(viewModel, dialect) {
                    { hasHeaderChanged(viewModel, dialect, it) }
                },
                contentDescription = "Datei hat eine Kopfzeile",
            )
            BasicText("Datei hat eine Kopfzeile", style = t.body.copy(color = c.text2))
        }
        // The header row picker only exists while hasHeader is set, matching headerRow being null
        // otherwise.
        if (dialect.hasHeader) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText("Kopfzeile", style = t.body.copy(color = c.muted))
                // Picker offers row indices 0 up to the last row, capped at 9, and keeps at least
                // [0] when rowCount is 0. For example, rowCount 4 gives 0..3 and rowCount 30 gives
                // 0..9.
                RdDropdown(
                    selected = dialect.headerRow,
                    options = (0..minOf(9, (rowCount - 1).coerceAtLeast(0))).toList(),
                    onSelect = remember(viewModel, dialect) {
                        { row: Int? -> headerRowChanged(viewModel, dialect, row) }
                    },
                    label = remember { { row: Int -> rowNumberLabel(row) } },
                    modifier = Modifier.width(72.dp),
                )
            }
        }
        BasicText("Zeilen: $rowCount", style = t.small.copy(color = c.muted))
    }
}

private fun hasHeaderChanged(
    viewModel: BankImportWizardViewModel,
    dialect: CsvDialect,
    hasHeader: Boolean,
) {
    // Enabling the header always starts at row 0, and disabling clears headerRow to null so no
    // stale row index outlives the checkbox.
    viewModel.updateDialect(dialect.copy(hasHeader = hasHeader, headerRow = if (hasHeader) 0 else null))
}

/**
 * Passes the selection through unchanged, null included.
 */
private fun headerRowChanged(viewModel: BankImportWizardViewModel, dialect: CsvDialect, headerRow: Int?) {
    viewModel.updateDialect(dialect.copy(headerRow = headerRow))
}
