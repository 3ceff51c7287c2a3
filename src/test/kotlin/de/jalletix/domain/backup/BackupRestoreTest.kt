/*
 * Runs BackupService, RestoreService, BackupScheduler and CompanyExportService against one company
 * workspace in a temporary directory. All of them share one session, workspace service, registry
 * database and in-memory secret store. The backup key store sits on the same secrets and registry,
 * so backups, restores and the stored password all see the same state. Each test starts with the
 * company adopted and one bank-fee booking posted, so a backup or export holds exactly one journal
 * entry unless the test posts more. Restored workspaces are opened through bookings, which also
 * checks their audit chain.
 */
package de.jalletix.domain.backup

import de.jalletix.core.ids.SystemAppClock
import de.jalletix.core.money.Money
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.accounting.AccountingEngine
import de.jalletix.domain.accounting.JournalFilter
import de.jalletix.domain.accounting.JournalService
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.ChainVerificationResult
import de.jalletix.domain.company.CompanySettingsRepository
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.notifications.NotificationService
import de.jalletix.domain.session.CompanySession
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.datetime.LocalDate

class BackupRestoreTest {
    private val root = Files.createTempDirectory("backup-restore").toFile().apply { deleteOnExit() }
    private val paths = WorkspacePaths(root)
    private val secrets = InMemorySecretStore()
    private val registry = DriverFactory.openRegistryDatabase(File(root, "app.db"))
    private val workspace = CompanyWorkspaceService(paths, secrets, registry)
    private val session = CompanySession(workspace, paths)
    private val keyStore = BackupKeyStore(secrets, registry)
    /**
     * Backups made here derive their password key with 1_000 iterations.
     */
    private val backups = BackupService(session, workspace, registry, keyStore, SystemAppClock, kdfIterations = 1_000)
    private val restore = RestoreService(session, workspace, registry, secrets, paths, keyStore, SystemAppClock)
    private val password = "Sicherung-2026"

    init {
        session.adopt(workspace.create(NewCompanyRequest("Muster", "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin")))
        postFee()
    }

    @AfterTest
    fun close() = session.close()

    /**
     * Posts and finalizes one bank fee of 12,90 dated 2026-09-28; each call adds exactly one
     * journal entry.
     */
    private fun postFee() {
        val date = LocalDate(2026, 9, 28)
        JournalService.postAndFinalize(
            session.requireDb(), session.requireCompanyId(), date, date, "Kontoführung",
            AccountingEngine.bankFee(Money.parseGerman("12,90")), "local", Clock.System.now(),
        )
    }

    /**
     * Opens the workspace by id, outside the session; it requires an intact audit chain, then
     * counts journal entries with an empty filter, and use closes the handle.
     */
    private fun bookings(workspaceId: String): Long = workspace.open(workspaceId).use { handle ->
        assertEquals(ChainVerificationResult.Valid, AuditLog.verifyChain(handle.database))
        JournalService.filteredCount(handle.database, handle.companyId, JournalFilter())
    }

    @Test
    fun `a backup is written, verified and restored as a new company with the same bookings`() {
        // createBackup checks the file it wrote, and its entry reports the result as OK.
        val entry = backups.createBackup(BackupKeySource.Password(password.toCharArray()))

        assertEquals(VerifyStatus.OK, entry.verifyStatus)
        // Listing the open workspace shows exactly this one backup file.
        assertEquals(listOf(entry.file), backups.list(session.requireOpen().workspaceId).map { it.file })
        // prepare decrypts with the same password and exposes the manifest; its booking count is
        // the single fee posted in init.
        val prepared = restore.prepare(entry.file, password.toCharArray())
        assertEquals(1L, prepared.manifest.counts.bookings)
        val result = restore.restoreAsNew(prepared)

        // The restored company takes the short name given at creation, with " (Wiederherstellung)"
        // appended.
        assertEquals("Muster (Wiederherstellung)", result.companyName)
        assertEquals(1L, bookings(result.workspaceId))
    }

