/*
 * Builds a real company workspace with one customer row, indexes it with SearchService and checks
 * computePaletteEntries. A typed query returns matching records with a timing. An empty query
 * lists recently opened records before the quick actions, with no timing. Commands match their
 * label or their keywords.
 */
package de.jalletix.app

import de.jalletix.app.navigation.Route
import de.jalletix.app.overlays.computePaletteEntries
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.search.SearchService
import de.jalletix.domain.session.CompanySession
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class CommandPaletteTest {

    @Test
    fun recentsComeFirstThenQuickActionsAndTypingFindsRecordsAndCommands() {
        val paths = WorkspacePaths(Files.createTempDirectory("palette").toFile()).also { it.ensureAppRoot() }
        val registry = DriverFactory.openRegistryDatabase(paths.registryDbFile)
        val workspaces = CompanyWorkspaceService(paths, InMemorySecretStore(), registry)
        val session = CompanySession(workspaces, paths).also {
            it.adopt(workspaces.create(NewCompanyRequest(name = "Muster", legalName = "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin")))
        }
        // The customer row goes in through raw SQL with one parameter: the open company's id,
        // bound at index 0.
        session.requireOpen().driver!!.execute(
            null,
            "INSERT INTO customer (id, company_id, customer_number, company_name, created_at, updated_at) " +
                "VALUES ('k1', ?, 'K-10001', 'Bäckerei Schmidt', strftime('%Y-%m-%dT%H:%M:%fZ', 'now'), strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))",
            1,
        ) { bindString(0, session.requireCompanyId()) }
        // Indexing runs after the insert, so the search sees the customer.
        val search = SearchService(session, registry, SystemAppClock).also { it.ensureIndexed() }

        val (found, took) = computePaletteEntries(search, "schmidt")
        val hit = found.single()
        assertEquals(Route.CustomerEditor("k1"), hit.route)
        assertEquals("Kunden", hit.group)
        // A typed query reports how long the search took.
        assertEquals(true, took != null)

        // Remembering the hit is what puts it under "Zuletzt geöffnet" in the empty-query list.
        search.remember(hit.hit!!)
        val (start, noTime) = computePaletteEntries(search, "")
        // One recent entry, followed by three quick actions.
        assertEquals(listOf("Zuletzt geöffnet", "Schnellaktionen", "Schnellaktionen", "Schnellaktionen"), start.map { it.group })
        assertEquals(Route.CustomerEditor("k1"), start.first().route)
        assertEquals(null, noTime)

        // Commands match their label or their keywords.
        assertEquals(listOf(Route.BankImportWizard), computePaletteEntries(search, "mt940").first.map { it.route })
        assertEquals(listOf("Neue Rechnung", "Rechnungen"), computePaletteEntries(search, "Rechnung").first.map { it.title })
    }
}
