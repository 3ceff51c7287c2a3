/*
 * Maps a list index to a key by passing index and entry.
 */
package de.jalletix.app.overlays

private class ItemsIndexedKey(
    private val key: (Int, PaletteEntry) -> Any,
    private val items: List<PaletteEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
