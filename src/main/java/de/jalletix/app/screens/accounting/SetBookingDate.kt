/*
 * Wraps the view model as a one-string callable that passes its argument straight to
 * setBookingDate.
 */
package de.jalletix.app.screens.accounting

private class SetBookingDate(private val viewModel: BookingEditorViewModel) : (String) -> Unit {
    override fun invoke(d: String) = viewModel.setBookingDate(d)
}
