/*
 * Supplies four table-cell renderers for a catalog item row: the SKU in monospace, the name, a
 * type label and an active or inactive status chip. Each getter returns a new composable lambda
 * that takes one CatalogItem.
 */
package de.jalletix.app.screens.catalog

import androidx.compose.runtime.Composable
import de.jalletix.domain.catalog.CatalogItem
import de.jalletix.ui.components.RdTone

/**
 * Composable function-type lambdas (table-cell renderers) for the Catalog
 * items list.
 */
object `ComposableSingletons$ItemsScreenKt` {
  /**
   * A null sku is rendered as a dash placeholder instead of empty text.
   */
  internal val `lambda$86608801`:
      @Composable
      ((CatalogItem) -> Unit)
    get() = {
    val sku = it.sku
    de.jalletix.ui.components.RdCellText(
      text = sku ?: "—",
      mono = true,
    )
  }

  internal val `lambda$886183330`:
      @Composable
      ((CatalogItem) -> Unit)
    get() = {
      de.jalletix.ui.components.RdCellText(text = it.name)
    }

  /**
   * Only SERVICE gets the service label, and every other item type gets the product label.
   */
  internal val `lambda$1685757859`:
      @Composable
      ((CatalogItem) -> Unit)
    get() = {
      de.jalletix.ui.components.RdCellText(
        text =
          if (it.itemType ==
            de.jalletix.domain.catalog.CatalogItemType.SERVICE) {
            CatalogStrings.typeService
          } else {
            CatalogStrings.typeProduct
          }
      )
    }

  /**
   * The label and the tone both follow active. True gives statusActive in green, and false gives
   * statusInactive in gray.
   */
  internal val `lambda$1388663208`:
      @Composable
      ((CatalogItem) -> Unit)
    get() = {
      de.jalletix.ui.components.StatusChip(
        text =
          if (it.active) {
            CatalogStrings.statusActive
          } else {
            CatalogStrings.statusInactive
          },
        tone = if (it.active) RdTone.Green else RdTone.Gray,
      )
    }
}
