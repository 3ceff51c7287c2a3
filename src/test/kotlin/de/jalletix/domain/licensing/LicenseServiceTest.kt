/*
 * Tests the licence service and its trial gate against a JUnit temporary data root and a clock
 * that the tests move by hand. The service is built from system properties for the data root and
 * the server URL, which are cleared after each test. Trial state lives in files under the root, so
 * each test starts a new trial on its first current() call. The tests cover the countdown by days
 * and invoices, the finalize gate, failed activation, unsigned licence files, clock rollback, lost
 * trial files and the merging of trial slots.
 */
package de.jalletix.domain.licensing

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.AppClock
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import java.io.File
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.io.TempDir

class LicenseServiceTest {
    @TempDir lateinit var root: File

    /**
     * Every call to now returns at, and the tests add or subtract days from at to move time.
     */
    private val clock = object : AppClock {
        var at = Instant.parse("2026-03-10T12:00:00Z")
        override fun now() = at
    }
    /** Built the way licensingModule builds it, in a sandboxed data root. */
    private fun service(serverUrl: String? = null): LicenseService {
        // The properties are set before LicenseLimits.load, so the limits and the server URL the
        // client uses come from them; clearing them after each test keeps one test's server out of
        // the next.
        System.setProperty("rd.dataRoot", root.path)
        serverUrl?.let { System.setProperty("rd.licenseServer", it) }
        val limits = LicenseLimits.load()
        val paths = WorkspacePaths(root)
        val device = SystemDeviceIdentity(paths)
        return LicenseService(
            paths, clock, device, TrialStore.system(paths, InMemorySecretStore(), device),
            HttpLicenseClient(limits.serverUrl), limits = limits,
        )
    }

    @AfterTest
    fun clearSettings() {
        System.clearProperty("rd.dataRoot")
        System.clearProperty("rd.licenseServer")
    }

    @Test
    fun `a new data folder starts a trial whose days and invoices count down`() {
        val licenses = service()
        val first = licenses.current()
        assertEquals(LicenseState.TRIAL, first.state)
        // The first current() at 2026-03-10 starts the trial with 14 days and 30 invoices.
        assertEquals(14, first.trial.daysLeft)
        assertEquals(30, first.trial.invoicesLeft)

        // One recorded invoice and three days later leave 29 invoices and 14 - 3 = 11 days.
        licenses.recordTrialInvoice(0)
        clock.at += 3.days
        val later = licenses.current()
        assertEquals(11, later.trial.daysLeft)
        assertEquals(29, later.trial.invoicesLeft)

        // Another 11 days make 14 in total, and the trial has ended.
        clock.at += 11.days
        assertEquals(LicenseState.TRIAL_ENDED, licenses.current().state)
    }

    @Test
    fun `finalizing needs the running trial or a licence, credit notes and corrections never do`() {
        val licenses = service()
        val gate = TrialLicenseGate(licenses)
        DriverFactory.openCompanyDatabaseHandle(File(root, "company.db"), DriverFactory.newEncryptionKey()).use { handle ->
            val db = handle.database
            val day = LocalDate(2026, 3, 10)
            assertNull(gate.checkFinalize(db, "c1", "RECHNUNG", day))
            // Only RECHNUNG counts against the trial: after one RECHNUNG and one GUTSCHRIFT are
            // finalized, invoicesUsed is 1.
            gate.onFinalized(db, "c1", "RECHNUNG")
            gate.onFinalized(db, "c1", "GUTSCHRIFT")
            assertEquals(1, licenses.current().trial.invoicesUsed)

            // After 14 days the trial has ended by time, although the check day passed in is still
            // 2026-03-10. A regular invoice is refused with LICENSE_REQUIRED and a reason naming
            // 14 Tage, while a credit note and a correction still get null.
            clock.at += 14.days
            val refused = assertNotNull(gate.checkFinalize(db, "c1", "RECHNUNG", day))
            assertEquals("LICENSE_REQUIRED", refused.code)
            assertTrue(refused.why.contains("14 Tage"), refused.why)
            assertNull(gate.checkFinalize(db, "c1", "GUTSCHRIFT", day))
            assertNull(gate.checkFinalize(db, "c1", "RECHNUNG", day, isCorrection = true))
        }
    }

    @Test
    fun `the trial also ends at its invoice limit`() {
        val licenses = service()
        val gate = TrialLicenseGate(licenses)
        DriverFactory.openCompanyDatabaseHandle(File(root, "company.db"), DriverFactory.newEncryptionKey()).use { handle ->
            repeat(30) { gate.onFinalized(handle.database, "c1", "ABSCHLAGSRECHNUNG") }
            val refused = assertNotNull(gate.checkFinalize(handle.database, "c1", "SCHLUSSRECHNUNG", LocalDate(2026, 3, 10)))
            assertTrue(refused.why.contains("30 Rechnungen"), refused.why)
        }
    }

