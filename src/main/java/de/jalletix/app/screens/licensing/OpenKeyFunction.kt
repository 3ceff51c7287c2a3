package de.jalletix.app.screens.licensing

/** Öffnet die Eingabe des Lizenzschlüssels. */
class OpenKeyFunction(private val viewModel: LicensePromptViewModel) : () -> Unit {
    /**
     * Same target as OpenKeySecondFunction; both call openKey.
     */
    override fun invoke() { viewModel.openKey() }
}
