/*
 * Checks incoming invoice handling through PurchasesFixture. An XRechnung written from
 * SampleInvoice is read back, archived and turned into an invoice with a newly created supplier. A
 * second import matches that supplier by VAT ID and lists the first invoice as a duplicate. Manual
 * invoices are posted as expense, input tax and payable, can be posted only once, and are settled
 * by a payment no larger than the open amount. Reverse charge books the tax on both sides and
 * leaves only the net open.
 */
package de.jalletix.domain.purchases

import de.jalletix.core.error.Outcome
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.domain.documents.DocumentEntityType
import de.jalletix.domain.documents.DocumentSource
import de.jalletix.einvoice.EInvoiceFormat
import de.jalletix.einvoice.SampleInvoice
import de.jalletix.einvoice.desktop.MustangEInvoiceReader
import de.jalletix.einvoice.desktop.MustangEInvoiceWriter
import de.jalletix.model.invoice.VatCategoryCode
import kotlinx.datetime.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class IncomingInvoiceRepositoryTest {

    /**
     * Creates a one-line manual invoice: quantity one at the given net price with standard VAT of
     * 19 %. By default the supplier id is the first component returned by matchOrCreate.
     */
    private fun PurchasesFixture.manual(net: String, category: String, supplier: String = matcher.matchOrCreate("Adobe Systems Software Ltd.", "IE6364992H", null, now).first) =
        incoming.createManual(
            ManualIncomingInvoiceRequest(
                supplierId = supplier, invoiceNumber = "IE-1", invoiceDate = LocalDate(2026, 3, 1), dueDate = null,
                categoryAccountId = account(category), notes = null,
                lines = listOf(ManualLineRequest("Lizenz", Quantity.of(Decimal.ONE), "C62", UnitPrice.of(Decimal.parsePlain(net)), VatCategoryCode.STANDARD, VatRate.ofInt(19))),
            ),
            now,
        )

    @Test
    fun `an XRechnung imports as an invoice of its supplier and a second import warns of the duplicate`() = PurchasesFixture().use { f ->
        val xml = MustangEInvoiceWriter().writeXml(SampleInvoice.build(), EInvoiceFormat.XRECHNUNG_CII, false)
        // The parsed invoice feeds both imports.
        val parsed = assertNotNull(MustangEInvoiceReader().read(xml, "RE-2026-0042.xml"))
        // Only the first import gets the archived document's id.
        val doc = f.archive.importBytes("RE-2026-0042.xml", xml, "application/xml", DocumentSource.IMPORT, now = f.now).document

        val first = f.incoming.createFromEInvoice(parsed, doc.id, f.now)
        assertEquals(SupplierMatchOutcome.CREATED_NEW, first.supplierMatch)
        assertTrue(first.duplicates.isEmpty())
        // The gross of 357.00 and the two lines come from the sample invoice.
        assertEquals(eur("357.00"), first.invoice.gross)
        assertEquals("RE-2026-0042", first.invoice.invoice_number)
        assertEquals("Muster Werkstatt GmbH", f.db.contactsQueries.selectSupplierById(first.invoice.supplier_id!!).executeAsOne().name)
        assertEquals(2, f.incoming.linesFor(first.invoice.id).size)
        // The archive links the document to the new invoice under INCOMING_INVOICE.
        assertEquals(listOf(doc.id), f.archive.documentsForEntity(DocumentEntityType.INCOMING_INVOICE, first.invoice.id).map { it.id })

        // No document id is passed this time. The supplier is found by VAT ID, and the earlier
        // invoice is listed as a duplicate.
        val second = f.incoming.createFromEInvoice(parsed, null, f.now)
        assertEquals(SupplierMatchOutcome.MATCHED_BY_VAT_ID, second.supplierMatch)
        assertEquals(first.invoice.supplier_id, second.invoice.supplier_id)
        assertEquals(listOf(first.invoice.id), second.duplicates.map { it.id })
    }

    @Test
    fun `posting books expense, input tax and payable, and a manual payment settles it`() = PurchasesFixture().use { f ->
        val invoice = f.manual("100.00", "4980")
        // Changing the category from 4980 to 4930 before posting moves the expense to 4930.
        f.incoming.updateCategoryAccount(invoice.id, f.account("4930"), f.now)
        // postToAccounting returns the journal entry id. 100.00 net yields debits of 100.00
        // expense and 19.00 input tax, against a 119.00 credit on 1600.
        val entryId = assertIs<Outcome.Success<String>>(f.incoming.postToAccounting(invoice.id, "test", f.now)).value
        val p = f.postings(entryId)
        assertEquals(eur("100.00"), p.getValue("4930").first)
        assertEquals(eur("19.00"), p.getValue("1576").first)
        assertEquals(eur("119.00"), p.getValue("1600").second)
        // Posting twice is refused.
        assertIs<Outcome.Failure>(f.incoming.postToAccounting(invoice.id, "test", f.now))

        // More than is open is refused, the exact open amount pays it.
        assertIs<Outcome.Failure>(f.incoming.recordManualPayment(invoice.id, eur("119.01"), LocalDate(2026, 3, 10), null, "test", f.now))
        // Paying exactly the open 119.00 sets the status to PAID, and the open item records 119.00
        // as paid.
        assertIs<Outcome.Success<Unit>>(f.incoming.recordManualPayment(invoice.id, eur("119.00"), LocalDate(2026, 3, 10), null, "test", f.now))
        assertEquals(PaymentStatus.PAID.name, f.incoming.byId(invoice.id)!!.payment_status)
        assertEquals(eur("119.00"), f.db.accountingQueries.selectOpenItemByIncomingInvoice(invoice.id).executeAsOne().paid_amount)
    }

    @Test
    fun `reverse charge self-assesses the tax and leaves a net payable`() = PurchasesFixture().use { f ->
        val invoice = f.incoming.createManual(
            ManualIncomingInvoiceRequest(
                supplierId = f.matcher.matchOrCreate("Adobe Systems Software Ltd.", "IE6364992H", null, f.now).first,
                invoiceNumber = "IE-2", invoiceDate = LocalDate(2026, 3, 1), dueDate = null,
                categoryAccountId = f.account("4964"), notes = null,
                lines = listOf(ManualLineRequest("Lizenz", Quantity.of(Decimal.ONE), "C62", UnitPrice.of(Decimal.parsePlain("100.00")), VatCategoryCode.REVERSE_CHARGE, VatRate.ZERO)),
            ),
            f.now,
        )
        // The line carries REVERSE_CHARGE at rate zero, and reverseCharge and euService are also
        // passed to the posting.
        val entryId = assertIs<Outcome.Success<String>>(f.incoming.postToAccounting(invoice.id, "test", f.now, reverseCharge = true, euService = true)).value
        val lines = f.db.accountingQueries.selectLinesByEntry(entryId).executeAsList()
        // Sums the debit of every line in the entry, starting from zero.
        val debit = lines.fold(eur("0.00")) { a, l -> a + l.debit }
        // 100 expense + 19 input tax against 100 payable + 19 tax owed.
        assertEquals(eur("119.00"), debit)
        // The open item covers only the 100.00 net, so the 19.00 tax is not part of the payable.
        assertEquals(eur("100.00"), f.db.accountingQueries.selectOpenItemByIncomingInvoice(invoice.id).executeAsOne().original_amount)
    }
}
