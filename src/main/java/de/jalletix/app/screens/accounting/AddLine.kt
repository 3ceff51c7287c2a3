/*
 * Wraps the view model as a no-argument callable that forwards each call to addLine.
 */
package de.jalletix.app.screens.accounting

private class AddLine(private val viewModel: BookingEditorViewModel) : () -> Unit {
    override fun invoke() = viewModel.addLine()
}
