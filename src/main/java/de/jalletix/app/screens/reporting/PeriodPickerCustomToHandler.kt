/*
 * Passes each typed custom end date string, as is, to setCustomTo on the view model.
 */
package de.jalletix.app.screens.reporting

private class PeriodPickerCustomToHandler(private val viewModel: ReportsViewModel) : (String) -> Unit {
    override fun invoke(p0: String) {
        viewModel.setCustomTo(p0)
    }
}
