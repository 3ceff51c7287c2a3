package de.jalletix.app.screens.settings

/** Fordert zur Bestätigung auf, bevor der Briefkopf ausgelassen wird. */
internal class AskRemoveAction(
    private val viewModel: LetterpaperCardViewModel,
) : () -> Unit {
    /**
     * Only forwards to the view model; holds no state itself.
     */
    override fun invoke() = viewModel.askRemove()
}
