package de.jalletix.domain.settings

import de.jalletix.data.registry.AppRegistryDatabase
import de.jalletix.registry.RegistryQueries
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * App-level preferences that exist **outside** a company (theme, font size, language, last
 * route, column widths, filters, …). They live once, in the registry database under `ui.*` keys.
 *
 * The live values (theme, font size, language) are exposed as [StateFlow]s so observers see
 * changes immediately.
 */
class AppPreferences(private val registry: AppRegistryDatabase) {

    private val q: RegistryQueries get() = registry.registryQueries

    // Live UI state.
    private val _theme = MutableStateFlow(readEnum(THEME, ThemeChoice.LIGHT))
    val theme: StateFlow<ThemeChoice> = _theme.asStateFlow()

    private val _fontSize = MutableStateFlow(readEnum(FONT_SIZE, FontSizeChoice.STANDARD))
    val fontSize: StateFlow<FontSizeChoice> = _fontSize.asStateFlow()

    private val _language = MutableStateFlow(get(LANGUAGE) ?: "de")
    val language: StateFlow<String> = _language.asStateFlow()

    /**
     * The value is stored before the flow changes, so if the write throws, observers never see a
     * value that was not persisted.
     */
    fun setTheme(v: ThemeChoice) { put(THEME, v.name); _theme.value = v }
    fun setFontSize(v: FontSizeChoice) { put(FONT_SIZE, v.name); _fontSize.value = v }
    fun setLanguage(v: String) { put(LANGUAGE, v); _language.value = v }

    /** The last top-level route the user was on; `null` removes it. */
    var lastRoute: String?
        get() = get(LAST_ROUTE)
        set(v) {
            // Null deletes the row rather than storing an empty string, so the getter returns null
            // again afterwards.
            if (v == null) remove(LAST_ROUTE) else put(LAST_ROUTE, v)
        }

    /** The last section inside Einstellungen the user was on. */
    var settingsSection: String?
        get() = get(SETTINGS_SECTION)
        set(v) {
            if (v == null) remove(SETTINGS_SECTION) else put(SETTINGS_SECTION, v)
        }

    fun get(key: String): String? = q.selectAppPref(key).executeAsOneOrNull()

    fun put(key: String, value: String) = q.upsertAppPref(key, value)

    fun remove(key: String) = q.deleteAppPref(key)

    // Per-list UI state: column widths and the active filters, serialized as a JSON
    // map under the ui.<listId>.* key.
    /** Column widths for [listId], keyed by column name. Empty when never adjusted. */
    fun columnWidths(listId: String): Map<String, Float> =
        readMap("ui.$listId.columns").mapNotNull { (k, v) -> v.toFloatOrNull()?.let { k to it } }.toMap()

    /**
     * Widths are stored via Float.toString, e.g. 120.5f becomes "120.5"; on reading, entries that
     * do not parse as a float are dropped.
     */
    fun setColumnWidths(listId: String, widths: Map<String, Float>) =
        writeMap("ui.$listId.columns", widths.mapValues { it.value.toString() })

    /** The persisted filter map for [listId] (filter id → serialized value). */
    fun filters(listId: String): Map<String, String> = readMap("ui.$listId.filters")

    fun setFilters(listId: String, filters: Map<String, String>) =
        writeMap("ui.$listId.filters", filters)

    /**
     * A missing key and a value that is not a JSON string map both yield an empty map instead of
     * an exception.
     */
    private fun readMap(key: String): Map<String, String> =
        get(key)?.let { runCatching { json.decodeFromString(mapSer, it) }.getOrNull() } ?: emptyMap()

    private fun writeMap(key: String, m: Map<String, String>) {
        // An empty map deletes the key rather than storing "{}"; readMap returns an empty map
        // either way.
        if (m.isEmpty()) remove(key) else put(key, json.encodeToString(mapSer, m))
    }

    /**
     * A stored name that matches no constant falls back to default instead of throwing as valueOf
     * would.
     */
    private inline fun <reified E : Enum<E>> readEnum(key: String, default: E): E =
        get(key)?.let { name -> enumValues<E>().firstOrNull { it.name == name } } ?: default

    companion object {
        const val THEME = "ui.theme"
        const val FONT_SIZE = "ui.fontSize"
        const val LANGUAGE = "ui.language"
        const val LAST_ROUTE = "ui.lastRoute"
        const val SETTINGS_SECTION = "ui.settingsSection"
        private val json = Json
        private val mapSer = MapSerializer(String.serializer(), String.serializer())
    }
}
