package de.jalletix.app.screens.reporting

/** Forwards chart hover changes to the view model. */
private class ChartCardHoverHandler(private val viewModel: ReportsViewModel) : (Int?) -> Unit {
    /**
     * A null index means no chart entry is hovered.
     */
    override fun invoke(p0: Int?) {
        viewModel.setHover(p0)
    }
}
