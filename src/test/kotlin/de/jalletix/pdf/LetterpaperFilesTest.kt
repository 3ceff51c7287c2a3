/*
 * Tests LetterpaperFiles, which inspects, splits, extracts text from and probes imported
 * letterpaper, on PDFs that letterpaperPdf builds with PDFBox. letterpaperPdf is internal so that
 * PdfRenderTest can reuse the same generated paper.
 */
package de.jalletix.pdf

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A letterpaper PDF with [text] near the top left of each page, written to a file and read back. */
internal fun letterpaperPdf(text: String, pages: Int = 1, size: PDRectangle = PDRectangle.A4): ByteArray {
    val out = ByteArrayOutputStream()
    PDDocument().use { pdf ->
        val font = PDType0Font.load(pdf, PdfRenderTest::class.java.getResourceAsStream("/fonts/Geist-Regular.ttf")!!)
        // Adds one page per count, each carrying the same text.
        repeat(pages) {
            val page = PDPage(size).also(pdf::addPage)
            // PDF coordinates start at the bottom left, so size.height - 40 puts the baseline 40
            // pt below the top edge, 60 pt in from the left, in a 14 pt font.
            PDPageContentStream(pdf, page).use { cs ->
                cs.beginText(); cs.setFont(font, 14f); cs.newLineAtOffset(60f, size.height - 40f); cs.showText(text); cs.endText()
            }
        }
        pdf.save(out)
    }
    val file = File(createTempDirectory("letterpaper").toFile(), "paper.pdf").apply { writeBytes(out.toByteArray()) }
    return file.readBytes()
}

class LetterpaperFilesTest {

    @Test
    fun `an A4 letterpaper is accepted, split to its first two pages and its text found`() {
        val bytes = letterpaperPdf("Briefbogen Muster", pages = 3)
        val inspection = LetterpaperFiles.inspect(bytes)
        assertEquals(PdfBackgroundKind.PDF, inspection.kind)
        assertEquals(3, inspection.pageCount)
        // Three pages go in, but splitPages returns only the first two.
        assertEquals(2, LetterpaperFiles.splitPages(bytes).size)
        // extractText can return null, hence orEmpty.
        assertContains(LetterpaperFiles.extractText(bytes).orEmpty(), "Briefbogen Muster")
    }

    @Test
    fun `a Letter-size PDF and a file that is no PDF or image are refused`() {
        // Letter size is refused even though it is a valid PDF, and so is input that is neither
        // PDF nor image.
        assertFailsWith<LetterpaperRejected> { LetterpaperFiles.inspect(letterpaperPdf("Letter", size = PDRectangle.LETTER)) }
        assertFailsWith<LetterpaperRejected> { LetterpaperFiles.inspect("hello".toByteArray()) }
    }

    @Test
    fun `artwork is found where the letterpaper prints and not on blank paper`() {
        val background = PdfBackground(letterpaperPdf("Briefbogen Muster"), PdfBackgroundKind.PDF)
        // The text sits about 21 mm from the left and 14 mm from the top; the test expects the
        // first area to touch it and the second, blank area not to.
        assertTrue(LetterpaperFiles.artworkTouches(background, 15f, 5f, 80f, 15f))
        assertFalse(LetterpaperFiles.artworkTouches(background, 20f, 150f, 100f, 50f))
    }
}
