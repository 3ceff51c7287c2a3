/*
 * Renders the transaction at a lazy-list index, shown as selected when its id matches the state's
 * and selected on tap.
 */
package de.jalletix.app.screens.banking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.jalletix.data.Bank_transaction

class TransactionItem(
    private val items: List<Bank_transaction>,
    private val viewModel: ReconciliationViewModel,
    private val state: ReconciliationUiState,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexes the list passed in, so the index must lie within it.
        val tx = items[index]
        TransactionRow(
            tx = tx,
            counterpartyName = viewModel.nameOf(tx),
            selected = tx.id == state.selectedId,
            onTap = { viewModel.select(tx.id) },
        )
    }
}
