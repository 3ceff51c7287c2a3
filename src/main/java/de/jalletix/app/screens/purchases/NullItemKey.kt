/*
 * Key function that returns null for every item it is given.
 */
package de.jalletix.app.screens.purchases

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
