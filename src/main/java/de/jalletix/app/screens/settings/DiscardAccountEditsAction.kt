/*
 * Exposes the view model's discard of account edits as a no-argument callback.
 */
package de.jalletix.app.screens.settings

internal class DiscardAccountEditsAction(private val viewModel: EmailSectionViewModel) : () -> Unit {
    override fun invoke() = viewModel.discardAccountEdits()
}
