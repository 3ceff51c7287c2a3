/*
 * Drives the restore wizard view model against a real workspace in a temp directory. The first
 * test decrypts a password backup, checks it and restores it as a new company that is then opened.
 * The second replaces the open company after its name is typed, and the third chooses a file with
 * no company open. The fields build one chain per test instance: a registry database, then the
 * workspace, session, key store, backup and restore services that share it. init creates a company
 * and posts one booking so that backups have content, and close() closes the session and deletes
 * the directory.
 */
package de.jalletix.app.screens.backup

import de.jalletix.core.ids.SystemAppClock
import de.jalletix.core.money.Money
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.accounting.AccountingEngine
import de.jalletix.domain.accounting.JournalService
import de.jalletix.domain.RawSql
import de.jalletix.domain.backup.BackupKeySource
import de.jalletix.domain.backup.BackupKeyStore
import de.jalletix.domain.backup.BackupService
import de.jalletix.domain.backup.RestoreService
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.session.CompanySession
import java.awt.HeadlessException
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.LocalDate

class RestoreWizardViewModelTest {
    /**
     * JUnit 5 creates a new test instance per method by default, so each test gets its own
     * directory and database.
     */
    private val root = Files.createTempDirectory("restore-wizard").toFile()
    private val paths = WorkspacePaths(root)
    private val secrets = InMemorySecretStore()
    private val registry = DriverFactory.openRegistryDatabase(File(root, "app.db"))
    private val workspace = CompanyWorkspaceService(paths, secrets, registry)
    private val session = CompanySession(workspace, paths)
    private val keyStore = BackupKeyStore(secrets, registry)
    /**
     * 1_000 iterations keep password key derivation fast in tests.
     */
    private val backups = BackupService(session, workspace, registry, keyStore, SystemAppClock, kdfIterations = 1_000)
    private val restore = RestoreService(session, workspace, registry, secrets, paths, keyStore, SystemAppClock)
    private val password = "Sicherung-2026"

    init {
        // adopt() makes the newly created company the open one, which the booking and backups
        // below need.
        session.adopt(workspace.create(NewCompanyRequest("Muster", "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin")))
        postBankFee()
    }

    private fun postBankFee() {
        val date = LocalDate(2026, 9, 28)
        // Posts and finalizes a 12,90 bank fee, with the same date used for both date arguments.
        JournalService.postAndFinalize(
            session.requireDb(), session.requireCompanyId(), date, date, "Kontoführung",
            AccountingEngine.bankFee(Money.parseGerman("12,90")), "local", Clock.System.now(),
        )
    }

    /**
     * Counts every journal entry in the open company's database.
     */
    private fun bookings(): Long = RawSql.queryLong(session.requireOpen().driver!!, "SELECT COUNT(*) FROM journal_entry")

    @AfterTest
    fun close() {
        session.close()
        root.deleteRecursively()
    }

    private fun await(vm: RestoreWizardViewModel, what: (RestoreWizardState) -> Boolean): RestoreWizardState =
        runBlocking { withTimeout(20_000) { vm.state.first(what) } }

    @Test
    fun `the wizard decrypts a password backup, checks it and restores it as a new company that then opens`() {
        val entry = backups.createBackup(BackupKeySource.Password(password.toCharArray()))
        val before = session.requireOpen().workspaceId
        val vm = RestoreWizardViewModel(restore, backups, session)
        // The wizard lists exactly the one backup just created.
        assertEquals(listOf(entry.file), await(vm) { it.known.isNotEmpty() }.known.map { it.file })

        vm.select(entry.file)
        vm.next()
        // Without a password the check stops at the prompt, without an error.
        val asked = await(vm) { it.needsPassword && !it.busy }
        assertFalse(asked.passwordWrong)
        assertNull(asked.error)
        vm.validate("falsch-123".toCharArray())
        // A wrong password sets passwordWrong and leaves the prompt up for another try.
        assertTrue(await(vm) { it.passwordWrong && !it.busy }.needsPassword)
        vm.validate(password.toCharArray())
        val checked = await(vm) { it.prepared != null && !it.busy }
        assertTrue(checked.canContinue)
        assertFalse(checked.version!!.blocked)
        // The manifest counts the single booking posted in init.
        assertEquals(1L, checked.prepared!!.manifest.counts.bookings)

        // Steps forward to the step where the mode is chosen and the restore runs.
        vm.next()
        vm.next()
        vm.setMode(RestoreMode.NEW)
        vm.runRestore()
        val done = await(vm) { it.result != null }
        // Restored as a new company, the copy gets "(Wiederherstellung)" added to the original
        // name.
        assertEquals("Muster (Wiederherstellung)", done.result!!.companyName)
        // openRestored() switches the session to the restored workspace, so the open workspace id
        // changes.
        assertTrue(vm.openRestored())
        assertEquals(done.result!!.workspaceId, session.requireOpen().workspaceId)
        assertTrue(before != session.requireOpen().workspaceId)
    }

    @Test
    fun `replacing the open company needs its typed name and brings back the backup's state`() {
        val entry = backups.createBackup(BackupKeySource.Password(password.toCharArray()))
        postBankFee()
        // The backup holds one booking and a second is posted after it, so restoring should bring
        // the count from 2 back to 1.
        assertEquals(2L, bookings())
        val workspaceId = session.requireOpen().workspaceId
        val vm = RestoreWizardViewModel(restore, backups, session)
        // The open company is preselected as the restore target.
        assertEquals(workspaceId, await(vm) { it.targets.isNotEmpty() }.targetId)

        vm.select(entry.file)
        vm.next()
        await(vm) { it.needsPassword && !it.busy }
        vm.validate(password.toCharArray())
        await(vm) { it.prepared != null && !it.busy }
        vm.next(); vm.next(); vm.next()
        vm.setMode(RestoreMode.REPLACE)
        vm.setTypedName("Musterfirma")
        assertFalse(vm.state.value.canContinue)
        vm.setTypedName("Muster")
        // Only the company's exact name enables continuing; the longer "Musterfirma" does not.
        assertTrue(vm.state.value.canContinue)
        vm.runRestore()
        // Replacing restores into the same workspace, so the id is unchanged.
        assertEquals(workspaceId, await(vm) { it.result != null }.result!!.workspaceId)
        assertTrue(vm.openRestored())
        assertEquals(1L, bookings())
    }

    @Test
    fun `with no company open (welcome page) choosing a file goes on to the file dialog`() {
        // Closing the session leaves no company open, as on the welcome page.
        session.close()
        // The tests run headless, so the dialog itself ends in HeadlessException.
        assertFailsWith<HeadlessException> { RestoreWizardViewModel(restore, backups, session).chooseFile() }
    }
}
