package de.jalletix.app.screens.accounting

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.jalletix.domain.accounting.PartnerType
import de.jalletix.ui.components.RdDateField
import de.jalletix.ui.components.RdDropdown

@Composable
private fun FromDateField(state: JournalUiState, viewModel: JournalViewModel) {
    // The copy changes only fromDate, so other filter criteria are kept.
    RdDateField(
        state.filter.fromDate,
        { v -> viewModel.updateFilter { it.copy(fromDate = v) } },
    )
}

@Composable
private fun ToDateField(state: JournalUiState, viewModel: JournalViewModel) {
    RdDateField(
        state.filter.toDate,
        { v -> viewModel.updateFilter { it.copy(toDate = v) } },
    )
}

@Composable
private fun AccountDropdown(state: JournalUiState, viewModel: JournalViewModel) {
    // A null id or one matching no loaded account yields null, so the "any account" entry is shown
    // instead.
    val selected = state.accounts.firstOrNull { it.id == state.filter.accountId }
    // Labels show the account number, then custom_label, or name when custom_label is null.
    RdDropdown(
        selected = selected,
        // The leading null entry means "any account".
        options = listOf(null) + state.accounts,
        onSelected = { account -> viewModel.updateFilter { it.copy(accountId = account?.id) } },
        label = { account ->
            if (account != null) {
                "${account.number} ${account.custom_label ?: account.name}"
            } else {
                accountingStrings.filterAccountAny
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun TaxCodeDropdown(state: JournalUiState, viewModel: JournalViewModel) {
    // As with accounts, a null or unknown tax code id falls back to the "any tax code" entry.
    val selected = state.taxCodes.firstOrNull { it.id == state.filter.taxCodeId }
    RdDropdown(
        selected = selected,
        // The leading null entry means "any tax code".
        options = listOf(null) + state.taxCodes,
        onSelected = { taxCode -> viewModel.updateFilter { it.copy(taxCodeId = taxCode?.id) } },
        label = { it?.name ?: accountingStrings.filterTaxCodeAny },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun PartnerDropdown(state: JournalUiState, viewModel: JournalViewModel) {
    // The options are fixed enum values plus null, so no lookup is needed.
    val selected = state.filter.partnerType
    RdDropdown(
        selected = selected,
        options = listOf(null, PartnerType.CUSTOMER, PartnerType.SUPPLIER),
        // Changing the partner type also clears the selected partner.
        onSelected = { partner -> viewModel.updateFilter { it.copy(partnerType = partner, partnerId = null) } },
        label = { type ->
            when (type) {
                null -> accountingStrings.filterPartnerAny
                PartnerType.CUSTOMER -> accountingStrings.filterPartnerCustomer
                PartnerType.SUPPLIER -> accountingStrings.filterPartnerSupplier
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
}
