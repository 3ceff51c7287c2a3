/*
 * Turns a per-item content-type lambda into a lookup by list index.
 */
package de.jalletix.app.screens.documents

private class ItemContentTypeAtIndex<T>(
  private val contentType: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = contentType(items[index])
}
