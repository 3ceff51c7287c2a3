/*
 * Checks that seeding the purchases demo data into a new fixture company produces the expected
 * invoices, expenses and receipts. The suspending seed call runs under runBlocking with a demo
 * context dated 30 September 2026. The results are then read back through the fixture's
 * repositories.
 */
package de.jalletix.domain.purchases

import de.jalletix.domain.demo.DemoContext
import de.jalletix.domain.purchases.demo.PurchasesDemoData
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals

class PurchasesDemoDataTest {
    @Test
    fun `the demo seeds e-invoices, posted direct invoices, expenses and receipts`() = PurchasesFixture().use { f ->
        runBlocking { PurchasesDemoData().seed(DemoContext(f.session, LocalDate(2026, 9, 30), f.now)) }
        val invoices = f.incoming.listAll()
        assertEquals(6, invoices.size)
        // Only these two invoices carry a journal entry, so the other four of the six stay
        // unposted.
        assertEquals(setOf("IE-9918273", "Entgelt 09/2026"), invoices.filter { it.journal_entry_id != null }.mapNotNull { it.invoice_number }.toSet())
        assertEquals(PaymentStatus.OVERDUE.name, invoices.single { it.invoice_number == "6120551921" }.payment_status)
        // Two cash expenses and the receipt confirmed as an expense.
        assertEquals(3, f.expenses.listAll().size)
        assertEquals(5, f.receipts.listAll().size)
    }
}
