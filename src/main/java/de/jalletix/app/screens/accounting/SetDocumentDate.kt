/*
 * Wraps the view model as a one-string callable that passes its argument straight to
 * setDocumentDate.
 */
package de.jalletix.app.screens.accounting

private class SetDocumentDate(private val viewModel: BookingEditorViewModel) : (String) -> Unit {
    override fun invoke(d: String) = viewModel.setDocumentDate(d)
}
