/*
 * Tests creating company workspaces and opening them through CompanySession. The service keeps
 * companies in a registry database and each company's database key in the secret store. The
 * session holds the one current company and can open, switch and close it. The in-memory secret
 * store lets a test delete a key to make a company's database unavailable.
 */
package de.jalletix.domain.company

import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.session.CompanySession
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class CompanyWorkspaceTest {

    private val paths = WorkspacePaths(Files.createTempDirectory("company-ws").toFile())
    private val secrets = InMemorySecretStore()
    private val service = CompanyWorkspaceService(
        paths, secrets, DriverFactory.openRegistryDatabase(paths.also { it.ensureAppRoot() }.registryDbFile),
    )
    private val session = CompanySession(service, paths)

    private fun request(name: String) = NewCompanyRequest(
        name = name, legalName = "$name GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin",
        ustvaInterval = "QUARTERLY", defaultInvoicePrefix = "RG",
    )

    @Test
    fun `a created company reopens with its name, settings and seeded defaults, and switching changes the open company`() {
        // create returns a closeable result, and use closes it once the workspace id has been
        // read. After that the companies are opened only through the session.
        val first = service.create(request("Holzwurm")).use { it.workspaceId }
        val second = service.create(request("Glasklar")).use { it.workspaceId }

        session.open(first)
        val open = session.requireOpen()
        assertEquals("Holzwurm", open.company.name)
        // The VAT return interval comes from the request, while the backup interval is a seeded
        // default.
        assertEquals("QUARTERLY", open.settings?.ustva_interval)
        assertEquals("DAILY", open.settings?.backup_interval)
        val queries = open.database.companyQueries
        // The RG prefix from the request becomes part of the RECHNUNG number pattern.
        assertEquals("RG-{JJJJ}-{####}", queries.selectNumberSequence(open.companyId, "RECHNUNG").executeAsOne().pattern)
        // Thirteen text templates are seeded besides the e-mail ones.
        assertEquals(13, queries.selectTextTemplatesByCompany(open.companyId).executeAsList().count { !it.kind.startsWith("EMAIL_") })

        session.switchTo(second)
        assertEquals("Glasklar", session.requireOpen().company.name)
        assertEquals(setOf("Holzwurm", "Glasklar"), session.list().map { it.name }.toSet())
        session.close()
        assertNull(session.current.value)
    }

    @Test
    fun `opening without a stored key fails and keeps the open company`() {
        val id = service.create(request("Holzwurm")).use { it.workspaceId }
        session.open(id)
        val lost = service.create(request("Ohne Schlüssel")).use { it.workspaceId }
        // The key is stored under "company-db-key-" plus the workspace id, so deleting it leaves
        // the company without a key.
        secrets.deleteSecret("company-db-key-$lost")

        val e = assertFailsWith<CompanyKeyUnavailableException> { session.open(lost) }
        assertEquals(CompanyKeyProblem.NOT_FOUND, e.reason)
        // The failed open leaves the previously opened company in place.
        assertEquals("Holzwurm", session.requireOpen().company.name)
    }
}
