package de.jalletix.app.screens.settings.pdflayout

/** A null id stands for the sample invoice. */
data class PreviewChoice(
    val id: String?,
    val label: String,
)
