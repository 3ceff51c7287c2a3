/*
 * Forwards a chosen MailProvider to the view model's selectProvider, so it serves as a
 * one-argument callback.
 */
package de.jalletix.app.screens.settings

import de.jalletix.domain.mail.MailProvider

internal class SelectProviderAction(private val viewModel: EmailSectionViewModel) : (MailProvider) -> Unit {
    override fun invoke(provider: MailProvider) = viewModel.selectProvider(provider)
}
