package de.jalletix.app.screens.reporting

/** Forwards the typed custom start date to the view model. */
private class PeriodPickerCustomFromHandler(private val viewModel: ReportsViewModel) : (String) -> Unit {
    /**
     * Forwards raw text unparsed, so partial input reaches the view model.
     */
    override fun invoke(p0: String) {
        viewModel.setCustomFrom(p0)
    }
}
