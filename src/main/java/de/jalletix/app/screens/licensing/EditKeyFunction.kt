package de.jalletix.app.screens.licensing

/** Übernimmt den eingegebenen Lizenzschlüssel ins ViewModel. */
class EditKeyFunction(private val viewModel: LicensePromptViewModel) : (String) -> Unit {
    /**
     * Passes every edited key through to the view model unchanged.
     */
    override fun invoke(key: String) { viewModel.editKey(key) }
}
