/*
 * Tests crash recovery with two service instances that share one data root. The first start
 * records a lock, and drafts are stored per workspace. A second start that still finds the lock
 * reports an unclean exit and offers those drafts. Discarding empties the store, and markCleanExit
 * makes the next start report a normal one again. The registry, session and draft store are
 * created per test-class instance, and the session closes after each test.
 */
package de.jalletix.domain.recovery

import de.jalletix.core.ids.SystemAppClock
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.sales.DraftSalesDocumentUseCase
import de.jalletix.domain.session.CompanySession
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CrashRecoveryServiceTest {
    private val root = Files.createTempDirectory("recovery").toFile().apply { deleteOnExit() }
    private val paths = WorkspacePaths(root)
    private val workspace = CompanyWorkspaceService(paths, InMemorySecretStore(), DriverFactory.openRegistryDatabase(File(root, "app.db")))
    private val session = CompanySession(workspace, paths)
    private val store = DraftStore(root, SystemAppClock)

    /**
     * A fresh service per call stands for a new app start over the same root, store and session.
     */
    private fun service() = CrashRecoveryService(root, session, DraftSalesDocumentUseCase(session), store, SystemAppClock)

    @AfterTest
    fun close() = session.close()

    @Test
    fun `after an unclean exit the stored drafts of that session are offered and can be discarded`() {
        session.adopt(workspace.create(NewCompanyRequest("Muster", "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin")))
        // A first start returns false because no lock exists yet.
        assertFalse(service().markStarted())
        // The draft is keyed to the open workspace with an empty JSON payload; its title and route
        // return as the offered draft's title and target.
        store.put(session.requireOpen().workspaceId, "expense-form", "EXPENSE", "Ausgabe (Entwurf)", "{}", route = "expenses")

        // The app died without markCleanExit, so the next start finds the lock.
        val next = service()
        assertTrue(next.markStarted())
        val drafts = next.find()

        assertEquals(listOf("Ausgabe (Entwurf)" to "expenses"), drafts.map { it.title to it.target })
        next.discard(drafts)
        assertEquals(emptyList(), store.list(session.requireOpen().workspaceId))
        next.markCleanExit()
        // After a clean exit no lock remains, so a new start returns false again.
        assertFalse(service().markStarted())
    }
}
