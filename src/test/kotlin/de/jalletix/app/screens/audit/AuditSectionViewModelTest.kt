/*
 * Checks the audit section view model after the fixture's bookings. Its chain check reports a
 * valid chain, and choosing an operation reloads the page from index 0 with only rows of that
 * operation. Both the chain check and the paging run in the background and are awaited with
 * timeouts.
 */
package de.jalletix.app.screens.audit

import de.jalletix.domain.audit.AuditHistoryService
import de.jalletix.domain.reporting.ReportingFixture
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class AuditSectionViewModelTest {
    private val fx = ReportingFixture()

    @AfterTest
    fun close() = fx.close()

    @Test
    fun `the audit log shows an intact chain and filters its rows by operation`() {
        fx.bookInvoiceAndExpense()
        val vm = AuditSectionViewModel(AuditHistoryService(fx.session), fx.clock)
        // Waits for both background jobs, the chain check and the first page load.
        val checked = runBlocking { withTimeout(10_000) { vm.state.first { !it.chainChecking && !it.loading } } }
        // The chain's own text is the failure message, so a broken chain shows its details.
        assertTrue(checked.chain!!.valid, checked.chain.toString())
        val all = checked.page!!.total
        assertTrue(all > 0)

        val op = checked.operations.first()
        vm.setOperation(op)
        // The page is reloaded in the background; the filter shows once its rows arrive.
        val filtered = runBlocking { withTimeout(10_000) { vm.state.first { s -> s.page!!.rows.all { it.operation == op } } } }
        assertEquals(op, filtered.operation)
        assertEquals(0, filtered.pageIndex)
        // A filtered total can never exceed the unfiltered one.
        assertTrue(filtered.page!!.total <= all)
    }
}
