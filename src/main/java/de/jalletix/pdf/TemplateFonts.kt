package de.jalletix.pdf

import org.apache.pdfbox.pdmodel.font.PDFont

/** Per-document resolved fonts. */
data class TemplateFonts(
    val body: FamilyFonts,
    val head: FamilyFonts,
    val mono: PDFont,
)
