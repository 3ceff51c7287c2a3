/*
 * Runs end-to-end sales flows against a SalesCompany in a JUnit temp folder. It covers draft
 * autosave, the invoice list with effective status, and manual payments. It also covers order
 * conversions into progress, final and collective invoices, recurring templates, and the booking
 * preview with ZUGFeRD export. Each test builds its own company, and documents are finalized
 * before payments or conversions use them. The ok helper unwraps an Outcome or throws with its
 * error.
 */
package de.jalletix.domain.sales

import de.jalletix.core.error.Outcome
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.domain.banking.OverpaymentChoice
import de.jalletix.domain.numbering.NumberSequenceDocType
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDate
import org.apache.pdfbox.Loader
import org.junit.jupiter.api.io.TempDir

class SalesFlowsTest {
    /**
     * JUnit creates and removes this folder for each test; SalesCompany puts the registry and
     * company files in it.
     */
    @TempDir lateinit var root: File

    private fun eur(s: String) = Money.of(Decimal.parse(s))

    private fun <T> Outcome<T>.ok(): T = when (this) {
        is Outcome.Success -> value
        is Outcome.Failure -> error("failed: $error")
    }

    @Test
    fun `a draft autosaves its lines and totals, is listed as unsaved and only a draft can be deleted`() {
        val c = SalesCompany(root)
        val draft = c.draft(NumberSequenceDocType.ANGEBOT, c.line(1, "Planung", "4", "75.00", 19))
        val stored = SalesRepository.findById(c.session.requireDb(), draft.id)!!
        assertEquals(listOf("Planung"), stored.lines.map { it.name })
        // 4 × 75.00 = 300.00 net, plus 19 percent = 357.00 gross.
        assertEquals(eur("357.00"), stored.grandTotal)
        // A quote created on 10 March is valid until 9 April, 30 days later.
        assertEquals(LocalDate(2026, 4, 9), stored.validUntil)
        assertEquals(listOf(draft.id), c.drafts.listUnsavedDrafts().map { it.id })

        val quote = c.finalized(c.draft(NumberSequenceDocType.ANGEBOT, c.line(1, "Bau", "1", "10.00", 19)))
        // Deleting a finalized quote fails; only the draft below can be deleted.
        assertTrue(runCatching { c.drafts.deleteDraft(quote.id) }.isFailure)
        c.drafts.deleteDraft(draft.id)
        assertEquals(null, SalesRepository.findById(c.session.requireDb(), draft.id))
        assertEquals(emptyList(), c.drafts.listUnsavedDrafts())
    }

