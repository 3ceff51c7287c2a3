/*
 * Forwards a password string to the view model's setPassword as a one-argument callback.
 */
package de.jalletix.app.screens.settings

internal class SetPasswordAction(private val viewModel: EmailSectionViewModel) : (String) -> Unit {
    override fun invoke(password: String) = viewModel.setPassword(password)
}
