/*
 * Exposes saving the account on the view model as a no-argument callback.
 */
package de.jalletix.app.screens.settings

internal class SaveAccountAction(private val viewModel: EmailSectionViewModel) : () -> Unit {
    override fun invoke() = viewModel.saveAccount()
}
