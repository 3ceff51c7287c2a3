package de.jalletix.ui.components

/**
 * Primäre oder sekundäre Aktion mit Label, Klick-Handler sowie optionalem
 * Icon und Tastatur-Hinweis (`kbdHint`).
 */
class RdAction(
    val label: String,
    val onClick: () -> Unit,
    val icon: String? = null,
    val kbdHint: String? = null,
    val primary: Boolean = false,
    val enabled: Boolean = true,
)
