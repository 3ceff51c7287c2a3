package de.jalletix.app.screens.licensing

/** Zweiter Einstieg zum manuellen Schlüssel-Bereich (gleiches Verhalten). */
class OpenKeySecondFunction(private val viewModel: LicensePromptViewModel) : () -> Unit {
    /**
     * Behaves exactly like OpenKeyFunction; both delegate to openKey.
     */
    override fun invoke() { viewModel.openKey() }
}
