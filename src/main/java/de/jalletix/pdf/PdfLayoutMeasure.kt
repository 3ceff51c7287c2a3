package de.jalletix.pdf

import de.jalletix.model.invoice.PdfLayoutBlock

/**
 * Ergebnis der Messung: wo jeder Block auf der ersten Seite und auf den
 * Folgeseiten gelandet ist. Koordinaten sind Millimeter.
 */
data class PdfLayoutMeasure(
    val first: List<PdfBlockRect>,
    val follow: List<PdfBlockRect>,
    val pageCount: Int,
    val notes: List<String> = emptyList(),
    val letterpaper: Boolean = false,
    val logoAvailable: Boolean = false,
    /** true ⇔ Handelsregister und Vertretung passten nicht mehr in die Fusszeile. */
    val registerDropped: Boolean = false,
    /** Oberkante der Empfaengerzeilen im Adressfenster, falls gemessen. */
    val addressTextTopMm: Float? = null
) {
    /**
     * Searches only the first-page rects, hidden ones included; if a block occurs twice, the first
     * entry wins.
     */
    fun rect(block: PdfLayoutBlock): PdfBlockRect? = first.firstOrNull { it.block == block }
    /**
     * Same lookup over the follow-page rects.
     */
    fun followRect(block: PdfLayoutBlock): PdfBlockRect? = follow.firstOrNull { it.block == block }

    companion object {
        /**
         * No blocks, one page, no notes and no flags, so validating it yields no issues.
         */
        val EMPTY = PdfLayoutMeasure(emptyList(), emptyList(), 1)
    }
}
