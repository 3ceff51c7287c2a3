/*
 * Wraps the view model as a no-argument callable that forwards each call to dismissStornoConfirm.
 */
package de.jalletix.app.screens.accounting

private class DismissStornoConfirm(private val viewModel: BookingEditorViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissStornoConfirm()
}
