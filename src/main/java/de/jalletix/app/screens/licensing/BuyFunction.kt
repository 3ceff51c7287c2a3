/*
 * Wraps LicensePromptViewModel.buy so it can be passed as a () -> Unit.
 */
package de.jalletix.app.screens.licensing

class BuyFunction(private val viewModel: LicensePromptViewModel) : () -> Unit {
    override fun invoke() { viewModel.buy() }
}
