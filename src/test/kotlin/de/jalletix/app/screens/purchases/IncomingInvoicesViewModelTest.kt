/*
 * Exercises the incoming-invoice list and detail view models over a PurchasesFixture with three
 * invoices: one entered by hand, one XRechnung written with the Mustang writer and read back, and
 * the same e-invoice imported twice. Each test creates the invoices through the fixture or the
 * detail view model. It then reads the state the view models derive from them, waiting on the
 * state flows where the work finishes in the background.
 */
package de.jalletix.app.screens.purchases

import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.documents.DocumentSource
import de.jalletix.domain.purchases.PurchasesFixture
import de.jalletix.einvoice.EInvoiceFormat
import de.jalletix.einvoice.SampleInvoice
import de.jalletix.einvoice.desktop.MustangEInvoiceReader
import de.jalletix.einvoice.desktop.MustangEInvoiceWriter
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.LocalDate

class IncomingInvoicesViewModelTest {
    private val fx = PurchasesFixture()

    @AfterTest fun close() = fx.close()

    @Test
    fun manualInvoiceIsListedAsOpenPayable() = runBlocking<Unit> {
        val detail = IncomingInvoiceDetailViewModel(fx.session, fx.incoming, fx.archive)
        // matchOrCreate returns a pair, and only its first element, the supplier, is passed on to
        // createManual.
        val supplier = fx.matcher.matchOrCreate("Adobe Systems Software Ltd.", "IE6364992H", null, fx.now).first
        val created = CompletableDeferred<String>()
        // The callback receives the new invoice's id. Completing the deferred with it lets the
        // test await creation under a timeout.
        detail.createManual(supplier, "IE-7", LocalDate(2026, 3, 1), null, fx.account("4930"), "119,00", 19) { created.complete(it) }
        val id = withTimeout(20_000) { created.await() }

        val list = IncomingInvoicesViewModel(fx.session, fx.incoming, fx.archive, MustangEInvoiceReader())
        val s = withTimeout(20_000) { list.state.first { st -> st.rows.any { it.id == id } } }
        assertEquals("IE-7", s.rows.single().invoiceNumber)
        // The open-payables total equals the 119,00 entered, with the no-break space normalized as
        // in the expense test.
        assertEquals("119,00 €", s.openPayablesTotal.replace('\u00a0', ' '))
    }

    @Test
    fun importedXRechnungOpensCheckedThenIsPostedAndPaid() = runBlocking<Unit> {
        // What openEInvoiceFile does with the file the dialog hands over.
        val xml = MustangEInvoiceWriter().writeXml(SampleInvoice.build(), EInvoiceFormat.XRECHNUNG_CII, false)
        // The !! asserts that the reader parses the XML just written. A null result fails the test
        // here.
        val parsed = MustangEInvoiceReader().read(xml, "RE-2026-0042.xml")!!
        val doc = fx.archive.importBytes("RE-2026-0042.xml", xml, "application/xml", DocumentSource.IMPORT, "XRechnung", now = fx.now).document
        val id = fx.incoming.createFromEInvoice(parsed, doc.id, fx.now).invoice.id

        val detail = IncomingInvoiceDetailViewModel(fx.session, fx.incoming, fx.archive)
        // The checks are read from state.value right after load without waiting, so load has to
        // fill the state before it returns.
        detail.load(id)
        val s = detail.state.value
        assertEquals("XRechnung", s.formatLabel)
        // The first check is validation and the second is the duplicate check. The duplicate test
        // below relies on that same position.
        assertEquals(PurchasesStrings.checkValidationPassed, s.validationChecks.first().title)
        assertEquals(PurchasesStrings.checkNoDuplicate, s.validationChecks[1].title)
        assertEquals(2, s.lines.size)
        detail.updateCategoryAccount(fx.account("4930"))
        assertEquals(fx.account("4930"), detail.state.value.accountId)

        detail.postToAccounting("test")
        // Payment is only recorded after the locked state has been observed, so posting has
        // finished first.
        withTimeout(20_000) { detail.state.first { it.isLocked } }
        detail.recordPayment("test")
        withTimeout(20_000) { detail.state.first { it.paymentStatus == "PAID" } }
    }

    @Test
    fun secondImportOfTheSameEInvoiceNamesTheFirstAsDuplicate() {
        val xml = MustangEInvoiceWriter().writeXml(SampleInvoice.build(), EInvoiceFormat.XRECHNUNG_CII, false)
        val parsed = MustangEInvoiceReader().read(xml, "RE.xml")!!
        // Two invoices are created from the same parsed data and the detail loads the second one.
        // Its duplicate check must therefore name the first invoice by number and formatted date.
        val first = fx.incoming.createFromEInvoice(parsed, null, fx.now).invoice
        val detail = IncomingInvoiceDetailViewModel(fx.session, fx.incoming, fx.archive)
        detail.load(fx.incoming.createFromEInvoice(parsed, null, fx.now).invoice.id)
        val check = detail.state.value.validationChecks[1]
        assertEquals(PurchasesStrings.checkDuplicate, check.title)
        assertEquals(PurchasesStrings.checkDuplicateSub(first.invoice_number!!, GermanFormat.date(first.invoice_date)), check.subtitle)
    }
}
