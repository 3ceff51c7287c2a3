package de.jalletix.app.screens.settings.pdflayout

/** Which interactions an element supports. */
data class LayoutCaps(
    val moveX: Boolean = false, val moveY: Boolean = false, val resizeWidth: Boolean = false,
) {
    /**
     * False for all-default caps, meaning the element supports no interaction.
     */
    val any get() = moveX || moveY || resizeWidth
}
