/*
 * Tests that DemoSeeder creates the demo company and fills it through the two contributors. It
 * also checks that running the contributors a second time on the same session adds nothing. The
 * second run reuses the seeder's fixed today and now, so it sees the same context. The test then
 * looks up seeded customers, suppliers and catalog items by number or SKU and checks their links
 * to tax codes, accounts and units. Finally it checks which numbers the numbering service hands
 * out next.
 */
package de.jalletix.domain.contacts

import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.catalog.CatalogItemRepository
import de.jalletix.domain.catalog.SearchCatalogItemsUseCase
import de.jalletix.domain.catalog.demo.CatalogDemoContributor
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.contacts.demo.ContactsDemoContributor
import de.jalletix.domain.demo.DemoContext
import de.jalletix.domain.demo.DemoSeeder
import de.jalletix.domain.session.CompanySession
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking

class ContactsAndCatalogDemoTest {
    @Test
    fun `the demo company gets its customers, suppliers and items once, and new numbers follow the seeded ones`() {
        val paths = WorkspacePaths(Files.createTempDirectory("demo").toFile()).also { it.ensureAppRoot() }
        val service = CompanyWorkspaceService(paths, InMemorySecretStore(), DriverFactory.openRegistryDatabase(paths.registryDbFile))
        val session = CompanySession(service, paths)
        val seeder = DemoSeeder(service, session, listOf(CatalogDemoContributor(), ContactsDemoContributor()))
        // seed suspends and returns the new company's id, and the session afterwards has a
        // database open for it.
        val companyId = runBlocking { seeder.seed() }
        // Seeding again into the same company adds nothing.
        runBlocking {
            val ctx = DemoContext(session, seeder.fixedToday, seeder.fixedNow)
            ContactsDemoContributor().seed(ctx)
            CatalogDemoContributor().seed(ctx)
        }
        val db = session.requireDb()

        // The counts are those of a single seeding, so the second run skipped what already
        // existed.
        assertEquals(9L, CustomerRepository.count(db, companyId, false, null))
        assertEquals(6L, SupplierRepository.count(db, companyId, false, null))
        val lindenau = assertNotNull(CustomerRepository.getByNumber(db, companyId, "K-10031"))
        assertEquals(TaxHandling.PUBLIC_XRECHNUNG, lindenau.taxHandling)
        assertEquals("14-0512-83", lindenau.leitwegId)
        val telekom = assertNotNull(SupplierRepository.getByNumber(db, companyId, "L-70020"))
        // The supplier's default expense account is resolved to its number through the account
        // options.
        assertEquals("4920", SupplierRepository.expenseAccountOptions(db, companyId).single { it.id == telekom.defaultExpenseAccountId }.number)
        // These are the next numbers the numbering service hands out after seeding.
        assertEquals("K-10051", ContactNumberingService.assignNext(db, companyId, ContactKind.CUSTOMER))
        assertEquals("L-70036", ContactNumberingService.assignNext(db, companyId, ContactKind.SUPPLIER))

        val counts = SearchCatalogItemsUseCase().counts(db, companyId, null)
        // There are eight items in all, seven of them active.
        assertEquals(listOf(8L, 7L), listOf(counts.all, counts.active))
        val planning = assertNotNull(CatalogItemRepository.findBySku(db, companyId, "LEI-100"))
        assertEquals("UST19", CatalogItemRepository.taxCodeOptions(db, companyId).single { it.id == planning.vatCodeId }.code)
        assertEquals("8400", CatalogItemRepository.accountOptions(db, companyId).single { it.id == planning.revenueAccountId }.number)
        assertNotNull(planning.unitId)
    }
}
