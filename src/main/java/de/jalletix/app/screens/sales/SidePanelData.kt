package de.jalletix.app.screens.sales

/** Inhalt des Side-Panels: Titel, optionaler Fortschritt, Aktionen und Hinweistext. */
internal data class SidePanelData(
    val title: String,
    val progress: Float?,
    val actions: List<SideAction>,
    val note: String,
)
