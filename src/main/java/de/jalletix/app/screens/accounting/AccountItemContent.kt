package de.jalletix.app.screens.accounting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.jalletix.domain.accounting.AccountBalanceRow

/**
 * Zeileninhalt der Kontenliste: zeigt ein Konto samt Auswahlzustand.
 */
internal class AccountItemContent(
    private val items: List<AccountBalanceRow>,
    private val state: AccountsUiState,
    private val viewModel: AccountsViewModel,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Items and state are fixed at construction, so a changed list or state needs a new
        // instance, and the index must be valid for items.
        val row = items[index]
        // Compares account ids rather than row objects, so a rebuilt row for the same account
        // stays selected.
        val isSelected = state.selectedAccountId == row.account.id

        // Stabile Callback-Identität pro Zeile, solange ViewModel und Zeile gleich bleiben.
        val onSelect: () -> Unit = remember(viewModel, row) { SelectAccountAction(viewModel, row) }

        AccountListRow(
            row,
            isSelected,
            onSelect,
        )
    }
}
