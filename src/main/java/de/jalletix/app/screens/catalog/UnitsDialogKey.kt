/*
 * Adapts a per-row key function to take a list index instead.
 */
package de.jalletix.app.screens.catalog

import de.jalletix.domain.catalog.CatalogUnitRow

/** `key = { index -> key(items[index]) }` */
class UnitsDialogKey(
  val key: (CatalogUnitRow) -> Any,
  private val items: List<CatalogUnitRow>,
) : (Int) -> Any {
  /**
   * The index must lie within items.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
