/*
 * Loads the body, head and mono fonts into one PDFBox document from classpath resources under
 * fonts/ and groups them as a TemplateFonts value.
 */
package de.jalletix.pdf

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.font.PDFont

object PdfFonts {

    fun load(document: PDDocument, body: FontFamily, head: FontFamily): TemplateFonts {
        // Jede Schriftdatei wird pro Dokument nur einmal eingebettet
        val cache = HashMap<String, PDFont>()
        // The cache is keyed by file name and lives only for this call, so weights or families
        // that name the same file share one PDFont within a document.
        fun one(file: String): PDFont = cache.getOrPut(file) { loadOne(document, file) }
        fun family(f: FontFamily) = FamilyFonts(
            regular = one(f.regular),
            medium = one(f.medium),
            bold = one(f.bold),
        )
        return TemplateFonts(
            body = family(body),
            head = family(head),
            mono = one("GeistMono-Regular.ttf"),
        )
    }

    private fun loadOne(document: PDDocument, fileName: String): PDFont {
        // A missing resource fails with IllegalStateException from error instead of falling back
        // to another font.
        val stream = PdfFonts::class.java.classLoader.getResourceAsStream("fonts/$fileName")
            ?: error("PDF font resource not found on classpath: fonts/$fileName")
        val bytes = stream.use { it.readBytes() }
        return FontToUnicode.load(document, bytes)
    }
}
