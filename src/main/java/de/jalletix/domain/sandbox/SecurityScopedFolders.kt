package de.jalletix.domain.sandbox

import de.jalletix.domain.settings.AppPreferences
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Persists security-scoped bookmarks for user-picked folders.
 *
 * A bookmark is stored per absolute path and re-resolved by [restoreAll], so those folders stay
 * reachable without re-picking.
 *
 * When [MacNative] is unavailable, [remember] returns false (no bookmark) and [restoreAll] returns nothing.
 *
 * Stored as one JSON object `{ path -> bookmarkData }` under [KEY].
 */
class SecurityScopedFolders(
    private val prefs: AppPreferences,
    private val native: () -> MacNative? = { MacNative.get() },
) {
    private fun load(): MutableMap<String, String> {
        val raw = prefs.get(KEY) ?: return mutableMapOf()
        // Unparseable stored JSON yields an empty map, and non-string values are dropped, rather
        // than throwing.
        val obj = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return mutableMapOf()
        return obj.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }.toMap().toMutableMap()
    }

    private fun save(map: Map<String, String>) {
        // An empty map removes the key instead of storing "{}".
        if (map.isEmpty()) prefs.remove(KEY)
        else prefs.put(KEY, JsonObject(map.mapValues { JsonPrimitive(it.value) }).toString())
    }

    /** Creates and stores a bookmark for [folder]. Returns false when unavailable. */
    @Synchronized
    fun remember(folder: File): Boolean {
        val native = this.native() ?: return false
        val data = native.createBookmark(folder.absolutePath) ?: return false
        val map = load()
        // Keyed by absolute path, so picking the same folder again replaces its bookmark.
        map[folder.absolutePath] = data
        save(map)
        return true
    }

    /** Removes the bookmark for [folder] and releases its access. */
    @Synchronized
    fun forget(folder: File) {
        // Without native support the stored entry is kept too, not just left unreleased.
        val native = this.native() ?: return
        val map = load()
        if (map.remove(folder.absolutePath) != null) {
            save(map)
            // Released only when a bookmark was actually stored for this path, and only after the
            // shrunken map is saved.
            native.releaseBookmark(folder.absolutePath)
        }
    }

    /**
     * Resolves every stored bookmark and returns the now-accessible folders. Refreshes stale bookmarks
     * and drops ones that can no longer be resolved.
     */
    @Synchronized
    fun restoreAll(): List<File> {
        val native = this.native() ?: return emptyList()
        val stored = load()
        val updated = LinkedHashMap<String, String>()
        val folders = ArrayList<File>()
        // Stored keys are not used; the resolved path becomes the new key, so a folder that moved
        // is re-keyed under its new path.
        for ((_, data) in stored) {
            // A resolve that throws or returns null drops that bookmark from the saved map.
            val resolved = runCatching { native.resolveBookmark(data) }.getOrNull() ?: continue
            updated[resolved.path] = resolved.refreshedData ?: data
            folders.add(File(resolved.path))
        }
        // Map equality ignores order, so prefs are rewritten only when a path, a bookmark or the
        // entry count changed.
        if (updated != stored) save(updated)
        return folders
    }

    private companion object {
        const val KEY = "sandbox.bookmarks"
    }
}
