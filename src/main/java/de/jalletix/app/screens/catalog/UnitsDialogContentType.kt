/*
 * Adapts a per-row content-type function to take a list index instead.
 */
package de.jalletix.app.screens.catalog

import de.jalletix.domain.catalog.CatalogUnitRow

/** `contentType = { index -> contentType(items[index]) }` */
class UnitsDialogContentType(
  val contentType: (CatalogUnitRow) -> Any?,
  private val items: List<CatalogUnitRow>,
) : (Int) -> Any? {
  /**
   * The index must lie within items.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
