package de.jalletix.app.overlays

/**
 * The index lookup still throws for an index outside items.
 */
private class ItemsIndexedContentType(
    private val items: List<PaletteEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Entries share no content type; the item is only looked up.
        items[index]
        return null
    }
}
