package de.jalletix.app.screens.purchases

import de.jalletix.data.Account

// UI state for the expenses screen.
data class ExpensesUiState(
    val loading: Boolean = true,
    val rows: List<ExpenseRow> = emptyList(),
    val expenseAccounts: List<Account> = emptyList(),
    val bankAccounts: List<Account> = emptyList(),
    val cashAccounts: List<Account> = emptyList(),
    val showQuickEntry: Boolean = false,
    val form: QuickExpenseFormState = QuickExpenseFormState(),
    val toast: String? = null,
    // Paging metadata: total row count and whether more rows can be loaded.
    val totalCount: Int = 0,
    val hasMore: Boolean = false,
)
