/*
 * Turns a per-item content-type function into a lookup by list index, which throws for indexes
 * outside the list.
 */
package de.jalletix.app.screens.purchases

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
