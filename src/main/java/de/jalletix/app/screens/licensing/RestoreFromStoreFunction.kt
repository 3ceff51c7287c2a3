package de.jalletix.app.screens.licensing

/** Stellt frühere Store-Käufe wieder her. */
class RestoreFromStoreFunction(private val viewModel: LicensePromptViewModel) : () -> Unit {
    /**
     * Every call triggers a restore; repeated taps are not filtered here.
     */
    override fun invoke() { viewModel.restoreFromStore() }
}
