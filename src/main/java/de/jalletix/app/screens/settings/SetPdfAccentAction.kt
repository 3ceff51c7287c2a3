/*
 * Forwards a chosen PDF accent to the numbering view model's setPdfAccent, passing a null accent
 * through unchanged.
 */
package de.jalletix.app.screens.settings

internal class SetPdfAccentAction(
    private val viewModel: NumberingSectionViewModel,
) : (String?) -> Unit {
    override fun invoke(accent: String?) = viewModel.setPdfAccent(accent)
}
