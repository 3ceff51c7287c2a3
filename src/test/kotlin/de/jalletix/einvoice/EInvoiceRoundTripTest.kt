/*
 * Writes the sample invoice as XRechnung CII, as XRechnung UBL and as a ZUGFeRD PDF, saves each to
 * a temporary file, reads the bytes back and compares the parsed result with what was written. The
 * two XML tests share roundTrip, which also requires the read-back validation report to hold no
 * errors. The PDF test first renders the visible invoice with PdfRendererImpl, hands those bytes
 * to writeZugferd, and then checks a smaller set of fields.
 */
package de.jalletix.einvoice

import de.jalletix.einvoice.desktop.MustangEInvoiceReader
import de.jalletix.einvoice.desktop.MustangEInvoiceWriter
import de.jalletix.pdf.PdfBranding
import de.jalletix.pdf.PdfDocumentOptions
import de.jalletix.pdf.PdfRendererImpl
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class EInvoiceRoundTripTest {
    private val writer = MustangEInvoiceWriter()
    private val reader = MustangEInvoiceReader()
    /**
     * Files are written into this temporary directory and read back from disk, so the test also
     * covers the written file.
     */
    private val dir = createTempDirectory("einvoice").toFile()

    private fun roundTrip(format: EInvoiceFormat, fileName: String): ParsedEInvoice {
        val doc = SampleInvoice.build()
        val file = File(dir, fileName).apply { writeBytes(writer.writeXml(doc, format)) }
        // read returns null for input it does not take as an e-invoice; assertNotNull then fails
        // the test, and otherwise it yields the non-null result.
        val parsed = assertNotNull(reader.read(file.readBytes(), file.name))
        assertEquals(format, parsed.format)
        // The issue list is the failure message, so a failing run names the broken rules.
        assertTrue(parsed.report.isValid(), parsed.report.issues.toString())
        assertEquals(doc.number, parsed.document.number)
        assertEquals(doc.totals, parsed.document.totals)
        assertEquals(doc.seller.vatId, parsed.document.seller.vatId)
        // The Leitweg ID is expected back as the buyer reference; a missing one would be compared
        // with the empty string.
        assertEquals(doc.buyer.leitwegId ?: "", parsed.document.buyer.buyerReference)
        assertEquals(doc.servicePeriod, parsed.document.servicePeriod)
        assertEquals(doc.paymentTerms?.iban, parsed.document.paymentTerms?.iban)
        // Only the line net amounts are compared, in order; names, quantities and prices are not
        // checked here.
        assertEquals(doc.lines.map { it.net }, parsed.document.lines.map { it.net })
        return parsed
    }

    @Test
    fun `XRechnung CII is written, read back and validates`() {
        roundTrip(EInvoiceFormat.XRECHNUNG_CII, "RE-2026-0042.xml")
    }

    @Test
    fun `XRechnung UBL is written, read back and validates`() {
        roundTrip(EInvoiceFormat.XRECHNUNG_UBL, "RE-2026-0042-ubl.xml")
    }

    @Test
    fun `ZUGFeRD PDF carries the CII invoice and reads back`() {
        val doc = SampleInvoice.build()
        // The visible PDF comes from the normal renderer with default branding, and writeZugferd
        // takes it together with the invoice data.
        val visual = PdfRendererImpl().render(doc, PdfDocumentOptions(titleWord = "Rechnung"), PdfBranding())
        val file = File(dir, "RE-2026-0042.pdf").apply { writeBytes(writer.writeZugferd(visual, doc)) }
        val parsed = assertNotNull(reader.read(file.readBytes(), file.name))
        assertEquals(EInvoiceFormat.ZUGFERD_EN16931, parsed.format)
        assertEquals(doc.number, parsed.document.number)
        // Only number, grand total and seller name are compared here, and unlike roundTrip the
        // validation report is not checked.
        assertEquals(doc.totals.grandTotal, parsed.document.totals.grandTotal)
        assertEquals(doc.seller.name, parsed.document.seller.name)
    }
}
