/*
 * Fixed column widths for the line-item table in regular and compact sizes. The NoPrices sets give
 * zero width to the unit price, VAT and net columns.
 */
package de.jalletix.app.screens.sales

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spaltenbreiten der Positionstabelle. */
internal data class LineCols(val quantity: Dp, val unit: Dp, val unitPrice: Dp, val vat: Dp, val net: Dp) {
    companion object {
        val Regular = LineCols(84.dp, 80.dp, 110.dp, 60.dp, 110.dp)
        val Compact = LineCols(64.dp, 56.dp, 92.dp, 48.dp, 96.dp)
        val RegularNoPrices = LineCols(100.dp, 110.dp, 0.dp, 0.dp, 0.dp)
        val CompactNoPrices = LineCols(76.dp, 80.dp, 0.dp, 0.dp, 0.dp)
    }
}
