package de.jalletix.pdf

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.font.PDFont

/**
 * The bundled Geist typefaces. The font bytes ship as classpath resources and are
 * embedded into the given document via [FontToUnicode.load].
 */
internal object GeistFonts {
    private const val RESOURCE_DIR = "fonts"

    /** Loads Geist Regular, Medium, SemiBold and Geist Mono Regular into [document]. */
    fun load(document: PDDocument): LoadedFonts = LoadedFonts(
        regular = loadOne(document, "Geist-Regular.ttf"),
        medium = loadOne(document, "Geist-Medium.ttf"),
        semiBold = loadOne(document, "Geist-SemiBold.ttf"),
        mono = loadOne(document, "GeistMono-Regular.ttf"),
    )

    /**
     * A missing resource throws IllegalStateException, so font loading fails outright rather than
     * falling back.
     */
    private fun loadOne(document: PDDocument, fileName: String): PDFont {
        val bytes = GeistFonts::class.java.classLoader
            .getResourceAsStream("$RESOURCE_DIR/$fileName")
            ?.use { it.readBytes() }
            ?: error("PDF font resource not found on classpath: $RESOURCE_DIR/$fileName")
        // Embedded whole, not subset; only the ToUnicode completion is best-effort.
        return FontToUnicode.load(document, bytes)
    }
}
