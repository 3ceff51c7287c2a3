/*
 * Wraps LicensePromptViewModel.activate so it can be passed as a () -> Unit.
 */
package de.jalletix.app.screens.licensing

class ActivateFunction(private val viewModel: LicensePromptViewModel) : () -> Unit {
    override fun invoke() { viewModel.activate() }
}
