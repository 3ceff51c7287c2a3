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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTypography

// Address card: street on its own line, then postal code, city and country in one row.
@Composable
private fun ColumnScope.cardAddressSection(
    typography: RdTypography,
    colors: de.jalletix.ui.theme.RdColors,
    viewModel: SupplierEditorViewModel,
    state: State<SupplierEditorUiState>,
) {
    BasicText(ContactsStrings.cardAddress, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(12.dp))
    LabeledField(ContactsStrings.fieldStreet, Modifier.fillMaxWidth()) { streetField(viewModel, state) }
    Spacer(Modifier.height(10.dp))
    // Fields line up at their tops, so the three labels stay level even when the fields differ in
    // height.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        LabeledField(ContactsStrings.fieldPostalCode, Modifier.width(120.dp)) {
            postalCodeField(viewModel, state)
        }
        // The city takes whatever width is left after the fixed 120dp postal code, the 100dp
        // country and two 12dp gaps. In a 400dp row it gets 156dp.
        LabeledField(ContactsStrings.fieldCity, Modifier.weight(1f)) { cityField(viewModel, state) }
        LabeledField(ContactsStrings.fieldCountry, Modifier.width(100.dp)) {
            countryCodeField(viewModel, state)
        }
    }
}

@Composable
private fun cityField(
    viewModel: SupplierEditorViewModel,
    state: State<SupplierEditorUiState>,
) {
    val v = supplierEditorState(state)
    // The lambda is remembered per viewModel, so each recomposition hands RdTextField the same
    // callback instance. It is rebuilt only when the view model changes.
    val onChange = remember(viewModel) { { it: String -> cityChanged(viewModel, it) } }
    RdTextField(value = v.city, onValueChange = onChange)
}

private fun countryCodeChanged(viewModel: SupplierEditorViewModel, it: String) {
    viewModel.setCountryCode(it)
}

@Composable
private fun countryCodeField(
    viewModel: SupplierEditorViewModel,
    state: State<SupplierEditorUiState>,
) {
    val v = supplierEditorState(state)
    // This uses the same stable callback as the city field. Each edit is passed to setCountryCode
    // as typed.
    val onChange = remember(viewModel) { { it: String -> countryCodeChanged(viewModel, it) } }
    RdTextField(value = v.countryCode, onValueChange = onChange)
}

private fun emailChanged(viewModel: SupplierEditorViewModel, it: String) {
    viewModel.setEmail(it)
}

@Composable
private fun emailField(
    viewModel: SupplierEditorViewModel,
    state: State<SupplierEditorUiState>,
) {
    val v = supplierEditorState(state)
    val onChange = remember(viewModel) { { it: String -> emailChanged(viewModel, it) } }
    RdTextField(value = v.email, onValueChange = onChange)
}

private fun phoneChanged(viewModel: SupplierEditorViewModel, it: String) {
    viewModel.setPhone(it)
}
