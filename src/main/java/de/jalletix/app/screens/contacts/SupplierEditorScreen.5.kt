package de.jalletix.app.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// Tax card: section title, then VAT id, tax number and payment terms side by side in one row.
@Composable
private fun ColumnScope.CardTaxSection(
    typography: RdTypography,
    colors: RdColors,
    viewModel: SupplierEditorViewModel,
    state: androidx.compose.runtime.State<SupplierEditorUiState>,
) {
    BasicText(
        ContactsStrings.cardTax,
        style = typography.sectionTitle.copy(color = colors.ink)
    )
    Spacer(Modifier.height(12.dp))
    // VAT id and tax number split the row equally after the fixed 160dp payment-terms field and
    // the two 12dp gaps: a 600dp row leaves 600 - 160 - 24 = 416dp, so 208dp each.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        LabeledField(ContactsStrings.fieldVatId, modifier = Modifier.weight(1f)) {
            vatIdField(viewModel, state)
        }
        LabeledField(ContactsStrings.fieldTaxNumber, modifier = Modifier.weight(1f)) {
            taxNumberField(viewModel, state)
        }
        LabeledField(ContactsStrings.fieldPaymentTerms, modifier = Modifier.width(160.dp)) {
            paymentTermsDaysField(viewModel, state)
        }
    }
}

// Bank detail fields, each bound to the matching view model property.
@Composable
private fun ibanField(viewModel: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
    val v = uiStateOf(state).iban
    // Keyed on viewModel so the same lambda instance reaches RdTextField on every recomposition; a
    // new one is built only when the view model instance changes.
    val onChange = remember(viewModel) { { s: String -> viewModel.iban = s } }
    RdTextField(value = v, onValueChange = onChange)
}

@Composable
private fun bicField(viewModel: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
    val v = uiStateOf(state).bic
    val onChange = remember(viewModel) { { s: String -> viewModel.bic = s } }
    RdTextField(value = v, onValueChange = onChange)
}

@Composable
private fun bankNameField(viewModel: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
    val v = uiStateOf(state).bankName
    val onChange = remember(viewModel) { { s: String -> viewModel.bankName = s } }
    RdTextField(value = v, onValueChange = onChange)
}

@Composable
private fun paymentTermsDaysField(
    viewModel: SupplierEditorViewModel,
    state: State<SupplierEditorUiState>,
) {
    // Bound as text, so the field shows exactly what was typed, including empty or partial input.
    val v = uiStateOf(state).paymentTermsDaysText
    val onChange = remember(viewModel) {
        { s: String -> viewModel.paymentTermsDaysText = s }
    }
    RdTextField(value = v, onValueChange = onChange)
}
