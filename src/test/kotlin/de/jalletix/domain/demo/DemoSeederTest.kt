/*
 * Tests the demo seeder, which creates a demo company in a fresh temporary workspace, opens it in
 * the session and runs demo contributors against it. The first test passes two recording
 * contributors out of order and checks the call order, the company and the date each sees, along
 * with the company's name, settings, audit profile and registry entry. The second test runs every
 * contributor from DemoContributors.all() and checks customers, an invoice with its archived
 * document, and journal bookings.
 */
package de.jalletix.domain.demo

import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.SalesRepository
import de.jalletix.domain.session.CompanySession
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DemoSeederTest {

    @Test
    fun `the demo company is created under the demo profile, opened, and its contributors run by order`() {
        val paths = WorkspacePaths(Files.createTempDirectory("demo").toFile()).also { it.ensureAppRoot() }
        val service = CompanyWorkspaceService(paths, InMemorySecretStore(), DriverFactory.openRegistryDatabase(paths.registryDbFile))
        val session = CompanySession(service, paths)
        val seen = mutableListOf<String>()
        // The contributor records its name, whether the context company is the session's open
        // company, and the context date, so the call order and context can be asserted afterwards.
        fun contributor(name: String, at: Int) = object : DemoContributor {
            override val order = at
            override suspend fun seed(ctx: DemoContext) { seen += "$name:${ctx.companyId == session.requireCompanyId()}:${ctx.today}" }
        }
        // Banking (order 85) is listed before contacts (order 10); the expected output puts
        // contacts first, so the seeder runs contributors by their order value rather than by list
        // position.
        val seeder = DemoSeeder(service, session, listOf(contributor("banking", 85), contributor("contacts", 10)))

        val id = runBlocking { seeder.seed() }

        // Both calls see 2026-09-28 whatever day the test runs on, so the seeder hands
        // contributors a fixed date.
        assertEquals(listOf("contacts:true:2026-09-28", "banking:true:2026-09-28"), seen)
        val open = session.requireOpen()
        assertEquals(id, open.companyId)
        assertEquals("Sonnfeld Licht & Raum", open.company.name)
        assertEquals("QUARTERLY", open.settings?.ustva_interval)
        // The last audit event in the new company's database carries the profile demo.
        assertEquals("demo", open.database.auditQueries.selectLastAuditEvent().executeAsOne().profile)
        assertEquals(listOf("Sonnfeld Licht & Raum"), service.list().map { it.name })
    }

    @Test
    fun `all demo contributors seed customers, invoices with their archived e-invoices, and bookings`() {
        val paths = WorkspacePaths(Files.createTempDirectory("demo-full").toFile()).also { it.ensureAppRoot() }
        val service = CompanyWorkspaceService(paths, InMemorySecretStore(), DriverFactory.openRegistryDatabase(paths.registryDbFile))
        val session = CompanySession(service, paths)
        val id = runBlocking { DemoSeeder(service, session, DemoContributors.all()).seed() }

        val db = session.requireDb()
        assertEquals(9, db.contactsQueries.selectCustomersByCompany(id).executeAsList().size)
        // The full contributor set creates invoice RE-2026-0141, and exactly one document link
        // points at it.
        val invoice = SalesRepository.findByNumber(db, id, NumberSequenceDocType.RECHNUNG, "RE-2026-0141")!!
        val archived = db.documentsQueries.selectLinksByCompany(id).executeAsList().filter { it.entity_id == invoice.id }
        assertEquals(1, archived.size)
        assertTrue(db.companyQueries.countJournalEntriesForCompany(id).executeAsOne() > 0L)
    }
}
