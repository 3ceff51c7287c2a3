/*
 * Checks PaymentReminderService against a company database filled by raw SQL, with a clock the
 * test can move and UTC as time zone. An overdue finalized invoice with nothing paid is reported
 * with its days overdue. markShown suppresses it for the rest of that day, a Saturday gives
 * nothing, and the hour window from the settings decides whether an evening check counts.
 */
package de.jalletix.domain.notifications

import de.jalletix.core.ids.AppClock
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.settings.AppPreferences
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant
import kotlinx.datetime.TimeZone

class PaymentReminderServiceTest {

    private val paths = WorkspacePaths(Files.createTempDirectory("reminders").toFile()).also { it.ensureAppRoot() }
    private val registry = DriverFactory.openRegistryDatabase(paths.registryDbFile)
    private val session = CompanySession(CompanyWorkspaceService(paths, InMemorySecretStore(), registry), paths).also {
        it.adopt(
            CompanyWorkspaceService(paths, InMemorySecretStore(), registry).create(
                NewCompanyRequest(name = "Muster", legalName = "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin"),
            ),
        )
    }
    private var now = Instant.parse("2026-03-10T10:00:00Z") // a Tuesday
    /**
     * The anonymous AppClock reads the mutable now on each call, so reassigning now moves the
     * service's time.
     */
    private val reminders = PaymentReminderService(session, AppPreferences(registry), object : AppClock { override fun now() = now }, TimeZone.UTC)

    /**
     * Replaces the CID token with the session's company id before executing, so the inserts below
     * can name the company inline.
     */
    private fun sql(text: String) = session.requireOpen().driver!!.execute(null, text.replace("CID", session.requireCompanyId()), 0)

    @Test
    fun `an overdue open invoice is reminded once a day, on weekdays within the hours`() {
        sql("INSERT INTO customer (id, company_id, customer_number, company_name, created_at, updated_at) VALUES ('k1', 'CID', 'K-1', 'Bäckerei Schmidt', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z')")
        // r1 has nothing paid, and r2 is paid in full at 11900 of 11900 cents, so only r1 is open.
        listOf("r1" to 0, "r2" to 11900).forEach { (id, paid) ->
            sql(
                "INSERT INTO sales_document (id, company_id, doc_type, status, number, issue_date, due_date, customer_id, grand_total_cents, due_payable_cents, paid_cents, created_at, updated_at) " +
                    "VALUES ('$id', 'CID', 'RECHNUNG', 'FINALIZED', 'RE-$id', '2026-02-01', '2026-02-15', 'k1', 11900, 11900, $paid, '2026-02-01T00:00:00Z', '2026-02-01T00:00:00Z')",
            )
        }

        val due = reminders.due()
        // The invoice is due 2026-02-15 and checked on 2026-03-10: 13 days left in February plus
        // 10 in March gives 23.
        assertEquals(listOf(Triple("RE-r1", "Bäckerei Schmidt", 23L)), due.map { Triple(it.number, it.customerName, it.daysOverdue) })
        reminders.markShown(due)
        // After markShown, the same day yields nothing.
        assertEquals(emptyList(), reminders.due())

        now = Instant.parse("2026-03-14T10:00:00Z") // Saturday
        assertEquals(emptyList(), reminders.due())
        now = Instant.parse("2026-03-16T19:30:00Z") // Monday evening
        // 19:30 on a Monday lies inside the default window, but a window ending at hour 19
        // excludes it.
        assertEquals(listOf("RE-r1"), reminders.due().map { it.number })
        reminders.saveSettings(ReminderSettings(fromHour = 8, toHour = 19))
        assertEquals(emptyList(), reminders.due())
    }
}
