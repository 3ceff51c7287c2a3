/*
 * Maps a list index to the key computed from the item at that position.
 */
package de.jalletix.app.screens.sales

class ItemKeyByIndex(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
