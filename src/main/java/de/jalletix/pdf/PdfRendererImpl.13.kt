/*
 * Declares private holder types for planning sender text, a paper footer's lines and size,
 * bank-detail placement and rows of totals.
 */
package de.jalletix.pdf

class PdfRendererImpl : PdfRenderer {

    private class SenderPlan(val size: Float, val lines: List<String>)

    private class PaperFooter(
        val lines: List<String>,
        val size: Float,
        val hasIban: Boolean,
        val tier: Int
    ) {
        val lineHeight: Float get() = size + 1.6f
        /**
         * Each line takes size plus 1.6, and 4.0 is added once: three lines at size 8 give 3 × 9.6
         * + 4.0 = 32.8.
         */
        val height: Float get() = lines.size * lineHeight + 4.0f
    }

    private class PaperPlan(
        val geo: Geo,
        val footer: PaperFooter?,
        val bankPrinted: Boolean,
        val bankMoved: Boolean,
        val reduced: Boolean
    )

    private data class TotalsRow(val label: String, val value: String, val bold: Boolean = false)
}
