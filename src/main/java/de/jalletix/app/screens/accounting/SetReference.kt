/*
 * Wraps the view model as a one-string callable that passes its argument straight to setReference.
 */
package de.jalletix.app.screens.accounting

private class SetReference(private val viewModel: BookingEditorViewModel) : (String) -> Unit {
    override fun invoke(r: String) = viewModel.setReference(r)
}
