package de.jalletix.app.screens.settings.pdflayout

/** Weitere Linien, an denen die Kante einrastet. */
internal data class SnapGuides(val verticalMm: List<Float> = emptyList(), val horizontalMm: List<Float> = emptyList()) {
    /**
     * True only when both axes are empty; a single guide on either axis makes this false.
     */
    val isEmpty get() = verticalMm.isEmpty() && horizontalMm.isEmpty()
}
