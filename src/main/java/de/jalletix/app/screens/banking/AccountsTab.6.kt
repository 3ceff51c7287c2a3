package de.jalletix.app.screens.banking

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.jalletix.ui.components.RdDateField
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdMoneyField
import de.jalletix.ui.components.RdTextField

// This part of the account form holds the field composables for BIC, opening
// balance, opening date and ledger account, and the helper that labels a ledger option.

@Composable
private fun BicField(form: AccountFormState, viewModel: AccountsViewModel) {
    // Each field writes only its own property through a copy of the form, so the other entered
    // values stay as they are.
    RdTextField(
        value = form.bic,
        onValueChange = { value -> viewModel.update { it.copy(bic = value) } },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun OpeningBalanceField(form: AccountFormState, viewModel: AccountsViewModel) {
    RdMoneyField(
        value = form.openingBalance,
        onValueChange = { value -> viewModel.update { it.copy(openingBalance = value) } },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun OpeningDateField(form: AccountFormState, viewModel: AccountsViewModel) {
    RdDateField(
        value = form.openingDate,
        onValueChange = { value -> viewModel.update { it.copy(openingDate = value) } },
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Computes the label shown for a ledger account id in the dropdown.
 */
private fun ledgerLabel(state: AccountsUiState, id: String?): String {
    // With a null id, or an id that is not in ledgerOptions, no option is found and the label for
    // automatic account creation is shown instead.
    val option = state.ledgerOptions.find { it.id == id }
    return if (option != null) "${option.number} ${option.name}" else "Neues Konto automatisch anlegen"
}

@Composable
private fun LedgerAccountField(form: AccountFormState, state: AccountsUiState, viewModel: AccountsViewModel) {
    // The ledger account is optional here: the null entry stands for creating
    // a new account automatically.
    RdDropdown(
        value = form.ledgerAccountId,
        options = listOf<String?>(null) + state.ledgerOptions.map { it.id },
        onValueChange = { value -> viewModel.update { it.copy(ledgerAccountId = value) } },
        labelFor = { id -> ledgerLabel(state, id) },
        modifier = Modifier.fillMaxWidth(),
    )
}
