/*
 * Carries four PDFBox fonts as one value, one per typeface variant.
 */
package de.jalletix.pdf

import org.apache.pdfbox.pdmodel.font.PDFont

data class LoadedFonts(
    val regular: PDFont,
    val medium: PDFont,
    val semiBold: PDFont,
    val mono: PDFont,
)
