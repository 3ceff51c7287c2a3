/*
 * Builds receipt PDFs in memory with PDFBox, so import tests get a real text layer without fixture
 * files.
 */
package de.jalletix.domain.purchases

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import java.io.ByteArrayOutputStream

/** A one-page PDF whose text layer holds [lines], as a scanned-and-OCRed or printed receipt would. */
internal fun receiptPdf(vararg lines: String): ByteArray = PDDocument().use { doc ->
    val page = PDPage()
    doc.addPage(page)
    PDPageContentStream(doc, page).use { cs ->
        cs.beginText()
        // Helvetica is one of the standard 14 fonts, so nothing has to be embedded in the PDF.
        cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 11f)
        // With a leading of 16 points, each newLine steps down 16 points, starting 50 points from
        // the left and 740 points above the page bottom.
        cs.setLeading(16f)
        cs.newLineAtOffset(50f, 740f)
        lines.forEach { cs.showText(it); cs.newLine() }
        cs.endText()
    }
    // The document is saved while still inside use; after the block it would already be closed.
    ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
}
