package de.jalletix.app.screens.purchases

import de.jalletix.domain.purchases.PurchasesFixture
import de.jalletix.einvoice.desktop.MustangEInvoiceReader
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
    fun manualInvoiceIsListedAsOpenPayableThenPostedAndPaid() = runBlocking<Unit> {
        val detail = IncomingInvoiceDetailViewModel(fx.session, fx.incoming, fx.archive)
        val supplier = fx.matcher.matchOrCreate("Adobe Systems Software Ltd.", "IE6364992H", null, fx.now).first
        val created = CompletableDeferred<String>()
        detail.createManual(supplier, "IE-7", LocalDate(2026, 3, 1), null, fx.account("4930"), "119,00", 19) { created.complete(it) }
        val id = withTimeout(20_000) { created.await() }

        val list = IncomingInvoicesViewModel(fx.session, fx.incoming, fx.archive, MustangEInvoiceReader())
        val s = withTimeout(20_000) { list.state.first { st -> st.rows.any { it.id == id } } }
        assertEquals("IE-7", s.rows.single().invoiceNumber)
        assertEquals("119,00 €", s.openPayablesTotal.replace('\u00a0', ' '))

        detail.load(id)
        detail.postToAccounting("test")
        withTimeout(20_000) { detail.state.first { it.isLocked } }
        detail.recordPayment("test")
        withTimeout(20_000) { detail.state.first { it.paymentStatus == "PAID" } }
    }
}