    @Test
    fun `activation against the licence server stand-in is refused and the trial stays`() {
        // StandIn runs LicenseServerStub.java, and the service points at the URL it reports.
        StandIn("LicenseServerStub.java").use { server ->
            val licenses = service(server.url)
            // The lower-case key passes the format check and reaches the server, because the
            // refusal reads nicht angenommen; the trial stays, and no licence file is written.
            val outcome = licenses.activate("rd-abcde-fghjk-mnpqr-stvwx")
            assertIs<Outcome.Failure>(outcome)
            assertTrue(outcome.error.why.contains("nicht angenommen"), outcome.error.why)
            assertEquals(LicenseState.TRIAL, licenses.current().state)
            assertFalse(File(root, "license/license.rdlicense").exists())
        }
    }

    @Test
    fun `a malformed key is not sent and an unreachable server is reported as offline`() {
        // Binding port 0 and closing the socket at once gives a port with nothing listening on it.
        val closedPort = ServerSocket(0).use { it.localPort }
        val licenses = service("http://127.0.0.1:$closedPort")
        // RD-12345 fails the format check with its own message, while the well-formed key gets the
        // offline message from the closed port.
        val malformed = assertIs<Outcome.Failure>(licenses.activate("RD-12345"))
        assertEquals("Der Lizenzschlüssel ist ungültig.", malformed.error.what)
        val offline = assertIs<Outcome.Failure>(licenses.activate("RD-ABCDE-FGHJK-MNPQR-STVWX"))
        assertEquals("Keine Verbindung zum Lizenzserver.", offline.error.why)
        assertEquals(LicenseState.TRIAL, licenses.current().state)
    }

    @Test
    fun `an unsigned licence file is refused on import and does not end a running trial`() {
        val licenses = service()
        val forged = File(root, "forged.rdlicense").apply {
            // Import refuses this envelope because its signature does not verify.
            writeText("""{"alg":"Ed25519","payload":"e30","signature":"AAAA"}""")
        }
        assertIs<Outcome.Failure>(licenses.import(forged))
        assertFalse(File(root, "license/license.rdlicense").exists())

        // Writing the same text straight into the licence path makes current() report INVALID and
        // not licensed, yet finalizing stays allowed because the trial is still running.
        File(root, "license/license.rdlicense").writeText(forged.readText())
        val e = licenses.current()
        assertEquals(LicenseState.INVALID, e.state)
        assertFalse(e.isLicensed)
        assertTrue(e.canFinalize)
    }

    @Test
    fun `setting the clock back keeps the days already used and warns, one day of drift does not`() {
        val licenses = service()
        licenses.current()
        // After 5 days there are 9 days left; going back 1 day counts as drift, with 9 days and no
        // message, while going back 3 more keeps the 9 days and adds a message naming Systemdatum.
        clock.at += 5.days
        assertEquals(9, licenses.current().trial.daysLeft)

        clock.at -= 1.days
        val drift = licenses.current()
        assertEquals(9, drift.trial.daysLeft)
        assertNull(drift.message)

        clock.at -= 3.days
        val rolledBack = licenses.current()
        assertEquals(9, rolledBack.trial.daysLeft)
        assertNotNull(rolledBack.message)
        assertTrue(rolledBack.message!!.contains("Systemdatum"))
    }

    @Test
    fun `invoices already made count even when the trial files are gone`() {
        val licenses = service()
        licenses.current()
        // Deleting the licence folder removes the trial files; knownInvoices = 30 still ends the
        // trial by invoices, and a later call without the argument reports 30 used.
        File(root, "license").deleteRecursively()
        val e = licenses.current(knownInvoices = 30)
        assertTrue(e.trial.endedByInvoices)
        assertEquals(LicenseState.TRIAL_ENDED, e.state)
        assertEquals(30, licenses.current().trial.invoicesUsed)
    }

    @Test
    fun `trial slots merge to the earliest start and highest count, and a forged or foreign line is not read`() {
        val a = File(root, "a")
        val b = File(root, "b")
        // Two file slots are tied to this device's id; one start on 1.3. and two invoices are
        // written to both.
        val store = TrialStore(listOf(TrialSlot.InFile(a), TrialSlot.InFile(b)), SystemDeviceIdentity(WorkspacePaths(root)).id)
        store.startIfNew(LocalDate(2026, 3, 1))
        store.recordInvoice(LocalDate(2026, 3, 2))
        store.recordInvoice(LocalDate(2026, 3, 3))

        a.delete()
        // With slot a deleted, read returns start 1.3. and count 2 and rewrites a to match b.
        assertEquals(TrialRecord(LocalDate(2026, 3, 1), 2), store.read())
        assertEquals(b.readText(), a.readText())

        // Lowering a's count to 0 is not taken: read still returns 2, and a is rewritten to match
        // b again.
        a.writeText(a.readText().replace("|2|", "|0|"))
        assertEquals(2, store.read()?.finalizedInvoices)
        assertEquals(b.readText(), a.readText())

        // A store with another device id reads the same file as null.
        assertNull(TrialStore(listOf(TrialSlot.InFile(a)), "another-device").read())
    }
}
