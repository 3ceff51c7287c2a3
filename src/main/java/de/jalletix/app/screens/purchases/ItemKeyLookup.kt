/*
 * Turns a per-item key function into a lookup by list index over the given items.
 */
package de.jalletix.app.screens.purchases

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
