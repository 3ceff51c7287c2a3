package de.jalletix.app.screens.accounting

import de.jalletix.domain.accounting.AccountBalanceRow

/**
 * Wählt das Konto der Zeile im ViewModel aus.
 */
internal class SelectAccountAction(
    private val viewModel: AccountsViewModel,
    private val rowItem: AccountBalanceRow,
) : () -> Unit {
    /**
     * Uses the id of the row captured at construction, not any current selection.
     */
    override fun invoke() {
        viewModel.selectAccount(rowItem.account.id)
    }
}
