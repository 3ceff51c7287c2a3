/*
 * A single shared function that returns null for every item it gets.
 */
package de.jalletix.app.screens.sales

object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
