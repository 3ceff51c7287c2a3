package de.jalletix.app.screens.licensing

/** Startet den Kauf der Vollversion über den Store. */
class BuyFromStoreFunction(private val viewModel: LicensePromptViewModel) : () -> Unit {
    /**
     * Each invocation starts a new store purchase through the view model.
     */
    override fun invoke() { viewModel.buyFromStore() }
}
