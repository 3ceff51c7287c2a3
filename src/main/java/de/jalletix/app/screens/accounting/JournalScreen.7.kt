package de.jalletix.app.screens.accounting

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import de.jalletix.data.Customer
import de.jalletix.data.Supplier
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdMoneyField

// Filter panel controls of the accounting journal screen: its dropdown and amount fields
// and the callbacks that update the journal filter.

@Composable
private fun CustomerFilterDropdown(state: JournalUiState, viewModel: JournalViewModel) {
    // The leading null entry means any partner, and picking it clears partnerId. If partnerId
    // matches no customer, selected is null and the any label shows.
    RdDropdown(
        selected = state.customers.find { it.id == state.filter.partnerId },
        items = listOf<Customer?>(null) + state.customers,
        onSelected = remember(viewModel) {
            { c -> viewModel.updateFilter { it.copy(partnerId = c?.id) } }
        },
        itemLabel = remember { { c -> c?.let { customerDisplayName(it) } ?: accountingStrings.filterPartnerAny } },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun SupplierFilterDropdown(state: JournalUiState, viewModel: JournalViewModel) {
    // Shares filter.partnerId with the customer dropdown, so a pick in either replaces the other's
    // choice.
    RdDropdown(
        selected = state.suppliers.find { it.id == state.filter.partnerId },
        items = listOf<Supplier?>(null) + state.suppliers,
        onSelected = remember(viewModel) {
            { s -> viewModel.updateFilter { it.copy(partnerId = s?.id) } }
        },
        itemLabel = remember { { s -> s?.name ?: accountingStrings.filterPartnerAny } },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun AmountMinFilterField(state: JournalUiState, viewModel: JournalViewModel) {
    // remember(viewModel) keeps one callback across recompositions until the view model changes.
    RdMoneyField(
        value = state.filter.amountMin,
        onValueChange = remember(viewModel) {
            { v -> viewModel.updateFilter { it.copy(amountMin = v) } }
        },
    )
}

@Composable
private fun AmountMaxFilterField(state: JournalUiState, viewModel: JournalViewModel) {
    RdMoneyField(
        value = state.filter.amountMax,
        onValueChange = remember(viewModel) {
            { v -> viewModel.updateFilter { it.copy(amountMax = v) } }
        },
    )
}

@Composable
private fun StatusFilterDropdown(state: JournalUiState, viewModel: JournalViewModel) {
    // These status strings must match the cases in itemLabel. Any other value, including null,
    // gets the all-statuses label.
    RdDropdown(
        selected = state.filter.status,
        items = listOf(null, "DRAFT", "FINAL", "REVERSED"),
        onSelected = remember(viewModel) { { v -> viewModel.updateFilter { it.copy(status = v) } } },
        itemLabel = remember { { s -> when (s) { "DRAFT" -> accountingStrings.statusDraft; "FINAL" -> accountingStrings.statusFinal; "REVERSED" -> accountingStrings.statusReversed; else -> accountingStrings.filterStatusAll } } },
        modifier = Modifier.fillMaxWidth(),
    )
}

private fun updateIncludeReversed(viewModel: JournalViewModel, v: Boolean) {
    viewModel.updateFilter { it.copy(includeReversed = v) }
}
