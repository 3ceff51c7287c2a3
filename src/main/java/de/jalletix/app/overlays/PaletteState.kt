package de.jalletix.app.overlays

/**
 * selected indexes into entries; the default 0 remains even when entries is empty.
 */
data class PaletteState(
    val query: String = "",
    val entries: List<PaletteEntry> = emptyList(),
    val selected: Int = 0,
    /** True while a full-text search is running. */
    val searching: Boolean = false,
    /** Duration of the last full-text search, null before the first one. */
    val elapsedMillis: Long? = null,
)
