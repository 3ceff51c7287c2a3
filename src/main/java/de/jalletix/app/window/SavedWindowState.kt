package de.jalletix.app.window

/** Der gespeicherte Hauptfenster-Zustand. */
data class SavedWindowState(
    val width: Int,
    val height: Int,
    val x: Int,
    val y: Int,
    val maximized: Boolean,
)
