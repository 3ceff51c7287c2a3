/*
 * Places one layout block with shown, locked and resizable flags and an anchor offset.
 */
package de.jalletix.pdf

import de.jalletix.model.invoice.PdfLayoutBlock

/**
 * The on-page rectangle of one block, in millimetres.
 */
data class PdfBlockRect(
    val block: PdfLayoutBlock,
    val xMm: Float,
    val yMm: Float,
    val widthMm: Float,
    val heightMm: Float,
    val shown: Boolean = true,
    val locked: Boolean = false,
    val resizable: Boolean = false,
    val anchorOffsetMm: Float = 0f,
) {
    /**
     * For example, xMm 20 and widthMm 50 give 70.
     */
    val rightMm: Float get() = xMm + widthMm
    val bottomMm: Float get() = yMm + heightMm
}
