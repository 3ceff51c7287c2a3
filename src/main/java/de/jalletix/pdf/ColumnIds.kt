package de.jalletix.pdf

/**
 * Stable identifiers for each line-item column, used to pick the right value
 * for a given column.
 */
internal object ColumnIds {
    /**
     * Each value must stay distinct, since a column is picked by its string.
     */
    const val POSITION = "position"
    const val DESCRIPTION = "description"
    const val QUANTITY = "quantity"
    const val UNIT = "unit"
    const val UNIT_PRICE = "unitPrice"
    const val VAT_RATE = "vatRate"
    const val NET = "net"
}
