/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package de.jalletix.app.screens.documents

private class ItemKeyAtIndex<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
