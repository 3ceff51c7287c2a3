package de.jalletix.app.screens.accounting

/**
 * Liefert den Schlüssel des Elements am gegebenen Index.
 */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * The index must lie within items, otherwise the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
