/*
 * Adapts the list-preference interface used by shared list components to the app's settings store,
 * forwarding each call unchanged with the same list id.
 */
package de.jalletix.app.shell

import de.jalletix.domain.settings.AppPreferences
import de.jalletix.ui.components.RdListPrefs

/** Bridges the shared [RdListPrefs] to [AppPreferences]. */
class AppListPrefs(private val prefs: AppPreferences) : RdListPrefs {
    override fun columnWidths(listId: String): Map<String, Float> = prefs.columnWidths(listId)
    override fun setColumnWidths(listId: String, widths: Map<String, Float>) =
        prefs.setColumnWidths(listId, widths)
    /**
     * The interface's generic state is stored as the list's filters, so whatever a list saves as
     * state is read back through the filters getter for that id.
     */
    override fun state(listId: String): Map<String, String> = prefs.filters(listId)
    override fun setState(listId: String, state: Map<String, String>) = prefs.setFilters(listId, state)
}
