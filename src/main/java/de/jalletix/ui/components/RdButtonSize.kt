package de.jalletix.ui.components

/** Button-Größe. */
enum class RdButtonSize { Regular, Small }
