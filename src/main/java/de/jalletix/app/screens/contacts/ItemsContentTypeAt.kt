/*
 * Turns an index into a content type by applying contentType to the customer at that position in
 * items.
 */
package de.jalletix.app.screens.contacts

import de.jalletix.domain.contacts.Customer

private class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Customer>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item: Customer = items[index]
        return contentType(item)
    }
}
