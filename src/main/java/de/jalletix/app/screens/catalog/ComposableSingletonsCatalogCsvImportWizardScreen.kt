/*
 * Renders three cells for each CSV import preview row: the SKU in monospace text, the row name,
 * and a status chip. Each getter builds and returns a new composable lambda that takes one preview
 * row.
 */
package de.jalletix.app.screens.catalog

import androidx.compose.runtime.Composable
import de.jalletix.domain.catalog.csv.CatalogCsvPreviewRow
import de.jalletix.ui.components.RdTone

/**
 * Composable function-type lambdas for Catalog's CSV import wizard preview.
 */
object `ComposableSingletons$CatalogCsvImportWizardScreenKt` {
  /**
   * A null sku shows a dash placeholder, so the cell is never blank.
   */
  internal val `lambda$-438052483`:
      @Composable
      ((CatalogCsvPreviewRow) -> Unit)
    get() = {
    val sku = it.sku
    de.jalletix.ui.components.RdCellText(
      text = sku ?: "—",
      mono = true,
    )
  }

  internal val `lambda$1509677950`:
      @Composable
      ((CatalogCsvPreviewRow) -> Unit)
    get() = {
      de.jalletix.ui.components.RdCellText(text = it.name)
    }

  /**
   * Validity is checked before duplication, so an invalid duplicate row still shows red. Only the
   * first entry of errors is displayed.
   */
  internal val `lambda$-837558913`:
      @Composable
      ((CatalogCsvPreviewRow) -> Unit)
    get() = {
      if (it.isValid()) {
        if (it.isDuplicate()) {
          de.jalletix.ui.components.StatusChip(text = "Duplikat", tone = RdTone.Amber)
        } else {
          de.jalletix.ui.components.StatusChip(text = "Neu", tone = RdTone.Green)
        }
      } else {
        de.jalletix.ui.components.StatusChip(
          text = it.errors.first(), tone = RdTone.Red)
      }
    }
}
