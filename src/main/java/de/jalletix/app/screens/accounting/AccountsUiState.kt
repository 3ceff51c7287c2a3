/*
 * Holds the accounts screen state; the filtered list, selected account and ledger paging flag are
 * derived from it on each read.
 */
package de.jalletix.app.screens.accounting

import de.jalletix.domain.accounting.AccountBalanceRow
import de.jalletix.domain.accounting.LedgerRow

data class AccountsUiState(
    val loading: Boolean = true,
    val search: String = "",
    val accounts: List<AccountBalanceRow> = emptyList(),
    val selectedAccountId: String? = null,
    val ledgerRows: List<LedgerRow> = emptyList(),
    val ledgerOffset: Long = 0,
    val ledgerTotalCount: Long = 0,
    val labelDraft: String = "",
    val createModalOpen: Boolean = false,
    val createForm: CreateAccountFormState = CreateAccountFormState(),
    val toast: String? = null,
) {
    /**
     * A blank search shows every account unfiltered.
     */
    val visibleAccounts: List<AccountBalanceRow>
        get() = if (search.isBlank()) accounts
        else accounts.filter {
            // Case-insensitive substring match on number or display name.
            it.account.number.contains(search, ignoreCase = true) ||
                it.displayName.contains(search, ignoreCase = true)
        }

    /**
     * Null if no id is selected or it is missing from accounts.
     */
    val selectedAccount: AccountBalanceRow?
        get() = accounts.firstOrNull { it.account.id == selectedAccountId }

    /**
     * Example: 50 rows loaded of 120 total gives true.
     */
    val ledgerHasMore: Boolean
        get() = ledgerRows.size < ledgerTotalCount
}
