/*
 * Builds a company workspace in a temporary directory, adopts it into a session, and appends two
 * customer-creation events to its audit log before the test. It then reads those events back
 * through AuditHistoryService. The history service reaches the log only through the session, so
 * the company must be adopted before anything else runs. The events are written directly with
 * AuditLog, using the session's database and company id. The test checks chain and anchor status,
 * then paging and filters, then the CSV export, all against the same two events.
 */
package de.jalletix.domain.audit

import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.session.CompanySession
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Clock

class AuditHistoryServiceTest {
    private val root = Files.createTempDirectory("audit-history").toFile().apply { deleteOnExit() }
    private val paths = WorkspacePaths(root)
    private val workspace = CompanyWorkspaceService(paths, InMemorySecretStore(), DriverFactory.openRegistryDatabase(File(root, "app.db")))
    private val session = CompanySession(workspace, paths)
    private val history = AuditHistoryService(session)

    init {
        // adopt opens the new company in the session; requireDb and requireCompanyId below depend
        // on it.
        session.adopt(workspace.create(NewCompanyRequest("Muster", "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin")))
        listOf("k1", "k2").forEach { id ->
            AuditLog.append(
                session.requireDb(), session.requireCompanyId(), "local", "CUSTOMER", id,
                AuditOperation.CREATE_CUSTOMER, Clock.System.now(), metadataJson = """{"name":"Kunde $id"}""",
            )
        }
    }

    @AfterTest
    fun close() = session.close()

    @Test
    fun `the history pages, filters and exports the log, and the chain agrees with its anchor file`() {
        val status = history.chainStatus()
        assertEquals(true, status.valid)
        assertEquals(true, status.anchorMatches)

        val customers = history.page(AuditFilter(entityType = "CUSTOMER"), pageSize = 1)
        // With pageSize 1, the two events make two pages, and rows holds only the first of them.
        assertEquals(2L, customers.total)
        assertEquals(2, customers.pageCount)
        assertEquals("Kunde", customers.rows.single().entityLabel)
        // The text "Kunde k2" was written only into the metadata of k2, so the text filter returns
        // that single row.
        assertEquals(listOf("k2"), history.page(AuditFilter(text = "Kunde k2")).rows.map { it.entityId })

        val csv = File(root, "audit.csv")
        assertEquals(2L, history.exportCsv(csv, AuditFilter(entityType = "CUSTOMER")))
        // The export begins with a byte order mark and ends each record with CRLF; both are
        // stripped here, and the empty piece after the last line break is dropped.
        val lines = csv.readText().removePrefix("\uFEFF").split("\r\n").filter { it.isNotEmpty() }
        // After the header is dropped, column index 4 holds the entity id, and the rows come out
        // in the order they were appended.
        assertEquals(listOf("k1", "k2"), lines.drop(1).map { it.split(";")[4] })
    }
}
