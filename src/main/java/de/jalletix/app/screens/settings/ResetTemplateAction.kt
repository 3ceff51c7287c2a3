/*
 * Exposes template reset on the view model as a no-argument callback.
 */
package de.jalletix.app.screens.settings

internal class ResetTemplateAction(private val viewModel: EmailSectionViewModel) : () -> Unit {
    override fun invoke() = viewModel.resetTemplate()
}
