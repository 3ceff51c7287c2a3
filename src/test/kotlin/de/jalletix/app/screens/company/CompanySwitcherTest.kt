/*
 * Checks opening companies through CompanySwitcherViewModel and CompanyOpener on a real temporary
 * workspace: a registry database, an in-memory secret store holding each company's database key,
 * and one CompanySession that every opener and view model shares. Each test creates companies,
 * then opens them by workspace id through the session. Failures are provoked by deleting a
 * company's key or by damaging its database file, and the tests check that the failure is reported
 * and the callback withheld.
 */
package de.jalletix.app.screens.company

import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.session.CompanySession
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class CompanySwitcherTest {
    private val paths = WorkspacePaths(Files.createTempDirectory("switcher").toFile()).also { it.ensureAppRoot() }
    private val secrets = InMemorySecretStore()
    private val service = CompanyWorkspaceService(paths, secrets, DriverFactory.openRegistryDatabase(paths.registryDbFile))
    private val session = CompanySession(service, paths)

    /**
     * use closes what create returns, so only the workspace id leaves the helper and the company
     * is opened again later by that id.
     */
    private fun create(name: String) = service.create(
        NewCompanyRequest(name = name, legalName = name, street = "Hauptstr. 1", postalCode = "10115", city = "Berlin"),
    ).use { it.workspaceId }

    @Test
    fun `the switcher lists the companies and switching opens the chosen one`() {
        val first = create("Holzwurm")
        val second = create("Glasklar")
        session.open(first)
        val vm = CompanySwitcherViewModel(session)
        // The state fills in asynchronously, so the test waits until it reports the opened company
        // as current before reading the list.
        val listed = runBlocking { withTimeout(10_000) { vm.state.first { it.currentCompanyId == first } } }
        assertEquals(setOf("Holzwurm", "Glasklar"), listed.companies.map { it.name }.toSet())

        // switchTo opens the company in the session before returning, as the next line checks,
        // while the view model's state catches up later.
        vm.switchTo(second)
        assertEquals("Glasklar", session.requireOpen().company.name)
        runBlocking { withTimeout(10_000) { vm.state.first { it.currentCompanyId == second } } }
    }

    @Test
    fun `a company whose key is missing raises a prompt, and its retry opens it once the key is back`() {
        val first = create("Holzwurm")
        val lost = create("Ohne Schlüssel")
        session.open(first)
        // The company's database key is stored under this name; deleting it below makes opening
        // that company fail until it is put back.
        val key = "company-db-key-$lost"
        val saved = assertNotNull(secrets.getSecret(key))
        secrets.deleteSecret(key)
        val opener = CompanyOpener(session)
        var opened = 0

        // open returns false and skips the callback; the problem carries the workspace id and a
        // retry, and the company open before stays open.
        assertFalse(opener.open(lost) { opened++ })
        val prompt = assertNotNull(opener.problem.value)
        assertEquals(lost, prompt.exception.workspaceId)
        assertEquals("Holzwurm", session.requireOpen().company.name)

        secrets.setSecret(key, saved)
        // retry repeats the open; with the key back it succeeds, clears the problem and runs the
        // callback once.
        prompt.retry()
        assertNull(opener.problem.value)
        assertEquals("Ohne Schlüssel", session.requireOpen().company.name)
        assertEquals(1, opened)

        // Falling back past the locked company opens the next one and still reports the skipped one.
        session.close()
        secrets.deleteSecret(key)
        // openFirstAvailable tries the ids in order: the locked company fails, the next one opens,
        // and the problem still names the skipped one.
        assertTrue(CompanyOpener(session).let { o -> o.openFirstAvailable(listOf(lost, first)).also { assertEquals(lost, o.problem.value?.exception?.workspaceId) } })
        assertEquals("Holzwurm", session.requireOpen().company.name)
    }

    @Test
    fun `a company whose integrity check fails is not reported as opened`() {
        val broken = create("Bruchstein")
        // Overwrites 8192 bytes from the middle of the company's database file to corrupt it.
        RandomAccessFile(paths.companyDbFile(broken), "rw").use { f ->
            f.seek(f.length() / 2)
            f.write(ByteArray(8192) { 0x5A })
        }
        var opened = 0

        // The open fails, the callback never runs, no company is current and the session exposes
        // the integrity failure.
        assertFalse(CompanyOpener(session).open(broken) { opened++ })
        assertEquals(0, opened)
        assertNull(session.current.value)
        assertNotNull(session.integrityFailure.value)
    }
}
