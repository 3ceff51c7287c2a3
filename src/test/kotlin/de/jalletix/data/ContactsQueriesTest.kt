/*
 * Exercises the generated ContactsQueries against a fresh in-memory database from QueriesTestDb. A
 * customer is written with an address, a contact person and a tag, then read back through paged
 * search, count and lookups by id and owner. The queries() helper passes every column adapter in
 * the positional order the generated constructors expect, so a schema change that adds or reorders
 * typed columns must be mirrored there. A Query.Listener then checks that archiving notifies an
 * already open list query and moves the customer from the active list to the archived one.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import de.jalletix.data.adapter.DecimalAdapter
import de.jalletix.data.adapter.InstantAdapter
import de.jalletix.data.adapter.LocalDateAdapter
import de.jalletix.data.adapter.MoneyCentsAdapter
import de.jalletix.data.adapter.VatRateAdapter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Instant

class ContactsQueriesTest {

    /**
     * Each call opens its own database, so no data leaks between tests.
     */
    private fun queries(): ContactsQueries {
        val driver = QueriesTestDb.driver()
        val date = LocalDateAdapter
        val money = MoneyCentsAdapter
        val at = InstantAdapter
        return ContactsQueries(
            driver,
            Customer.Adapter(at, at),
            Supplier.Adapter(at, at),
            Customer_note.Adapter(at),
            Import_mapping_template.Adapter(at),
            Sales_document.Adapter(date, date, date, date, date, money, money, money, money, money, money, money,
                DecimalAdapter, money, at, at, at, at),
            Payment_allocation.Adapter(money, at),
            Tax_code.Adapter(VatRateAdapter, date, date),
        )
    }

    @Test
    fun `a customer with contact person and tag is found by search and leaves the active list when archived`() {
        val q = queries()
        val now = Instant.parse("2026-03-01T10:00:00Z")
        q.insertAddress("a1", "Hauptstr. 1", null, "10115", "Berlin", "DE")
        q.insertCustomer(
            "c1", "co", "K-00001", "COMPANY", "Muster GmbH", null, null, "a1", null, "info@muster.de", null, null,
            "DE123456789", null, "DE", "de", "EUR", 14, "STANDARD", null, null, null, false, null, now, now,
        )
        q.insertContactPerson("p1", "CUSTOMER", "c1", "Erika Muster", "Einkauf", null, null)
        q.insertTag("t1", "co", "VIP")
        q.addEntityTag("t1", "CUSTOMER", "c1")
        // Adding the same tag again (as a merge does) is ignored instead of failing.
        q.addEntityTag("t1", "CUSTOMER", "c1")

        // The false flag selects non-archived customers, and 50 and 0 page the result; 'muster'
        // here and 'MUSTER' below both find the same customer, so the search ignores case.
        val active = q.selectCustomersPage("co", false, "muster", 50, 0)
        assertEquals(listOf("c1"), active.executeAsList().map { it.id })
        assertEquals(1L, q.countCustomers("co", false, "MUSTER").executeAsOne())
        assertEquals("Berlin", q.selectAddressById("a1").executeAsOne().city)
        assertEquals(listOf("Erika Muster"), q.selectContactPersonsByOwner("CUSTOMER", "c1").executeAsList().map { it.name })
        assertEquals(listOf("VIP"), q.selectTagsForEntity("CUSTOMER", "c1").executeAsList().map { it.name })

        // The list query is told about the archive write, so an open list refreshes.
        var notified = 0
        active.addListener(Query.Listener { notified++ })
        // .value is the number of changed rows, so 1 means exactly one customer was archived.
        assertEquals(1L, q.setCustomerArchived(true, now, "c1").value)
        assertTrue(notified > 0)
        assertEquals(emptyList(), q.selectCustomersPage("co", false, null, 50, 0).executeAsList())
        assertEquals(listOf("c1"), q.selectCustomersPage("co", true, "Muster", 50, 0).executeAsList().map { it.id })
        // A null archive flag and a null search term count every customer, archived or not, so the
        // archived one still gives 1.
        assertEquals(1L, q.countCustomers("co", null, null).executeAsOne())
    }
}
