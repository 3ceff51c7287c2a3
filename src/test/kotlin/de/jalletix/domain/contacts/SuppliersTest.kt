/*
 * Exercises supplier storage and IBAN-based duplicate detection against a test company database
 * that is made per test instance and closed after each test. The single test depends on its order:
 * it refuses a bad IBAN, creates a supplier, updates it, reads it back, searches for duplicates,
 * and then archives the supplier and searches again.
 */
package de.jalletix.domain.contacts

import de.jalletix.core.error.Outcome
import de.jalletix.domain.catalog.CompanyTestDb
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class SuppliersTest {
    private val t = CompanyTestDb()

    @AfterTest
    fun close() = t.close()

    /**
     * Builds a supplier draft for the test company that differs only in its IBAN, so one draft can
     * try a refused and an accepted IBAN and, through copy, change one field for the update.
     */
    private fun draft(iban: String?) = SupplierDraft(
        t.companyId, "Elektro-Großhandel Sachsen GmbH",
        AddressInput("Industriestraße 1", postalCode = "04129", city = "Leipzig"),
        "rechnung@eg-sachsen.de", null, null, null, null,
        iban = iban, bic = "COBADEFFXXX", paymentTermsDays = 30,
        defaultExpenseAccountId = "acc-3400", vatDefaultTaxCodeId = "vst-19",
    )

    @Test
    fun `a supplier keeps its IBAN and default account through create and update, and a bad IBAN is refused`() {
        assertIs<Outcome.Failure>(SupplierRepository.create(t.db, draft("DE00 1234"), "local", t.now))
        val created = assertIs<Outcome.Success<Supplier>>(SupplierRepository.create(t.db, draft("DE89 3704 0044 0532 0130 00"), "local", t.now)).value
        // In a fresh company the first supplier gets number L-00001.
        assertEquals("L-00001", created.supplierNumber)

        // The update changes only the phone number, and the read-back below checks that IBAN,
        // default accounts, payment terms and address survive it.
        SupplierRepository.updateValidated(t.db, created.id, draft("DE89 3704 0044 0532 0130 00").copy(phone = "0341 123"), "local", t.now)
        val read = SupplierRepository.getById(t.db, created.id)!!
        assertEquals(listOf("DE89 3704 0044 0532 0130 00", "acc-3400", "vst-19", "0341 123"), listOf(read.iban, read.defaultExpenseAccountId, read.vatDefaultTaxCodeId, read.phone))
        assertEquals(30, read.paymentTermsDays)
        assertEquals("Leipzig", read.address?.city)

        // The query IBAN is lower case and has no spaces, while the stored one is upper case and
        // grouped, yet exactly one hint comes back, so the comparison ignores case and spacing;
        // the name Neuer Lieferant matches nothing.
        val hints = SupplierDuplicateDetector.findDuplicates(t.db, t.companyId, "Neuer Lieferant", null, null, null, iban = "de89370400440532013000")
        assertEquals(listOf(created.id to "Gleiche IBAN"), hints.map { it.id to it.reason })
        SupplierRepository.archive(t.db, t.companyId, created.id, "local", t.now)
        // After archiving, the page call with false returns no supplier, and the same IBAN, now in
        // upper case without spaces, yields no duplicate hint.
        assertEquals(emptyList(), SupplierRepository.page(t.db, t.companyId, false, null, 50, 0))
        assertEquals(emptyList(), SupplierDuplicateDetector.findDuplicates(t.db, t.companyId, null, null, null, null, iban = "DE89370400440532013000"))
    }
}
