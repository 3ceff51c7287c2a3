package de.jalletix.pdf

import org.apache.pdfbox.pdmodel.font.PDFont

/** The three weights of one family, resolved to embedded PDFonts. */
data class FamilyFonts(val regular: PDFont, val medium: PDFont, val bold: PDFont)
