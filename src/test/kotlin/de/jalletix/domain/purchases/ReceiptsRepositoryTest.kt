/*
 * Tests the path from an imported receipt file to a booking. Importing a PDF yields guessed date,
 * amounts, merchant and OCR fields. A confirmed receipt then becomes either an expense or a posted
 * incoming invoice with an open item. Each test opens its own fixture and closes it through use,
 * and the extension helpers run on the fixture so they reach its repositories, timestamp and
 * account lookup.
 */
package de.jalletix.domain.purchases

import de.jalletix.core.money.VatRate
import de.jalletix.domain.documents.DocumentSource
import de.jalletix.domain.documents.OcrField
import kotlinx.datetime.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull

class ReceiptsRepositoryTest {
    /**
     * Net 242,86 plus VAT 46,14 equals gross 289,00; the import is expected to pick up these lines
     * as suggestions.
     */
    private val invoiceText = arrayOf(
        "Werkzeug Hoffmann GmbH", "Rechnungsnr: RG-55120", "Datum: 04.03.2026",
        "Netto: 242,86", "USt 19%: 46,14", "Brutto: 289,00",
    )

    /**
     * Every import uses the same file name, MIME type and source, so only the bytes differ between
     * calls.
     */
    private fun PurchasesFixture.import(pdf: ByteArray) = receipts.importFile("beleg.pdf", pdf, "application/pdf", DocumentSource.SCAN, now)

    private fun PurchasesFixture.import(vararg lines: String) = import(receiptPdf(*lines))

    /**
     * Books the full 289.00 gross at 19 percent against account 4980; only the payment method
     * varies between tests.
     */
    private fun PurchasesFixture.request(method: PaymentMethod) = QuickExpenseRequest(
        date = LocalDate(2026, 3, 4), merchant = "Werkzeug Hoffmann GmbH", description = "Werkzeug", gross = eur("289.00"),
        vatRate = VatRate.ofInt(19), paymentMethod = method, paymentAccountId = null, categoryAccountId = account("4980"),
    )

    @Test
    fun `a receipt PDF gives date, number and amount suggestions and books as an expense`() = PurchasesFixture().use { f ->
        val pdf = receiptPdf(*invoiceText)
        val receipt = f.import(pdf)
        assertEquals(LocalDate(2026, 3, 4), receipt.date_guess)
        assertEquals(eur("289.00"), receipt.gross_guess)
        assertEquals(eur("46.14"), receipt.vat_guess)
        assertEquals("Werkzeug Hoffmann GmbH", receipt.merchant_guess)
        assertEquals("RG-55120", f.receipts.fieldsFor(receipt).single { it.field_name == OcrField.INVOICE_NUMBER.name }.field_value)
        // The same file again gives the same receipt.
        assertEquals(receipt.id, f.import(pdf).id)

        val expense = f.receipts.confirmAsExpense(receipt.id, f.request(PaymentMethod.BANK), f.expenses, "test", f.now)
        assertEquals(receipt.document_id, expense.document_id)
        assertNotNull(expense.journal_entry_id)
        val booked = f.receipts.byId(receipt.id)!!
        // Confirmation moves the receipt to GEBUCHT and links it to the expense, and BANK shows as
        // the payment info "Bank".
        assertEquals("GEBUCHT", booked.status)
        assertEquals(expense.id, booked.resulting_expense_id)
        assertEquals("Bank", booked.payment_info)
    }

    @Test
    fun `a receipt without VAT must get a rate first, which splits its gross`() = PurchasesFixture().use { f ->
        val receipt = f.import("Parkhaus Hbf", "Datum: 11.03.2026", "Summe 11,90")
        assertEquals("PRUEFEN", receipt.status)
        // Confirming is rejected while the receipt has no rate.
        assertFailsWith<PurchaseRuleException> { f.receipts.confirmAsExpense(receipt.id, f.request(PaymentMethod.CASH), f.expenses, "test", f.now) }
        // Assigning 16 percent is rejected, while 19 percent below is accepted.
        assertFailsWith<PurchaseRuleException> { f.receipts.assignVatRate(receipt.id, VatRate.ofInt(16), f.now) }

        f.receipts.assignVatRate(receipt.id, VatRate.ofInt(19), f.now)
        val rated = f.receipts.byId(receipt.id)!!
        // Gross 11.90 at 19 percent splits as 11.90 / 1.19 = 10.00 net and 1.90 VAT.
        assertEquals(eur("10.00"), rated.net_guess)
        assertEquals(eur("1.90"), rated.vat_guess)
    }

    @Test
    fun `a receipt booked as open payable creates a posted incoming invoice of its supplier`() = PurchasesFixture().use { f ->
        val receipt = f.import(*invoiceText)
        // This confirmation also takes the supplier matcher; the invoice is expected to land on a
        // supplier named after the merchant.
        val invoice = f.receipts.confirmAsOpenPayable(receipt.id, f.request(PaymentMethod.BANK), f.incoming, f.matcher, "test", f.now)
        assertEquals(eur("289.00"), invoice.gross)
        assertNotNull(invoice.journal_entry_id)
        assertEquals(receipt.document_id, invoice.document_id)
        assertEquals("Werkzeug Hoffmann GmbH", f.db.contactsQueries.selectSupplierById(invoice.supplier_id!!).executeAsOne().name)
        // The open item is raised for the full 289.00 gross.
        assertEquals(eur("289.00"), f.db.accountingQueries.selectOpenItemByIncomingInvoice(invoice.id).executeAsOne().original_amount)
        val booked = f.receipts.byId(receipt.id)!!
        assertEquals(invoice.id, booked.resulting_incoming_invoice_id)
        // The payment info shows the OPEN label, not the BANK method given in the request.
        assertEquals(ReceiptPayment.OPEN.label, booked.payment_info)
    }
}
