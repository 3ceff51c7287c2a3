/*
 * Drives ExpensesViewModel against a PurchasesFixture and a DraftStore kept in a new temporary
 * directory. It checks that a quick entry typed into the form is held as a draft under the
 * workspace's "expense-quick-entry" key, shows up in the list once saved, and leaves no draft
 * behind. Each step waits on the state flow for the condition it needs, for at most 20 seconds.
 */
package de.jalletix.app.screens.purchases

import de.jalletix.core.ids.SystemAppClock
import de.jalletix.domain.purchases.PurchasesFixture
import de.jalletix.domain.recovery.DraftStore
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ExpensesViewModelTest {
    private val fx = PurchasesFixture()
    private val drafts = DraftStore(Files.createTempDirectory("drafts").toFile(), SystemAppClock)

    @AfterTest fun close() = fx.close()

    @Test
    fun quickEntrySavedIsListedAndItsDraftDropped() = runBlocking {
        val vm = ExpensesViewModel(fx.session, fx.expenses, drafts)
        withTimeout(20_000) { vm.state.first { !it.loading } }
        vm.openQuickEntry()
        vm.updateForm { it.copy(merchant = "Bürobedarf Meier", gross = "119,00") }
        val ws = fx.session.requireOpen().workspaceId
        assertNotNull(drafts.get(ws, "expense-quick-entry"))

        vm.save(keepOpenForNext = true)
        val s = withTimeout(20_000) { vm.state.first { st -> st.rows.any { it.merchant == "Bürobedarf Meier" } } }
        // A gross of 119,00 with 19,00 € VAT is a 19 % share. The no-break space the formatter may
        // put before the euro sign is turned into a plain space, so the comparison does not depend
        // on that spacing.
        assertEquals("19,00 €", s.rows.single().vat.replace('\u00a0', ' '))
        assertNull(drafts.get(ws, "expense-quick-entry"))
        // save & next keeps the form open with the date and an empty amount.
        val next = withTimeout(20_000) { vm.state.first { it.form.gross.isEmpty() } }
        assertEquals(true, next.showQuickEntry)
    }
}
