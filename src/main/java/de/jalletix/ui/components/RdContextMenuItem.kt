package de.jalletix.ui.components

/** Eine Aktion im Kontextmenü einer Zeile. */
data class RdContextMenuItem(val label: String, val onClick: () -> Unit)
