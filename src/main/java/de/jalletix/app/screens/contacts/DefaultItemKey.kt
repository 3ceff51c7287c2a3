/*
 * Supplies a key function that returns null for every item.
 */
package de.jalletix.app.screens.contacts

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}
