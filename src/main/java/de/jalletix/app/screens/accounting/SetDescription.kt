/*
 * Wraps the view model as a one-string callable that passes its argument straight to
 * setDescription.
 */
package de.jalletix.app.screens.accounting

private class SetDescription(private val viewModel: BookingEditorViewModel) : (String) -> Unit {
    override fun invoke(d: String) = viewModel.setDescription(d)
}
