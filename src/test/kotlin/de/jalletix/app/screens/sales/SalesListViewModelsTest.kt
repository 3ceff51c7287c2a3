/*
 * Builds sales documents in a fresh SalesCompany and checks what the invoice, credit note,
 * delivery note and dunning list view models show for them. Covered are tab counts and filtering,
 * the reference to the corrected invoice or the source order, and the dunning level, overdue days
 * and fee. The settled helper blocks until a state has finished loading and meets the test's own
 * condition, for at most 20 seconds.
 */
package de.jalletix.app.screens.sales

import de.jalletix.core.error.Outcome
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.SalesCompany
import de.jalletix.domain.sales.SalesDocStatus
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class SalesListViewModelsTest {
    @TempDir lateinit var root: File

    /**
     * The clock is pinned to the current instant so that a test can move it back and forth, as the
     * dunning test does.
     */
    private fun company() = SalesCompany(root).apply { clock.at = Clock.System.now() }

    /**
     * An extension on SalesListViewModel, so each list view model here can use it. The default
     * predicate accepts the first state that is no longer loading.
     */
    private fun SalesListViewModel.settled(test: (SalesListUiState) -> Boolean = { true }) =
        runBlocking { withTimeout(20_000) { state.first { !it.loading && test(it) } } }

    @Test
    fun `the invoices list counts a finalized invoice as open and a draft as draft, and filters by tab`() {
        val c = company()
        val invoice = c.finalized(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Wartung", "1", "100.00", 19)))
        c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Beratung", "2", "50.00", 19))
        val vm = InvoicesListViewModel(c.session, c.export)

        val all = vm.settled { it.rows.size == 2 }
        // Two documents give All 2. The finalized invoice counts as open and the draft as a draft,
        // and none is overdue or paid.
        assertEquals(listOf(SalesStrings.allTab to 2, "Entwürfe" to 1, "Offen" to 1, "Überfällig" to 0, "Bezahlt" to 0), all.tabCounts)

        vm.setFilter("Offen")
        val open = vm.settled { it.filter == "Offen" }
        assertEquals(listOf(invoice.number), open.rows.map { it.number })
        assertEquals(SalesDocStatus.FINALIZED, open.rows.single().status)
        assertEquals(1, open.totalCount)
        // Only the one open invoice is in the filter, so the filtered sum equals its grand total.
        assertEquals(invoice.grandTotal, open.filteredSum)
    }

    @Test
    fun `the credit notes list shows a storno with the invoice it corrects`() {
        val c = company()
        val invoice = c.finalized(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Wartung", "1", "100.00", 19)))
        // A full storno correction draft for the invoice. Finalizing it produces the credit note
        // that the list shows.
        val draft = (c.corrections.createCorrectionDraft(invoice.id, "Storno", fullStorno = true) as Outcome.Success).value
        val storno = c.finalized(draft)

        val row = CreditNotesListViewModel(c.session).settled { it.rows.isNotEmpty() }.rows.single()
        assertEquals(storno.number, row.number)
        assertEquals(invoice.number, row.referenceText)
        assertEquals("Kunde AG", row.customerName)
    }

    @Test
    fun `the delivery notes list shows a delivery note converted from an order`() {
        val c = company()
        val order = c.finalized(c.draft(NumberSequenceDocType.AUFTRAGSBESTAETIGUNG, c.line(1, "Kabel", "10", "5.00", 19)))
        val note = (c.conversions.orderToDeliveryNote(order.id) as Outcome.Success).value

        val row = DeliveryNotesListViewModel(c.session).settled { it.rows.isNotEmpty() }.rows.single()
        assertEquals(note.id, row.id)
        assertEquals(order.number, row.referenceText)
    }

    @Test
    fun `the dunning list shows a dunning letter with the overdue invoice, its level, the days past due and no fee`() {
        val c = company()
        val now = c.clock.at
        // The invoice is finalized 60 days in the past so it is overdue by now. The clock then
        // returns to the present before the dunning run.
        c.clock.at = now - 60.days
        val invoice = c.finalized(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Wartung", "1", "100.00", 19)))
        c.clock.at = now
        c.dunning.seedDefaultLevels()
        val proposal = c.dunning.proposeDunningRun().single()
        // Picks the first seeded level with a zero fee, which is why the row shows a dash as its
        // fee.
        val reminder = c.dunning.levels().first { it.fee_cents.isZero }
        (c.dunning.createDunningDraft(invoice.id, reminder) as Outcome.Success).value

        val row = DunningListViewModel(c.session).settled { it.rows.isNotEmpty() }.rows.single()
        assertEquals(invoice.number, row.referenceText)
        assertEquals("${proposal.overdueDays} Tage", row.overdueDaysText)
        assertEquals(money(invoice.grandTotal), row.amountText)
        assertEquals("Mahnstufe ${reminder.level}", row.levelText)
        assertEquals("—", row.feeText)
    }
}
