package de.jalletix.pdf

/**
 * Das Briefpapier: ein Hintergrund für die erste Seite und optional einer für die
 * Folgeseiten.
 */
class PdfLetterpaper(
    val first: PdfBackground,
    val follow: PdfBackground? = null,
    val area: PdfContentArea = PdfContentArea(),
    val showReturnLine: Boolean = false,
    val mandatoryFooter: Boolean = false,
    /** Die Bankverbindung steht bereits auf dem Briefpapier. */
    val bankDetailsPrinted: Boolean = true,
)
