package de.jalletix.app.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

/** Card with the supplier's default booking account and default VAT rate. */
@Composable
private fun ColumnScope.defaultsCardContent(
    typography: RdTypography,
    colors: RdColors,
    viewModel: SupplierEditorViewModel,
    state: State<SupplierEditorUiState>,
) {
    BasicText(ContactsStrings.cardDefaults, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(12.dp))
    // The row needs 452dp (240 + 12 + 200), since the fixed widths don't shrink. Top alignment
    // keeps both fields level when their heights differ.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        LabeledField(ContactsStrings.fieldDefaultAccount, modifier = Modifier.width(240.dp)) {
            defaultAccountField(viewModel, state)
        }
        LabeledField(ContactsStrings.fieldVatDefault, modifier = Modifier.width(200.dp)) {
            vatDefaultField(viewModel, state)
        }
    }
}

/** Card with the free-text notes field. */
@Composable
private fun ColumnScope.notesCardContent(
    typography: RdTypography,
    colors: RdColors,
    viewModel: SupplierEditorViewModel,
    state: State<SupplierEditorUiState>,
) {
    BasicText(ContactsStrings.cardNotes, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(12.dp))
    // The notes come from state and every edit goes straight to the view model, so what is shown
    // always tracks the view model's notes.
    RdTextField(state.value.notes, onValueChange = viewModel::setNotes, modifier = Modifier.fillMaxWidth())
}

/** Overview card showing the supplier number. */
@Composable
private fun ColumnScope.overviewCardContent(
    typography: RdTypography,
    colors: RdColors,
    state: State<SupplierEditorUiState>,
) {
    BasicText(ContactsStrings.overviewTitle, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(10.dp))
    // The number is read from state.value, so this text recomposes once the saved supplier gets
    // one, and until then the same muted style shows the fallback.
    val number = state.value.supplierNumber?.let { ContactsStrings.overviewNumber(it) }
        // A new supplier gets its number when it is saved.
        ?: "wird bei Speichern vergeben"
    BasicText(number, style = typography.small.copy(color = colors.muted))
}
