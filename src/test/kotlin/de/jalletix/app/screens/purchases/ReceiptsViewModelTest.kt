/*
 * Imports a generated receipt PDF through ReceiptsViewModel and checks that its text lines become
 * merchant and date suggestions. It then checks that choosing an account and booking the receipt
 * creates exactly one expense in the company's database. The test waits on the state flow between
 * steps because import, account update and booking all complete asynchronously.
 */
package de.jalletix.app.screens.purchases

import de.jalletix.domain.purchases.PurchasesFixture
import de.jalletix.domain.purchases.receiptPdf
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ReceiptsViewModelTest {
    private val fx = PurchasesFixture()

    @AfterTest fun close() = fx.close()

    @Test
    fun importedReceiptShowsOcrSuggestionsAndBooksAsExpense() = runBlocking<Unit> {
        val vm = ReceiptsViewModel(fx.session, fx.receipts, fx.expenses, fx.archive, fx.matcher, fx.incoming)
        withTimeout(20_000) { vm.state.first { !it.loading } }
        // The lines carry net 242,86 plus 46,14 VAT at 19 %, which together give the 289,00 gross.
        // The date line is the field checked below.
        val pdf = receiptPdf("Werkzeug Hoffmann GmbH", "Rechnungsnr: RG-55120", "Datum: 04.03.2026", "Netto: 242,86", "USt 19%: 46,14", "Brutto: 289,00")
        vm.importPicked(listOf(Triple("beleg.pdf", pdf, "application/pdf")))

        val s = withTimeout(20_000) { vm.state.first { it.selected != null } }
        assertEquals("Werkzeug Hoffmann GmbH", s.rows.single().merchant)
        assertEquals("04.03.2026", s.selected!!.fields.single { it.label == PurchasesStrings.fieldDate }.value)

        vm.updateAccount(fx.account("4980"))
        withTimeout(20_000) { vm.state.first { it.selected?.accountId != null } }
        vm.bookAsExpense()
        withTimeout(20_000) { vm.state.first { it.selected?.status == "GEBUCHT" } }
        assertEquals(1L, fx.db.purchasesQueries.countExpenses(fx.session.requireCompanyId()).executeAsOne())
    }
}
