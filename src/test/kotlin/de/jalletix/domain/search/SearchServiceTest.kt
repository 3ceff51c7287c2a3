/*
 * Tests SearchService against a real company workspace in a temporary directory. Customers are
 * inserted with raw SQL, and ensureIndexed must run after each insert before the new row can be
 * found. The test covers word matching, umlaut-free spelling, later delta syncs, the recent-hits
 * list and blank queries.
 */
package de.jalletix.domain.search

import de.jalletix.core.ids.SystemAppClock
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.session.CompanySession
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SearchServiceTest {

    /**
     * ensureAppRoot creates the app root before the registry database file beneath it is opened.
     */
    private val paths = WorkspacePaths(Files.createTempDirectory("search").toFile()).also { it.ensureAppRoot() }
    private val registry = DriverFactory.openRegistryDatabase(paths.registryDbFile)
    /**
     * The session adopts a newly created company so requireOpen and requireCompanyId succeed; both
     * workspace services share the same registry.
     */
    private val session = CompanySession(CompanyWorkspaceService(paths, InMemorySecretStore(), registry), paths).also {
        it.adopt(
            CompanyWorkspaceService(paths, InMemorySecretStore(), registry).create(
                NewCompanyRequest(name = "Muster", legalName = "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin"),
            ),
        )
    }
    private val search = SearchService(session, registry, SystemAppClock)

    /**
     * Inserts straight into the customer table without any service, with timestamps from SQLite's
     * strftime; the four parameters are bound by zero-based index.
     */
    private fun addCustomer(id: String, number: String, name: String) {
        session.requireOpen().driver!!.execute(
            null,
            "INSERT INTO customer (id, company_id, customer_number, company_name, created_at, updated_at) " +
                "VALUES (?, ?, ?, ?, strftime('%Y-%m-%dT%H:%M:%fZ', 'now'), strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))",
            4,
        ) { bindString(0, id); bindString(1, session.requireCompanyId()); bindString(2, number); bindString(3, name) }
    }

    @Test
    fun `a customer is found by a word of its name, also without umlauts, and a later one after the delta sync`() {
        addCustomer("k1", "K-10001", "Bäckerei Schmidt")
        search.ensureIndexed()

        // Lowercase "schmidt" finds "Schmidt", and the hit's title keeps the stored spelling with
        // its umlaut.
        val hit = search.search("schmidt").groups.single().hits.single()
        assertEquals(SearchEntityType.CUSTOMER, hit.type)
        assertEquals("k1", hit.id)
        assertEquals("Bäckerei Schmidt", hit.title)
        // "Baeckerei" written with ae still finds "Bäckerei".
        assertEquals("k1", search.search("Baeckerei").groups.single().hits.single().id)

        addCustomer("k2", "K-10002", "Schmidt Elektro")
        search.ensureIndexed()
        // After the second sync both customers match the same word.
        assertEquals(setOf("k1", "k2"), search.search("Schmidt").groups.single().hits.map { it.id }.toSet())

        addCustomer("k3", "K-10003", "Europa Reisedienst")
        search.ensureIndexed()
        assertEquals("k3", search.search("Europa").groups.single().hits.single().id)

        // Remembering the hit makes it the only entry in recent().
        search.remember(hit)
        assertEquals(listOf("k1"), search.recent().map { it.id })
        // A whitespace-only query yields no groups at all.
        assertTrue(search.search("   ").groups.isEmpty())
    }
}
