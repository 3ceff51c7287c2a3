package de.jalletix.ui.components

/**
 * Speichert den Listenzustand (Spaltenbreiten und weiteren Zustand) je stabiler `listId`.
 */
interface RdListPrefs {
    /**
     * Data is stored per listId, so a changed listId finds no saved widths.
     */
    fun columnWidths(listId: String): Map<String, Float>
    fun setColumnWidths(listId: String, widths: Map<String, Float>)
    fun state(listId: String): Map<String, String>
    fun setState(listId: String, state: Map<String, String>)
}
