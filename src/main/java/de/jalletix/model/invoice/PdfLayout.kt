/*
 * Holds the customizable placement of invoice PDF blocks and the body text area, all in
 * millimetres on a 210 by 297 page. Callers read placements through block and store them through
 * with. normalized clamps every value into the page and returns a copy in which unset, non-finite
 * or default values are null or absent.
 */
package de.jalletix.model.invoice

import kotlinx.serialization.Serializable
import kotlin.math.abs

/**
 * Placement of document blocks and the body area in millimetres.
 * Null fields fall back to the defaults.
 */
@Serializable
data class PdfLayout(
    val blocks: Map<PdfLayoutBlock, PdfBlockPlacement> = emptyMap(),
    val bodyLeftMm: Float? = null,
    val bodyWidthMm: Float? = null,
    val followTopMm: Float? = null,
    val bottomMm: Float? = null,
    val pageNumberPosition: PdfPageNumberPosition = PdfPageNumberPosition.FOOTER_RIGHT,
    val addressForm: PdfAddressForm = PdfAddressForm.FORM_B
) {
    /**
     * A block with no stored entry gets a default placement, so the result is never null.
     */
    fun block(block: PdfLayoutBlock): PdfBlockPlacement = blocks[block] ?: PdfBlockPlacement()

    /**
     * Default placements are removed rather than stored, so the map only ever holds real
     * deviations.
     */
    fun with(block: PdfLayoutBlock, placement: PdfBlockPlacement): PdfLayout =
        copy(blocks = if (placement.isDefault) blocks - block else blocks + (block to placement))

    /**
     * A layout that holds only non-finite values or non-placeable blocks still counts as default.
     */
    val isDefault: Boolean get() = normalized() == PdfLayout()

    fun normalized(): PdfLayout {
        // Non-placeable blocks, and placements that end up default after clamping, are dropped
        // from the result.
        val cleanBlocks = blocks.mapNotNull { (block, placement) ->
            if (!block.placeable) return@mapNotNull null
            // Non-finite values become null and fall back to the defaults instead of being
            // clamped.
            val x = placement.xMm.finiteOrNull()?.coerceIn(0f, PAGE_WIDTH_MM)
            val y = placement.yMm.finiteOrNull()?.coerceIn(0f, PAGE_HEIGHT_MM)
            val width = placement.widthMm.finiteOrNull()?.coerceIn(MIN_BLOCK_WIDTH_MM, PAGE_WIDTH_MM)
            var item = placement.copy(xMm = x, yMm = y, widthMm = width)
            // Always-visible blocks keep no visibility override, so a stored hide has no effect.
            if (block.alwaysVisible && item.visible != null) item = item.copy(visible = null)
            if (block == PdfLayoutBlock.LOGO && item.widthMm != null) {
                item = item.copy(widthMm = item.widthMm.coerceIn(MIN_LOGO_WIDTH_MM, PAGE_WIDTH_MM - 2 * MARGIN_MM))
            }
            if (block == PdfLayoutBlock.COMPANY_HEADER && item.widthMm != null) {
                item = item.copy(
                    widthMm = item.widthMm.coerceIn(MIN_HEADER_WIDTH_MM, MAX_BODY_WIDTH_MM)
                )
            }
            if (item.isDefault) null else block to item
        }.toMap()
        var left = bodyLeftMm.finiteOrNull()
        var width = bodyWidthMm.finiteOrNull()
        // When only one body value is set, the other is derived. For example, left 60 gives width
        // min(165, 210 − 5 − 60) = 145.
        if (left != null && width == null) width = DEFAULT_BODY_WIDTH_MM.coerceAtMost(PAGE_WIDTH_MM - MARGIN_MM - left)
        if (width != null && left == null) left = DEFAULT_BODY_LEFT_MM.coerceAtMost(PAGE_WIDTH_MM - MARGIN_MM - width)
        if (width != null) width = width.coerceIn(MIN_BODY_WIDTH_MM, MAX_BODY_WIDTH_MM)
        // The upper bound keeps the body inside the right margin, but it never drops below the
        // left margin.
        if (left != null) left = left.coerceIn(MARGIN_MM, (PAGE_WIDTH_MM - MARGIN_MM - (width ?: MIN_BODY_WIDTH_MM)).coerceAtLeast(MARGIN_MM))
        if (left != null && width != null && left + width > PAGE_WIDTH_MM - MARGIN_MM) {
            width = (PAGE_WIDTH_MM - MARGIN_MM - left).coerceAtLeast(MIN_BODY_WIDTH_MM)
        }
        val followTop = followTopMm.finiteOrNull()?.coerceIn(MARGIN_MM, MAX_BODY_WIDTH_MM)
        // The bottom edge is kept between 100 and 287 (the page height minus two margins).
        val bottom = bottomMm.finiteOrNull()?.coerceIn(100f, PAGE_HEIGHT_MM - MARGIN_MM * 2)
        return copy(blocks = cleanBlocks, bodyLeftMm = left, bodyWidthMm = width, followTopMm = followTop, bottomMm = bottom)
    }

    /**
     * NaN fails the comparison and infinities exceed MAX_VALUE, so both become null.
     */
    private fun Float?.finiteOrNull() = takeIf { it != null && abs(it) <= Float.MAX_VALUE }

    companion object {
        const val PAGE_WIDTH_MM = 210f
        const val PAGE_HEIGHT_MM = 297f
        const val MIN_BLOCK_WIDTH_MM = 10f
        const val MIN_LOGO_WIDTH_MM = 10f
        const val MIN_HEADER_WIDTH_MM = 30f
        const val MIN_BODY_WIDTH_MM = 120f
        const val MAX_BODY_WIDTH_MM = 200f
        const val MIN_FIRST_BODY_HEIGHT_MM = 90f
        const val DEFAULT_BODY_LEFT_MM = 25f
        const val DEFAULT_BODY_WIDTH_MM = 165f
        const val MARGIN_MM = 5f
    }
}
