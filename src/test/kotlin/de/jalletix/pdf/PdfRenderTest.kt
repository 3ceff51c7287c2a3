/*
 * Renders invoices and a report to PDF bytes, writes them to a temporary directory and reads each
 * page's text back with PDFBox, so assertions work on what a reader would extract. Amounts are
 * checked in German notation, such as 357,00. manyLines stretches the sample invoice to force page
 * breaks, and the letterpaper test reuses letterpaperPdf from LetterpaperFilesTest.
 * PdfLayoutCheckTest does not render at all: it measures block positions and feeds them to
 * PdfLayoutValidator.
 */
package de.jalletix.pdf

import de.jalletix.einvoice.SampleInvoice
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.PdfBlockPlacement
import de.jalletix.model.invoice.PdfLayout
import de.jalletix.model.invoice.PdfLayoutBlock
import kotlinx.datetime.LocalDate
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PdfRenderTest {
    private val renderer: PdfRenderer = PdfRendererImpl()
    private val dir = createTempDirectory("pdf").toFile()
    /**
     * Shared base options; tests vary them with copy.
     */
    private val options = PdfDocumentOptions(titleWord = "Rechnung")

    /** Writes the PDF to a file and returns the text of each page, read back with PDFBox. */
    private fun pagesOf(bytes: ByteArray, name: String): List<String> {
        val file = File(dir, name).apply { writeBytes(bytes) }
        // Setting start and end page to the same number extracts one page at a time, so each list
        // entry holds only that page's text.
        return Loader.loadPDF(file).use { pdf ->
            (1..pdf.numberOfPages).map { p -> PDFTextStripper().apply { startPage = p; endPage = p }.getText(pdf) }
        }
    }

    /**
     * Copies the first line n times with new ids and names but leaves totals and tax summary
     * untouched. The total therefore stays 357,00 while every line shows 200,00, so 357,00 can
     * only come from the totals block.
     */
    private fun manyLines(n: Int): InvoiceDocument = SampleInvoice.build().let { doc ->
        doc.copy(lines = (1..n).map { i -> doc.lines[0].copy(id = "$i", name = "Position $i") })
    }

    @Test
    fun `an invoice renders with its number and total`() {
        val text = pagesOf(renderer.render(SampleInvoice.build(), options, PdfBranding()), "invoice.pdf").joinToString("\n")
        assertContains(text, "RE-2026-0042")
        assertContains(text, "357,00")
        assertContains(text, "Muster Werkstatt GmbH")
    }

    @Test
    fun `renderVersion 1 documents go through the legacy renderer`() {
        // Selects the legacy path through the branding's render version; the test then checks only
        // that number and total still appear.
        val branding = PdfBranding(renderVersion = PdfBranding.LEGACY_RENDER_VERSION, template = PdfTemplate.KLASSISCH)
        val text = pagesOf(renderer.render(SampleInvoice.build(), options, branding), "legacy.pdf").joinToString("\n")
        assertContains(text, "RE-2026-0042")
        assertContains(text, "357,00")
    }

    @Test
    fun `a long invoice breaks onto further pages and totals once at the end`() {
        val pages = pagesOf(renderer.render(manyLines(60), options, PdfBranding()), "long.pdf")
        // 60 lines must not fit on one page.
        assertTrue(pages.size > 1)
        assertContains(pages.last(), "357,00")
        // The total must be absent from the first page and present on the last, after the final
        // position.
        assertFalse(pages.first().contains("357,00"))
        assertContains(pages.last(), "Position 60")
    }

    @Test
    fun `every template renders and a draft carries the watermark`() {
        // Each template must show the draft watermark and the total; every run writes its own
        // file, named after the template.
        for (t in PdfTemplate.entries) {
            val text = pagesOf(renderer.render(SampleInvoice.build(), options.copy(draftWatermark = true), PdfBranding(template = t)), "$t.pdf")
                .joinToString("\n")
            assertContains(text, "ENTWURF", message = t.name)
            assertContains(text, "357,00", message = t.name)
        }
    }

    @Test
    fun `without prices no amounts are printed`() {
        // 100,00 is the unit price of both lines and 357,00 the total; neither may appear, while
        // line names such as Beratung still do.
        val text = pagesOf(renderer.render(SampleInvoice.build(), options.copy(titleWord = "Lieferschein", showPrices = false), PdfBranding()), "delivery.pdf")
            .joinToString("\n")
        assertContains(text, "Beratung")
        assertFalse(text.contains("357,00"))
        assertFalse(text.contains("100,00"))
    }

    @Test
    fun `an imported PDF letterpaper lies under the invoice on every page`() {
        val paperPdf = letterpaperPdf("Briefbogen Muster")
        // kindOf must recognise the generated paper as PDF before it is used.
        assertEquals(PdfBackgroundKind.PDF, LetterpaperFiles.kindOf(paperPdf))
        val background = PdfBackground(paperPdf, PdfBackgroundKind.PDF)
        // The same background serves first and follow pages, so every page of the long invoice
        // should carry it.
        val branding = PdfBranding(letterpaper = PdfLetterpaper(first = background, follow = background))
        val pages = pagesOf(renderer.render(manyLines(60), options, branding), "letterpaper.pdf")
        assertTrue(pages.size > 1)
        // The paper's text can be extracted from each page, so the paper ends up in the page as
        // PDF content, not as a flat image.
        pages.forEach { assertContains(it, "Briefbogen Muster") }
        assertContains(pages.last(), "357,00")
    }

    @Test
    fun `a report PDF shows its title, figures and table`() {
        val doc = ReportPdfDocument(
            title = "Einnahmenüberschussrechnung 2026",
            subtitle = "01.01.2026 – 31.12.2026",
            companyName = "Muster Werkstatt GmbH",
            facts = listOf("Zeitraum" to "2026"),
            kpis = listOf(ReportPdfKpi("Gewinn", "12.345,67 €")),
            tables = listOf(ReportPdfTable("Erlöse", listOf(ReportPdfColumn("Konto"), ReportPdfColumn("Betrag", align = ReportAlign.RIGHT)),
                listOf(ReportPdfRow(listOf("8400 Erlöse 19 %", "20.000,00")), ReportPdfRow(listOf("Summe", "20.000,00"), ReportRowStyle.TOTAL)))),
            notes = listOf("Vorläufige Auswertung."),
            createdOn = LocalDate(2026, 12, 16),
        )
        val text = pagesOf(ReportPdfWriter.render(doc), "report.pdf").joinToString("\n")
        assertContains(text, "Einnahmenüberschussrechnung 2026")
        assertContains(text, "12.345,67")
        assertContains(text, "8400 Erlöse 19 %")
        // Counts occurrences by splitting on the note: it must appear exactly once.
        assertEquals(1, text.split("Vorläufige Auswertung.").size - 1)
    }
}

