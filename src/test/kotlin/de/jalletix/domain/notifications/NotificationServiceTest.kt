/*
 * Checks NotificationService on a freshly created company with a clock fixed at 10 March 2026. Due
 * recurring templates are summed up in one task notice, and its read state survives refreshes
 * until the set of due templates changes. Emitted events are listed unread until they are marked
 * read.
 */
package de.jalletix.domain.notifications

import de.jalletix.core.ids.FixedAppClock
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.session.CompanySession
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant

class NotificationServiceTest {

    private val paths = WorkspacePaths(Files.createTempDirectory("notifications").toFile()).also { it.ensureAppRoot() }
    private val registry = DriverFactory.openRegistryDatabase(paths.registryDbFile)
    private val session = CompanySession(CompanyWorkspaceService(paths, InMemorySecretStore(), registry), paths).also {
        it.adopt(
            CompanyWorkspaceService(paths, InMemorySecretStore(), registry).create(
                NewCompanyRequest(name = "Muster", legalName = "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin"),
            ),
        )
    }
    /**
     * Against this fixed instant, next_run_date values earlier in March count as due and April
     * does not.
     */
    private val notifications = NotificationService(session, registry, FixedAppClock(Instant.parse("2026-03-10T10:00:00Z")))

    /**
     * Inserts a recurring_template row straight through the company driver. The three bound
     * parameters are the id, the session's company id and next_run_date.
     */
    private fun addRecurring(id: String, nextRun: String) = session.requireOpen().driver!!.execute(
        null,
        "INSERT INTO recurring_template (id, company_id, name, sales_document_template_json, next_run_date) VALUES (?, ?, 'Wartung', '{}', ?)",
        3,
    ) { bindString(0, id); bindString(1, session.requireCompanyId()); bindString(2, nextRun) }

    @Test
    fun `due recurring runs become one task notice that keeps its read state until the set changes`() {
        addRecurring("r1", "2026-03-01")
        addRecurring("r2", "2026-04-01")
        notifications.refreshTasks()
        // Only r1 is due, since r2 lies in April, so exactly one notice exists.
        val task = notifications.list().single()
        assertEquals("1 wiederkehrende Rechnung fällig", task.title)
        notifications.markRead(task.id)
        // Refreshing with the same due set keeps the notice read.
        notifications.refreshTasks()
        assertEquals(0, notifications.unreadCount())

        // r3 makes two due runs. The single notice changes its title and counts as unread again.
        addRecurring("r3", "2026-03-09")
        notifications.refreshTasks()
        assertEquals(listOf("2 wiederkehrende Rechnungen fällig"), notifications.list().map { it.title })
        assertEquals(1, notifications.unreadCount())
    }

    @Test
    fun `an emitted event is listed unread until all are marked read`() {
        // An emitted event is unread at first, and markAllRead clears the count in one call.
        notifications.emit(NotificationKind.INFO, "Sicherung erstellt")
        assertEquals(listOf("Sicherung erstellt"), notifications.list().map { it.title })
        assertEquals(1, notifications.unreadCount())
        notifications.markAllRead()
        assertEquals(0, notifications.unreadCount())
    }
}
