/*
 * Keeps a single window_state row, keyed "main", in the registry database. When no row is found,
 * load parses the legacy JSON file and writes the result through save, so later loads read the
 * row. Exceptions in load and save are caught: load then returns null or falls back, and save does
 * nothing. The legacy path is null when the rd.dataRoot property is set.
 */
package de.jalletix.app.window

import de.jalletix.data.registry.AppRegistryDatabase
import java.io.File

/**
 * @param registry für `window_state`.
 * @param legacyFile alter JSON-Pfad — nur echte Nutzer-AppData, NICHT unter `rd.dataRoot`.
 */
class WindowStateStoreImpl(
    private val registry: AppRegistryDatabase,
    private val legacyFile: File? =
        if (System.getProperty("rd.dataRoot") == null) File(appDataDir(), "window-state.json") else null,
) : WindowStateStore {
    /**
     * A getter, so registryQueries is read from registry on each access.
     */
    private val q get() = registry.registryQueries

    override fun load(): SavedWindowState? {
        // A failed query also gives null here and falls through to the legacy file.
        val row = runCatching { q.selectWindowState(ID).executeAsOneOrNull() }.getOrNull()
        return if (row != null) {
            // If width, height, x or y is null in the row, load returns null without trying the
            // legacy file.
            SavedWindowState(
                width = (row.width ?: return null).toInt(),
                height = (row.height ?: return null).toInt(),
                x = (row.x ?: return null).toInt(),
                y = (row.y ?: return null).toInt(),
                maximized = row.maximized,
            )
        } else {
            readLegacy()?.also(::save) // einmalige Migration aus dem alten JSON
        }
    }

    override fun save(state: SavedWindowState) {
        runCatching {
            q.upsertWindowState(
                id = ID,
                x = state.x.toLong(),
                y = state.y.toLong(),
                width = state.width.toLong(),
                height = state.height.toLong(),
                maximized = state.maximized,
            )
        }
    }

    /** Liest das alte `window-state.json` tolerant per Regex. */
    private fun readLegacy(): SavedWindowState? {
        val file = legacyFile ?: return null
        if (!file.exists()) return null
        return runCatching {
            // Takes every quoted word key with an integer or true/false value, ignoring nesting. A
            // repeated key keeps its last value, e.g. "x":-5 gives x = "-5".
            val fields = Regex("\"(\\w+)\"\\s*:\\s*(-?\\d+|true|false)")
                .findAll(file.readText())
                .associate { it.groupValues[1] to it.groupValues[2] }
            // A missing or non-Int dimension makes readLegacy return null. maximized is false
            // unless the value is exactly "true".
            SavedWindowState(
                width = fields["width"]?.toIntOrNull() ?: return null,
                height = fields["height"]?.toIntOrNull() ?: return null,
                x = fields["x"]?.toIntOrNull() ?: return null,
                y = fields["y"]?.toIntOrNull() ?: return null,
                maximized = fields["maximized"] == "true",
            )
        }.getOrNull()
    }

    private companion object {
        const val ID = "main"
    }
}
