/*
 * Tests sales documents end to end on a SalesCompany built in the test's own temporary root.
 * Drafts get lines and are finalized into numbered documents. Those documents are then posted to
 * the journal, exported as PDF, XRechnung XML and a bulk zip, converted from quotes, corrected,
 * dunned or refused by the licence check. A new SalesCompany in each test is why every test can
 * expect its first invoice to be RE-2026-0001. The helpers build Money from decimal strings,
 * unwrap an Outcome or fail, and pull plain text out of PDF bytes for substring checks.
 */
package de.jalletix.domain.sales

import de.jalletix.core.error.Outcome
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.domain.numbering.NumberSequenceDocType
import java.io.File
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.LocalDate
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.io.TempDir

class SalesJobsTest {
    /**
     * JUnit injects a new temporary directory for each test instance, and it serves as the
     * company's workspace root.
     */
    @TempDir lateinit var root: File

    /**
     * Parses the amount with Decimal so assertions compare Money values, e.g. "291.50", rather
     * than formatted strings.
     */
    private fun eur(s: String) = Money.of(Decimal.parse(s))

    /**
     * Returns the Success value, or throws through error() with the Failure's error in the
     * message, so a failed step stops the test with its reason.
     */
    private fun <T> Outcome<T>.ok(): T = when (this) {
        is Outcome.Success -> value
        is Outcome.Failure -> error("failed: $error")
    }

    /**
     * Loads the bytes with PDFBox, extracts all page text and closes the document through use;
     * amounts appear in the PDF's German format, e.g. "291,50".
     */
    private fun pdfText(bytes: ByteArray): String = Loader.loadPDF(bytes).use { PDFTextStripper().getText(it) }

