package de.jalletix.ui.components

/** Ein Eintrag einer Zeitleiste — ein Ereignis mit Titel, Zeitstempel und optionaler Beschreibung. */
data class RdTimelineEntry(
    val title: String,
    val timestamp: String,
    val description: String? = null,
)
