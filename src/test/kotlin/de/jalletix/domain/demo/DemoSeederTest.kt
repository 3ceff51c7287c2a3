package de.jalletix.domain.demo

import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.session.CompanySession
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class DemoSeederTest {

    @Test
    fun `the demo company is created under the demo profile, opened, and its contributors run by order`() {
        val paths = WorkspacePaths(Files.createTempDirectory("demo").toFile()).also { it.ensureAppRoot() }
        val service = CompanyWorkspaceService(paths, InMemorySecretStore(), DriverFactory.openRegistryDatabase(paths.registryDbFile))
        val session = CompanySession(service, paths)
        val seen = mutableListOf<String>()
        fun contributor(name: String, at: Int) = object : DemoContributor {
            override val order = at
            override suspend fun seed(ctx: DemoContext) { seen += "$name:${ctx.companyId == session.requireCompanyId()}:${ctx.today}" }
        }
        val seeder = DemoSeeder(service, session, listOf(contributor("banking", 85), contributor("contacts", 10)))

        val id = runBlocking { seeder.seed() }

        assertEquals(listOf("contacts:true:2026-09-28", "banking:true:2026-09-28"), seen)
        val open = session.requireOpen()
        assertEquals(id, open.companyId)
        assertEquals("Sonnfeld Licht & Raum", open.company.name)
        assertEquals("QUARTERLY", open.settings?.ustva_interval)
        assertEquals("demo", open.database.auditQueries.selectLastAuditEvent().executeAsOne().profile)
        assertEquals(listOf("Sonnfeld Licht & Raum"), service.list().map { it.name })
    }
}
