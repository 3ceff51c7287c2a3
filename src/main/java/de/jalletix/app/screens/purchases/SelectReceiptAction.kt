/*
 * Callback that, when run, selects its captured row's id in the view model.
 */
package de.jalletix.app.screens.purchases

internal class SelectReceiptAction(
    private val viewModel: ReceiptsViewModel,
    private val row: ReceiptListRow,
) : () -> Unit {
    override fun invoke() {
        viewModel.select(row.id)
    }
}
