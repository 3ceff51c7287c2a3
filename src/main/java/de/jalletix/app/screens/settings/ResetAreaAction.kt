package de.jalletix.app.screens.settings

/** Setzt den Bereich auf die Vorgabe zurück. */
internal class ResetAreaAction(
    private val viewModel: LetterpaperCardViewModel,
) : () -> Unit {
    /**
     * Only forwards to the view model; holds no state itself.
     */
    override fun invoke() = viewModel.resetArea()
}
