/*
 * Builds each row's key from its index and the item there.
 */
package de.jalletix.app.screens.banking

class ItemKeyAt<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
