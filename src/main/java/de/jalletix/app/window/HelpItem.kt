package de.jalletix.app.window

/** Ein Eintrag im Hilfe-Menü. */
data class HelpItem(val label: String, val onClick: () -> Unit)
