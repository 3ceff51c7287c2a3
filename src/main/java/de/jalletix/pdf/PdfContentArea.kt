package de.jalletix.pdf

/**
 * Content area of a page: margins in millimetres. [firstTopMm] and
 * [followTopMm] are the top edges of the body on the first and following
 * pages, [bottomMm] is the lower limit of the body measured from the top of
 * the page, [leftMm] and [rightMm] are the side margins.
 */
data class PdfContentArea(
    val firstTopMm: Float = 50f,
    val followTopMm: Float = 27f,
    val bottomMm: Float = 270f,
    val leftMm: Float = 25f,
    val rightMm: Float = 20f,
) {
    /**
     * Like [constrained], but with the older, more lenient limits: the side
     * margins may go down to 0 mm and the bottom may reach the page edge.
     */
    fun constrainedV1(): PdfContentArea {
        val first = firstTopMm.coerceIn(10f, 200f)
        val follow = followTopMm.coerceIn(MIN_EDGE_MM, 200f)
        val bottom = bottomMm.coerceIn(
            maxOf(first + MIN_FIRST_HEIGHT_MM, follow + MIN_FOLLOW_HEIGHT_MM),
            297f,
        )
        val left = leftMm.coerceIn(0f, 80f)
        val right = rightMm.coerceIn(0f, minOf(80f, 210f - left - MIN_WIDTH_MM))
        return PdfContentArea(
            firstTopMm = first,
            followTopMm = follow,
            bottomMm = bottom,
            leftMm = left,
            rightMm = right,
        )
    }

    /**
     * Clamps every margin into a usable range, keeping the minimum body
     * heights on first and following pages and the minimum text width.
     */
    fun constrained(): PdfContentArea {
        val first = firstTopMm.coerceIn(10f, 200f)
        val follow = followTopMm.coerceIn(MIN_EDGE_MM, 200f)
        // The lower bound keeps both minimum body heights; defaults give max(50 + 90, 27 + 60) =
        // 140. With first and follow capped at 200 it is at most 290, under 292, so the range is
        // never empty.
        val bottom = bottomMm.coerceIn(
            maxOf(first + MIN_FIRST_HEIGHT_MM, follow + MIN_FOLLOW_HEIGHT_MM),
            292f,
        )
        val left = leftMm.coerceIn(MIN_EDGE_MM, 80f)
        // This keeps the text column at least 120 mm on a 210 mm page: left 25 allows right up to
        // 65. Since left is at most 80, the upper limit is at least 10, above MIN_EDGE_MM.
        val right = rightMm.coerceIn(
            MIN_EDGE_MM,
            minOf(80f, 210f - left - MIN_WIDTH_MM),
        )
        return PdfContentArea(
            firstTopMm = first, followTopMm = follow, bottomMm = bottom,
            leftMm = left, rightMm = right,
        )
    }

    companion object {
        const val MIN_EDGE_MM = 5f
        const val MIN_WIDTH_MM = 120f          // minimum text column width
        const val MIN_FIRST_HEIGHT_MM = 90f    // minimum body height on the first page
        const val MIN_FOLLOW_HEIGHT_MM = 60f
    }
}