    @Test
    fun `an invoice at 19 and 7 percent finalizes with the next number, posts and exports PDF and XRechnung`() {
        val c = SalesCompany(root)
        val draft = c.draft(
            NumberSequenceDocType.RECHNUNG,
            c.line(1, "Elektroinstallation", "2", "100.00", 19),
            c.line(2, "Fachbuch", "1", "50.00", 7),
        )
        // The XRechnung format and buyer reference are saved on the header before finalizing,
        // because the later XML validation and export work on the finalized document.
        val invoice = c.finalized(
            c.drafts.saveHeader(draft.copy(exportFormat = SalesExportFormat.XRECHNUNG, buyerReference = "04011000-12345-67")),
        )

        assertEquals("RE-2026-0001", invoice.number)
        assertEquals(SalesDocStatus.FINALIZED, invoice.status)
        // 2 × 100.00 at 19 % gives 38.00 tax and 1 × 50.00 at 7 % gives 3.50, so net 250.00, tax
        // 41.50 and gross 291.50.
        assertEquals(eur("250.00"), invoice.subtotalNet)
        assertEquals(eur("41.50"), invoice.taxTotal)
        assertEquals(eur("291.50"), invoice.grandTotal)
        assertTrue(invoice.hash != null && invoice.snapshotJson != null)
        // A second finalize takes the next number of the same sequence, 0002.
        val next = c.finalized(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Wartung", "1", "10.00", 19)))
        assertEquals("RE-2026-0002", next.number)

        // One balanced journal entry and one open item of the gross amount.
        val db = c.session.requireDb()
        // single() also asserts that finalizing wrote exactly one entry for this document.
        val entry = db.accountingQueries.selectJournalEntriesBySource("SALES_DOCUMENT", invoice.id).executeAsList().single()
        val lines = db.accountingQueries.selectLinesByEntry(entry.id).executeAsList()
        // Debits and credits each sum to the gross 291.50, so the entry balances at the invoice
        // total.
        assertEquals(eur("291.50"), lines.fold(Money.zero()) { a, l -> a + l.debit })
        assertEquals(eur("291.50"), lines.fold(Money.zero()) { a, l -> a + l.credit })
        assertEquals(eur("291.50"), db.accountingQueries.selectOpenItemBySalesDocument(invoice.id).executeAsOne().original_amount)

        val text = pdfText(c.export.renderPdf(invoice))
        assertTrue("RE-2026-0001" in text, text)
        assertTrue("291,50" in text, text)
        assertTrue("fällig am 24.03.2026" in text, text)

        assertTrue(c.export.validate(invoice).isValid(), c.export.validate(invoice).issues.toString())
        val xml = c.export.exportXml(invoice).ok().decodeToString()
        // Accepts the number either as the CII ram:ID element or anywhere in the XML.
        assertTrue("<ram:ID>RE-2026-0001</ram:ID>" in xml || "RE-2026-0001" in xml)
        assertTrue("291.50" in xml)

        val zip = ZipInputStream(ByteArrayInputStream(c.export.renderBulkZip(listOf(invoice, next))))
        // Reads entries until nextEntry returns null; two invoices must give two zip entries.
        val names = generateSequence { zip.nextEntry?.name }.toList()
        assertEquals(2, names.size, names.toString())
    }

    /**
     * Checks that a refused finalize consumes no number and that finalizing is one-way.
     */
    @Test
    fun `a draft without customer is refused without taking a number, and a finalized invoice cannot be finalized again`() {
        val c = SalesCompany(root)
        // createDraft is called without a customer id here, so the draft has lines but no
        // customer.
        val noCustomer = c.drafts.recalculate(
            c.drafts.createDraft(NumberSequenceDocType.RECHNUNG), listOf(c.line(1, "Montage", "1", "10.00", 19)),
        )
        val refused = c.finalizer.finalize(noCustomer.id)
        assertIs<Outcome.Failure>(refused)
        assertTrue("Kein Kunde ausgewählt." in refused.error.why, refused.error.why)
        // The stored draft still has no number after the refusal, which is why the next invoice
        // below still gets 0001.
        assertNull(SalesRepository.findById(c.session.requireDb(), noCustomer.id)!!.number)

        val invoice = c.finalized(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Montage", "1", "10.00", 19)))
        assertEquals("RE-2026-0001", invoice.number)
        // The already finalized invoice is refused on a second finalize.
        assertIs<Outcome.Failure>(c.finalizer.finalize(invoice.id))
    }

    @Test
    fun `a quote converts into an order and an invoice draft carrying its lines and totals`() {
        val c = SalesCompany(root)
        // 3 × 80.00 = 240.00 net plus 19 % (45.60) gives 285.60, the total the invoice draft must
        // carry.
        val quote = c.finalized(c.draft(NumberSequenceDocType.ANGEBOT, c.line(1, "Beratung", "3", "80.00", 19)))
        assertTrue(quote.number!!.startsWith("AN-2026-"))

        val order = c.conversions.quoteToOrder(quote.id).ok()
        assertEquals(NumberSequenceDocType.AUFTRAGSBESTAETIGUNG, order.docType)
        assertEquals(quote.id, order.sourceDocumentId)

        // The invoice draft is drawn from the quote itself, not from the order, and stays a DRAFT
        // until finalized.
        val invoiceDraft = c.conversions.toInvoiceDraft(quote.id).ok()
        assertEquals(NumberSequenceDocType.RECHNUNG, invoiceDraft.docType)
        assertEquals(SalesDocStatus.DRAFT, invoiceDraft.status)
        assertEquals(eur("285.60"), invoiceDraft.grandTotal)
        assertEquals(listOf("Beratung"), invoiceDraft.lines.map { it.name })
        assertTrue(c.finalized(invoiceDraft).number!!.startsWith("RE-2026-"))
    }

    @Test
    fun `past the trial an invoice is refused with LICENSE_REQUIRED while a credit note and a dunning letter finalize`() {
        val c = SalesCompany(root)
        val cancelled = c.finalized(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Montage", "1", "100.00", 19)))
        val open = c.finalized(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Wartung", "1", "200.00", 19)))

        // Moving the fixture clock 30 days ahead passes the trial, so new invoices are refused
        // from here on.
        c.clock.at += 30.days
        val refused = c.finalizer.finalize(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Montage", "1", "50.00", 19)).id)
        assertIs<Outcome.Failure>(refused)
        assertEquals("LICENSE_REQUIRED", refused.error.code)

        // A full storno of the 100.00 invoice yields a credit note of 119.00 gross and marks the
        // original CANCELLED.
        val storno = c.finalized(c.corrections.createCorrectionDraft(cancelled.id, "Storno", fullStorno = true).ok())
        assertEquals(NumberSequenceDocType.GUTSCHRIFT, storno.docType)
        assertEquals(eur("119.00"), storno.grandTotal)
        assertEquals(SalesDocStatus.CANCELLED, SalesRepository.findById(c.session.requireDb(), cancelled.id)!!.status)

        // The dunning run proposes the open invoice, 16 days past due, at the 14-day level.
        c.dunning.seedDefaultLevels()
        val proposal = c.dunning.proposeDunningRun().single()
        assertEquals(open.id, proposal.invoice.id)
        // 30 days on and 16 days overdue puts the due date 14 days after finalizing; only the
        // uncancelled invoice is proposed.
        assertEquals(16L, proposal.overdueDays)
        val letter = c.finalized(c.dunning.createDunningDraft(open.id, proposal.suggestedLevel!!).ok())
        assertEquals(NumberSequenceDocType.MAHNUNG, letter.docType)
        // markSent moves the finalized letter to SENT.
        c.dunning.markSent(letter.id)
        assertEquals(SalesDocStatus.SENT, SalesRepository.findById(c.session.requireDb(), letter.id)!!.status)
    }

    @Test
    fun `a dunning letter's PDF names no correction and no zero-rate notice for its 0 percent lines`() {
        val c = SalesCompany(root)
        val open = c.finalized(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Wartung", "1", "200.00", 19)))
        c.clock.at += 30.days
        c.dunning.seedDefaultLevels()
        // The letter is created from the level proposed for the only overdue invoice.
        val draft = c.dunning.createDunningDraft(open.id, c.dunning.proposeDunningRun().single().suggestedLevel!!).ok()
        // The editor saves the letter's lines at 0 % as it saves every draft.
        val saved = c.drafts.recalculate(draft, draft.lines.map { c.line(it.position, it.name, "1", it.unitPrice.toPlainString(), 0) })
        val text = pdfText(c.export.renderPdf(c.finalized(saved)))
        // The letter's PDF refers to the open amount by the original invoice number.
        assertTrue("Offener Betrag ${open.number}" in text, text)
        assertTrue("Korrektur" !in text && "Nullsteuersatz" !in text, text)
    }

    /**
     * Quantity 0 counts as missing, and the message names the line's position.
     */
    @Test
    fun `an invoice with a line of quantity 0 is refused for the missing quantity`() {
        val c = SalesCompany(root)
        val draft = c.draft(
            NumberSequenceDocType.RECHNUNG,
            c.line(1, "Montage", "1", "10.00", 19),
            c.line(2, "Wartung", "0", "20.00", 19),
        )
        val refused = c.finalizer.finalize(draft.id)
        assertIs<Outcome.Failure>(refused)
        assertTrue("Position 2: Menge fehlt." in refused.error.why, refused.error.why)
    }

    @Test
    fun `a quote's header discount is kept in the order and in the invoice drawn from it`() {
        val c = SalesCompany(root)
        // The 10 % discount is set on the header before recalculating, so it applies to the
        // quote's total.
        val draft = c.drafts.createDraft(NumberSequenceDocType.ANGEBOT, c.customerId)
            .copy(documentDiscountPercent = Decimal.parse("10"))
        val quote = c.drafts.recalculate(draft, listOf(c.line(1, "Beratung", "3", "80.00", 19)))
        // 240.00 less 10 % is 216.00 net; 19 % tax of 41.04 gives 257.04.
        assertEquals(eur("257.04"), quote.grandTotal)

        val order = c.conversions.quoteToOrder(quote.id).ok()
        assertEquals(eur("257.04"), order.grandTotal)
        // The invoice draft is drawn from the order here and still carries the discounted 257.04.
        assertEquals(eur("257.04"), c.conversions.toInvoiceDraft(order.id).ok().grandTotal)
    }
}
