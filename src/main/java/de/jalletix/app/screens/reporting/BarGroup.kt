package de.jalletix.app.screens.reporting

/**
 * Eine Balkengruppe der Auswertungsgrafiken: Beschriftung auf der X‑Achse, Titel und die
 * zugehörigen Balken.
 */
data class BarGroup(val label: String, val title: String, val bars: List<BarValue>, val hasData: Boolean = true)
