package de.jalletix.app.screens.settings

/** Bestätigt das Auslassen des Briefkopfs. */
internal class ConfirmRemoveAction(
    private val viewModel: LetterpaperCardViewModel,
) : () -> Unit {
    /**
     * Only forwards to the view model; holds no state itself.
     */
    override fun invoke() = viewModel.confirmRemove()
}
