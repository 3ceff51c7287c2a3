package de.jalletix.app.navigation

/** Tab-Auswahl innerhalb des Tax-Screens. */
enum class TaxTab { Ustva, UstOverview }
