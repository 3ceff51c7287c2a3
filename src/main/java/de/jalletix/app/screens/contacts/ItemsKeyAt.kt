/*
 * Turns an index into the key of the customer at that position; the index must lie within items.
 */
package de.jalletix.app.screens.contacts

import de.jalletix.domain.contacts.Customer

private class ItemsKeyAt(
    private val key: (Customer) -> Any,
    private val items: List<Customer>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item: Customer = items[index]
        return key(item)
    }
}
