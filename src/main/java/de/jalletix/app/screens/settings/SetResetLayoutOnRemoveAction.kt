package de.jalletix.app.screens.settings

/** Legt fest, ob das Layout beim Auslassen des Briefkopfs zurückgesetzt wird. */
internal class SetResetLayoutOnRemoveAction(
    private val viewModel: LetterpaperCardViewModel,
) : (Boolean) -> Unit {
    /**
     * Passes the flag unchanged to the view model; stores nothing.
     */
    override fun invoke(reset: Boolean) = viewModel.setResetLayoutOnRemove(reset)
}
