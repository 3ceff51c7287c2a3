package de.jalletix.ui.components

/**
 * The list-preferences service the table talks to.
 * Speichert den Listenzustand (Spaltenbreiten und weiteren Zustand) je stabiler `listId`.
 */
interface RdListPrefs {
    /**
     * Data is stored per listId, so a changed listId finds no saved widths.
     */
    fun columnWidths(listId: String): Map<String, Float>
    fun setColumnWidths(listId: String, widths: Map<String, Float>)
    /** Stored state of a list. */
    fun state(listId: String): Map<String, String>
    /** Persists the state of a list. */
    fun setState(listId: String, state: Map<String, String>)

    /** Changes the stored state of a list; a key set to null is removed. */
    fun update(listId: String, change: (MutableMap<String, String?>) -> Unit) {
        val next = state(listId).toMutableMap<String, String?>().also(change)
        setState(listId, next.mapNotNull { (k, v) -> v?.let { k to it } }.toMap())
    }
}
