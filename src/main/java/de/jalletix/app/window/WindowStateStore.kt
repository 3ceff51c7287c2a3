package de.jalletix.app.window

/**
 * Erinnert Fenstergröße und -position über Neustarts. Persistiert in der Datenbank
 * (`window_state`-Tabelle, blocking-API). Einmalige
 * Migration aus dem alten `APPDATA/JalleTix/window-state.json`.
 */
interface WindowStateStore {
    /**
     * Null when no complete saved state can be read.
     */
    fun load(): SavedWindowState?

    fun save(state: SavedWindowState)
}
