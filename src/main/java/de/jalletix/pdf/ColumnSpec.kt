package de.jalletix.pdf

/**
 * One resolved line-item column: its identifier, header text, weight (share of the
 * frame width), alignment, and whether it needs prices to be shown.
 */
data class ColumnSpec(
    val id: String,
    val header: String,
    val weight: Float,
    val align: ColumnAlign,
    val requiresPrices: Boolean = false,
)
