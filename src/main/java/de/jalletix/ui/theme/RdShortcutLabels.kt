package de.jalletix.ui.theme

/**
 * Beschriftungen der Tastenkürzel.
 */
data class RdShortcutLabels(
    val search: String,
    val new: String,
    val print: String,
    val save: String,
    val filter: String,
    val confirm: String,
)