    @Test
    fun `the invoice list pages by effective status, so an unpaid invoice past due shows as overdue`() {
        val c = SalesCompany(root)
        val paid = c.finalized(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "A", "1", "100.00", 19)))
        c.payments.recordPayment(paid.id, eur("119.00"), LocalDate(2026, 3, 11)).ok()
        val open = c.finalized(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "B", "1", "200.00", 19)))
        // A third invoice stays a draft and is filtered out by statusNotIn.
        c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "C", "1", "1.00", 19))

        val list = SalesListService(c.session)
        // With today set to 1 April, the unpaid invoice is expected to show as overdue.
        val query = SalesListQuery(SalesListKind.INVOICES, today = LocalDate(2026, 4, 1), statusNotIn = setOf(SalesDocStatus.DRAFT))
        val rows = list.page(query)
        assertEquals(setOf(paid.id, open.id), rows.map { it.id }.toSet())
        assertEquals(SalesDocStatus.OVERDUE, rows.single { it.id == open.id }.effectiveStatus)
        assertEquals(SalesDocStatus.PAID, rows.single { it.id == paid.id }.effectiveStatus)
        assertEquals(listOf(2026), list.years(SalesListKind.INVOICES))
        // The overdue total is the open invoice's gross: 200.00 + 19 percent = 238.00.
        assertEquals(eur("238.00"), list.summary(query).byStatus[SalesDocStatus.OVERDUE]!!.second)
    }

    @Test
    fun `a manual payment settles the invoice in parts and an overpayment needs a choice`() {
        val c = SalesCompany(root)
        val invoice = c.finalized(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Montage", "1", "100.00", 19)))
        val day = LocalDate(2026, 3, 12)

        // 19.00 of the 119.00 gross leaves 100.00 open.
        assertEquals(SalesDocStatus.PARTIALLY_PAID, c.payments.recordPayment(invoice.id, eur("19.00"), day).ok().status)
        val over = c.payments.recordPayment(invoice.id, eur("110.00"), day)
        assertIs<Outcome.Failure>(over)
        // 110.00 against 100.00 open overshoots by 10.00, which the failure details report.
        assertEquals("OVERPAYMENT:10.00", over.error.details)

        // With the excess kept as customer credit the payment is accepted, and the invoice is paid
        // at its 119.00 gross.
        val paid = c.payments.recordPayment(invoice.id, eur("110.00"), day, overpayment = OverpaymentChoice.CustomerCredit).ok()
        assertEquals(SalesDocStatus.PAID, paid.status)
        assertEquals(eur("119.00"), paid.paid)
        val item = c.session.requireDb().accountingQueries.selectOpenItemBySalesDocument(invoice.id).executeAsOne()
        assertEquals(item.original_amount, item.paid_amount)
    }

    @Test
    fun `an order is billed by a progress invoice and a final invoice that deducts it`() {
        val c = SalesCompany(root)
        val order = c.finalized(c.draft(NumberSequenceDocType.AUFTRAGSBESTAETIGUNG, c.line(1, "Anlage", "1", "1000.00", 19)))

        // 30 percent of the order: 300.00 net + 57.00 VAT = 357.00.
        val progress = c.finalized(c.conversions.orderToAbschlag(order.id, Decimal.parse("30")).ok())
        assertEquals(NumberSequenceDocType.ABSCHLAGSRECHNUNG, progress.docType)
        assertEquals(eur("357.00"), progress.grandTotal)

        val final = c.conversions.orderToSchlussrechnung(order.id).ok()
        assertEquals(eur("1190.00"), final.grandTotal)
        assertEquals(eur("357.00"), final.prepaid)
        // The full 1,190.00 minus the 357.00 already billed leaves 833.00, which becomes the open
        // item once finalized.
        assertEquals(eur("833.00"), final.duePayable)
        val finalized = c.finalized(final)
        assertEquals(eur("833.00"), c.session.requireDb().accountingQueries.selectOpenItemBySalesDocument(finalized.id).executeAsOne().original_amount)
        // A second final invoice for the same order is refused.
        assertIs<Outcome.Failure>(c.conversions.orderToSchlussrechnung(order.id))
    }

    @Test
    fun `delivery notes of one customer are billed in one invoice and marked billed`() {
        val c = SalesCompany(root)
        // 10 × 2.50 = 25.00 net here and 4 × 5.00 = 20.00 on the other note, so 45.00 together.
        val order = c.finalized(c.draft(NumberSequenceDocType.AUFTRAGSBESTAETIGUNG, c.line(1, "Kabel", "10", "2.50", 19)))
        val note = c.finalized(c.conversions.orderToDeliveryNote(order.id).ok())
        val other = c.finalized(c.draft(NumberSequenceDocType.LIEFERSCHEIN, c.line(1, "Dose", "4", "5.00", 19)))

        val invoice = c.conversions.deliveryNotesToInvoice(listOf(note.id, other.id)).ok()
        assertEquals(listOf("Kabel", "Dose"), invoice.lines.map { it.name })
        assertEquals(eur("45.00"), invoice.subtotalNet)
        val billed = c.finalized(invoice)
        // Finalizing the collective invoice records it on the delivery note, which then cannot be
        // billed again.
        assertEquals(billed.id, SalesRepository.findById(c.session.requireDb(), note.id)!!.billedInDocumentId)
        assertIs<Outcome.Failure>(c.conversions.deliveryNotesToInvoice(listOf(note.id)))
    }

    @Test
    fun `a recurring template yields a draft invoice on its date and moves to the next month`() {
        val c = SalesCompany(root)
        val recurring = RecurringInvoiceUseCase(c.session, c.clock)
        recurring.createTemplate(
            "Wartungsvertrag",
            RecurringDocumentTemplate(
                c.customerId, "Monatliche Wartung",
                listOf(RecurringLineTemplate("Wartung", null, Quantity.ONE, "MON", UnitPrice.of(Decimal.parse("49.00")))),
            ),
            RecurringInterval.MONTHLY, LocalDate(2026, 3, 31),
        )
        // Nothing is due on the day before the template's start date.
        assertEquals(emptyList(), recurring.generateDue(LocalDate(2026, 3, 30)))
        val draft = recurring.generateDue(LocalDate(2026, 3, 31)).single()
        assertEquals(SalesDocStatus.DRAFT, draft.status)
        // 49.00 net plus 19 percent VAT gives 58.31.
        assertEquals(eur("58.31"), draft.grandTotal)
        // From 31 March the next run is 30 April, the last day of the shorter month.
        assertEquals(LocalDate(2026, 4, 30), recurring.listTemplates().single().next_run_date)
        // The generated draft is numbered in the RE- sequence once finalized.
        assertTrue(c.finalized(draft).number!!.startsWith("RE-"))
    }

    @Test
    fun `the booking preview names receivables and one revenue account per rate, and ZUGFeRD embeds the XML`() {
        val c = SalesCompany(root)
        val draft = c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Arbeit", "1", "100.00", 19), c.line(2, "Buch", "1", "20.00", 7))
        // Lines at 19 and 7 percent give two revenue accounts, with receivables on account 1400.
        val preview = SalesBookingPreview.preview(c.session.requireDb(), c.session.requireCompanyId(), draft)!!
        assertEquals("1400", preview.receivablesNumber)
        assertEquals(2, preview.revenue.size)

        // The ZUGFeRD export format is saved on the header before finalization.
        val invoice = c.finalized(c.drafts.saveHeader(draft.copy(exportFormat = SalesExportFormat.ZUGFERD)))
        val pdf = c.export.exportZugferd(invoice).ok()
        // PDFBox reads the embedded-files name tree, where an XML attachment is expected.
        Loader.loadPDF(pdf).use { doc ->
            val names = doc.documentCatalog.names.embeddedFiles.names.keys
            assertTrue(names.any { it.endsWith(".xml") }, names.toString())
        }
    }
}
