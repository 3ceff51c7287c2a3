/*
 * Exposes account removal on the view model as a no-argument callback.
 */
package de.jalletix.app.screens.settings

internal class RemoveAccountAction(private val viewModel: EmailSectionViewModel) : () -> Unit {
    override fun invoke() = viewModel.removeAccount()
}
