/*
 * Renders the lazy list row at a given index as a transaction table row. Tapping the row focuses
 * that transaction's id in the view model and then replaces the current route with the banking
 * reconciliation tab.
 */
package de.jalletix.app.screens.banking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.jalletix.app.navigation.BankingTab
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.data.Bank_transaction

/**
 * Eine Tabellenzeile in der Buchungsliste. Ein Tipp fokussiert die Buchung
 * und wechselt zum Abgleich.
 */
internal class TransactionTableItem(
    private val items: List<Any?>,
    private val state: TransactionsUiState,
    private val viewModel: TransactionsViewModel,
    private val navigator: Navigator,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast is unchecked, so every item at this index must be a Bank_transaction or a
        // ClassCastException is thrown.
        val tx = items[index] as Bank_transaction
        TxTableRow(tx, state) {
            viewModel.focus(tx.id)
            navigator.replace(Route.Banking(BankingTab.Reconciliation))
        }
    }
}
