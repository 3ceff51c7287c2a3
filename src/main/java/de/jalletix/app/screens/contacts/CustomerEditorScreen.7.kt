package de.jalletix.app.screens.contacts

import androidx.compose.runtime.Composable
import de.jalletix.domain.contacts.TaxHandling
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdTextField

/**
 * These fields keep no local state; what is shown changes only when the view model updates the
 * state.
 */
@Composable
private fun VatIdField(state: CustomerEditorUiState, vm: CustomerEditorViewModel) {
    RdTextField(
        value = state.vatId,
        onValueChange = { vm.setVatId(it) },
    )
}

@Composable
private fun TaxNumberField(state: CustomerEditorUiState, vm: CustomerEditorViewModel) {
    RdTextField(
        value = state.taxNumber,
        onValueChange = { vm.setTaxNumber(it) },
    )
}

/**
 * The field is bound to text rather than a number, so every keystroke reaches the view model
 * unparsed.
 */
@Composable
private fun PaymentTermsField(state: CustomerEditorUiState, vm: CustomerEditorViewModel) {
    RdTextField(
        value = state.paymentTermsDaysText,
        onValueChange = { vm.setPaymentTermsDaysText(it) },
    )
}

/**
 * Every TaxHandling entry is offered, so a new enum constant appears here automatically, shown
 * through taxHandlingLabel.
 */
@Composable
private fun TaxHandlingField(state: CustomerEditorUiState, vm: CustomerEditorViewModel) {
    RdDropdown(
        value = state.taxHandling,
        options = TaxHandling.entries,
        onValueChange = { vm.setTaxHandling(it) },
        optionLabel = { it.taxHandlingLabel() },
    )
}

@Composable
private fun LeitwegIdField(state: CustomerEditorUiState, vm: CustomerEditorViewModel) {
    RdTextField(
        value = state.leitwegId,
        onValueChange = { vm.setLeitwegId(it) },
    )
}

@Composable
private fun TagsField(state: CustomerEditorUiState, vm: CustomerEditorViewModel) {
    RdTextField(
        value = state.tagsText,
        onValueChange = { vm.setTagsText(it) },
        placeholder = "Tag 1, Tag 2",
    )
}