    @Test
    fun `corruption recovery puts the last good backup in place and keeps the old copy`() {
        val workspaceId = session.requireOpen().workspaceId
        // No backup exists yet, so there is nothing verified to restore and the result is null.
        assertNull(restore.restoreVerifiedCopy(workspaceId, paths.companyDbFile(workspaceId), backups, password.toCharArray()))
        backups.createBackup(BackupKeySource.Password(password.toCharArray()))
        // A second fee after the backup raises the live count to 2; restoring the backup brings it
        // back to 1.
        postFee()

        val result = restore.restoreVerifiedCopy(workspaceId, paths.companyDbFile(workspaceId), backups, password.toCharArray())

        // keptPreviousCopy is set, so the database that was replaced is kept.
        assertNotNull(result?.keptPreviousCopy)
        assertEquals(1L, bookings(workspaceId))
    }

    @Test
    fun `a daily backup runs once a day under the stored password and on-close waits five minutes`() {
        // The scheduler takes no password argument; it uses the one stored here in the key store.
        keyStore.storePassword(password.toCharArray())
        // Turns on daily backups and backup on close, with a retention of 3.
        CompanySettingsRepository.upsertSettings(
            session.requireDb(), session.requireCompanyId(), 1, "MONTHLY", backupOnClose = true,
            backupInterval = "DAILY", backupFolder = null, backupRetentionCount = 3, language = "de", now = Clock.System.now(),
        )
        val scheduler = BackupScheduler(session, backups, keyStore, NotificationService(session, registry, SystemAppClock), SystemAppClock)

        // Nothing has run today, so the first call makes a backup of kind DAILY.
        val created = assertIs<AutoBackupResult.Created>(scheduler.runIfDue())

        assertEquals(BackupKind.DAILY.name, created.entry.kind)
        // A second call on the same day is skipped.
        assertIs<AutoBackupResult.Skipped>(scheduler.runIfDue())
        // A backup has just been made, so the on-close backup is not due, and runOnClose skips as
        // well.
        assertEquals(false, scheduler.isOnCloseDue())
        assertIs<AutoBackupResult.Skipped>(scheduler.runOnClose())
    }

    @Test
    fun `retention keeps only the newest verified backups of a pool`() {
        // Each call passes retention 1, so each new verified backup leaves only itself in the
        // pool.
        repeat(2) { backups.createBackup(BackupKeySource.Password(password.toCharArray()), retention = 1) }
        val newest = backups.createBackup(BackupKeySource.Password(password.toCharArray()), retention = 1)

        assertEquals(listOf(newest.file), backups.list(session.requireOpen().workspaceId).map { it.file })
    }

    @Test
    fun `a company export holds every table as CSV and JSON with checksums and is audited`() {
        val target = File(root, "export.zip")

        // Exports every table into the zip and returns a manifest naming each table's CSV entry,
        // JSON entry and row count.
        val manifest = CompanyExportService(session, SystemAppClock).export(target)

        val journal = manifest.tables.single { it.table == "journal_entry" }
        assertEquals(1L, journal.rows)
        ZipFile(target).use { zip ->
            val csv = zip.getInputStream(zip.getEntry(journal.csv)).readBytes()
            // CSV entries start with a byte order mark, followed by a semicolon-separated header
            // whose first column is id.
            assertTrue(csv.decodeToString().startsWith("\uFEFFid;"))
            assertTrue(zip.getInputStream(zip.getEntry(journal.json)).reader().readText().contains("Kontoführung"))
            val sums = zip.getInputStream(zip.getEntry("SHA256SUMS.txt")).reader().readText()
            // Each line of the checksum file is the digest from BackupArchive.sha256, two spaces,
            // then the entry path.
            assertTrue("${BackupArchive.sha256(csv.inputStream())}  ${journal.csv}" in sums)
        }
        // The export itself is recorded as the latest event in the audit log.
        val last = session.requireDb().auditQueries.selectLastAuditEvent().executeAsOne()
        assertEquals("EXPORT_COMPANY_DATA", last.operation)
    }
}
