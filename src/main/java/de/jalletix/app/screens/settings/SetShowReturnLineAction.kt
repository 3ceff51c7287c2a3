package de.jalletix.app.screens.settings

/** Blendet die Absenderzeile im Sichtfenster ein oder aus. */
internal class SetShowReturnLineAction(
    private val viewModel: LetterpaperCardViewModel,
) : (Boolean) -> Unit {
    /**
     * Passes the flag unchanged to the view model; stores nothing.
     */
    override fun invoke(show: Boolean) = viewModel.setShowReturnLine(show)
}