class PdfLayoutCheckTest {
    private val renderer = PdfRendererImpl()
    private val options = PdfDocumentOptions(titleWord = "Rechnung")

    @Test
    fun `the default layout measures without blocking issues, an info block moved into the address window blocks`() {
        // The first component of the measurement must list some blocks, and the default layout
        // must produce no blocking issue.
        val fine = renderer.measureLayout(SampleInvoice.build(), options, PdfBranding())
        assertTrue(fine.first.isNotEmpty())
        assertFalse(PdfLayoutValidator.hasBlocking(PdfLayoutValidator.validate(fine)))

        // Moves the info block to xMm 25, yMm 50, which the test name places inside the address
        // window.
        val moved = PdfLayout().with(PdfLayoutBlock.INFO_BLOCK, PdfBlockPlacement(xMm = 25f, yMm = 50f))
        val measure = renderer.measureLayout(SampleInvoice.build(), options, PdfBranding(layout = moved))
        val issues = PdfLayoutValidator.validate(measure)
        assertTrue(PdfLayoutValidator.hasBlocking(issues), issues.toString())
        // An overlap may name the info block on either side, so both block and other are checked.
        assertTrue(issues.any { it.block == PdfLayoutBlock.INFO_BLOCK || it.other == PdfLayoutBlock.INFO_BLOCK }, issues.toString())
    }
}
