package de.jalletix.pdf

/**
 * Pro-Dokument-Anpassungen für den Renderer: Titelwort ("Angebot", "Rechnung", …)
 * und weitere Schalter.
 */
data class PdfDocumentOptions(
    val titleWord: String,
    /** false → ohne Preise (preisabhängige Spalten entfallen) */
    val showPrices: Boolean = true,
    /** frei editierter Einleitungstext */
    val introText: String? = null,
    /** frei editierter Schluss-/Hinweistext */
    val closingText: String? = null,
    val draftWatermark: Boolean = false,
    val customerNumber: String? = null,
)
