/*
 * Immutable screen state whose defaults describe the starting screen, still loading with no rows,
 * selection, accounts or toast.
 */
package de.jalletix.app.screens.purchases

import de.jalletix.data.Account

data class ReceiptsUiState(
    val loading: Boolean = true,
    val rows: List<ReceiptListRow> = emptyList(),
    val selected: ReceiptDetailUiState? = null,
    val expenseAccounts: List<Account> = emptyList(),
    val toast: String? = null,
    val dragHover: Boolean = false,
)
