/*
 * Shared key callback that returns null for every item, whatever it is.
 */
package de.jalletix.app.screens.documents

private object NullItemKey : (Any) -> Any? {
  override fun invoke(item: Any): Void? = null
}
