package de.jalletix.app.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// Contact card of the supplier editor: its heading and the email, phone and
// website fields, plus the VAT ID and tax number fields.

@Composable
private fun ColumnScope.cardContent(
    typography: RdTypography,
    colors: RdColors,
    vm: SupplierEditorViewModel,
    state: State<SupplierEditorUiState>,
) {
    BasicText(
        ContactsStrings.cardContact,
        style = typography.sectionTitle.copy(color = colors.ink),
    )
    Spacer(Modifier.height(12.dp))
    // Both fields take weight 1f, so email and phone split the row's width equally, with 12dp
    // between.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        LabeledField(ContactsStrings.fieldEmail, Modifier.weight(1f)) { emailField(vm, state) }
        LabeledField(ContactsStrings.fieldPhone, Modifier.weight(1f)) { phoneField(vm, state) }
    }
    Spacer(Modifier.height(10.dp))
    // Fills the full width, spanning both columns above.
    LabeledField(ContactsStrings.fieldWebsite, Modifier.fillMaxWidth()) { websiteField(vm, state) }
}

@Composable
private fun phoneField(vm: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
    // Reading state.value here rather than in cardContent means a state change restarts this
    // field's composable, not the whole card.
    val st = state.value
    // The field shows only what the state holds, so typed text appears once setPhone has stored it
    // in the state.
    RdTextField(value = st.phone, onValueChange = { vm.setPhone(it) })
}

@Composable
private fun websiteField(vm: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
    val st = state.value
    RdTextField(value = st.website, onValueChange = { vm.setWebsite(it) })
}

@Composable
private fun vatIdField(vm: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
    val st = state.value
    RdTextField(value = st.vatId, onValueChange = { vm.setVatId(it) })
}

@Composable
private fun taxNumberField(vm: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
    val st = state.value
    RdTextField(value = st.taxNumber, onValueChange = { vm.setTaxNumber(it) })
}
