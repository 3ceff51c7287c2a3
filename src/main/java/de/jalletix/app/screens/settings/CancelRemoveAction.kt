/*
 * Wraps the view model's cancelRemove as a no-argument callback for the remove-confirmation
 * dialog.
 */
package de.jalletix.app.screens.settings

/** Bricht die Löschbestätigung ab. */
internal class CancelRemoveAction(
    private val viewModel: LetterpaperCardViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.cancelRemove()
}
