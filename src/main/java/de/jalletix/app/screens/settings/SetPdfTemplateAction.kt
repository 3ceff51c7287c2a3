/*
 * Sends each selected template name unchanged to the numbering view model's setPdfTemplate as a
 * callback.
 */
package de.jalletix.app.screens.settings

internal class SetPdfTemplateAction(
    private val viewModel: NumberingSectionViewModel,
) : (String) -> Unit {
    override fun invoke(template: String) = viewModel.setPdfTemplate(template)
}
