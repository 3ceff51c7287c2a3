/*
 * Seeds a whole demo company through DemoSeeder, using the contacts, catalog, sales, purchases,
 * accounting and banking contributors in a new temporary workspace. It then checks the banking
 * part of the result. The single bank account, the import history and the transaction counts are
 * read back through their own services, each built on the seeded session.
 */
package de.jalletix.domain.banking

import de.jalletix.core.money.Money
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.accounting.demo.AccountingDemoData
import de.jalletix.domain.banking.demo.BankingDemoData
import de.jalletix.domain.catalog.demo.CatalogDemoContributor
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.contacts.demo.ContactsDemoContributor
import de.jalletix.domain.demo.DemoSeeder
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.purchases.demo.PurchasesDemoData
import de.jalletix.domain.sales.demo.SalesDemoData
import de.jalletix.domain.session.CompanySession
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class BankingDemoDataTest {
    @Test
    fun `the demo imports three statements into one account, ends at its target balance and matches the invoices paid`() {
        val paths = WorkspacePaths(Files.createTempDirectory("banking-demo").toFile()).also { it.ensureAppRoot() }
        val service = CompanyWorkspaceService(paths, InMemorySecretStore(), DriverFactory.openRegistryDatabase(paths.registryDbFile))
        val session = CompanySession(service, paths)
        val contributors = listOf(ContactsDemoContributor(), CatalogDemoContributor(), SalesDemoData(), PurchasesDemoData(),
            AccountingDemoData(), BankingDemoData())
        // runBlocking runs the seeding to completion before any check below.
        runBlocking { DemoSeeder(service, session, contributors).seed() }

        val account = BankAccountService(session).list().single()
        assertEquals(Money.parseGerman("24.318,55"), account.balance)
        val imports = BankImportService(session, DocumentArchiveService(session)).history()
        // Sorted because the order of the history is not checked; 27 + 78 + 92 gives 197 rows in
        // all, which is the last figure in the counts below.
        assertEquals(listOf(27L, 78L, 92L), imports.map { it.import.imported_count }.sorted())
        // Every statement holds matched rows, so none can be undone any more.
        assertTrue(imports.none { it.canUndo })
        // All but the few rows left for the user are matched.
        assertEquals(TransactionCounts(6, 191, 197), BankTransactionRepository(session).counts())
    }
}
