/*
 * Exposes saving the template on the view model as a no-argument callback.
 */
package de.jalletix.app.screens.settings

internal class SaveTemplateAction(private val viewModel: EmailSectionViewModel) : () -> Unit {
    override fun invoke() = viewModel.saveTemplate()
}
