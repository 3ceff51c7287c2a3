/*
 * Exercises BackupSectionViewModel against a real company workspace and registry in a temporary
 * folder. "Back up now" first asks how to protect the backup and where to put it. Once a password
 * is set and the default folder is kept, it creates a backup. The test then verifies that backup,
 * runs an integrity check and deletes it. Each asynchronous step is awaited through the state
 * flow.
 */
package de.jalletix.app.backup

import de.jalletix.app.screens.backup.BackupDialog
import de.jalletix.app.screens.backup.BackupSectionState
import de.jalletix.app.screens.backup.BackupSectionViewModel
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.backup.BackupKeyMode
import de.jalletix.domain.backup.BackupKeyStore
import de.jalletix.domain.backup.BackupService
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.notifications.NotificationService
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.settings.BackupSettingsService
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class BackupSectionViewModelTest {
    /**
     * The registry, workspace, session and key store all share this one temporary root.
     */
    private val root = Files.createTempDirectory("backup-section").toFile()
    private val paths = WorkspacePaths(root)
    private val secrets = InMemorySecretStore()
    private val registry = DriverFactory.openRegistryDatabase(File(root, "app.db"))
    private val workspace = CompanyWorkspaceService(paths, secrets, registry)
    private val session = CompanySession(workspace, paths)
    private val keyStore = BackupKeyStore(secrets, registry)

    init {
        // The company is created and adopted here, so the session is open before any view model is
        // built.
        session.adopt(workspace.create(NewCompanyRequest("Muster", "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin")))
    }

    @AfterTest
    fun close() {
        // The session is closed before the folder is deleted, so no open database is left in the
        // files being removed.
        session.close()
        root.deleteRecursively()
    }

    /**
     * Suspends until the first state matching the predicate and fails after 20 seconds.
     */
    private fun await(vm: BackupSectionViewModel, what: (BackupSectionState) -> Boolean): BackupSectionState =
        runBlocking { withTimeout(20_000) { vm.state.first(what) } }

    @Test
    fun `back up now asks for a password, then backs up, verifies, checks integrity and deletes`() {
        val vm = BackupSectionViewModel(
            session, BackupSettingsService(session, SystemAppClock),
            BackupService(session, workspace, registry, keyStore, SystemAppClock, kdfIterations = 1_000),
            keyStore, NotificationService(session, registry, SystemAppClock),
        )
        // Waiting for settings makes sure they are loaded before setRetention changes them. No
        // portable secret exists yet.
        assertFalse(await(vm) { it.settings != null }.portable)
        vm.setRetention(5)
        // The new retention shows in the state right away.
        assertEquals(5, vm.state.value.settings!!.retention)

        // Without a portable secret the backup waits for the protection choice and the folder prompt.
        vm.backupNow()
        assertEquals(BackupDialog.ChooseProtection, vm.state.value.dialog)
        vm.chooseProtectionPassword()
        // Storing the password makes the backup portable in PASSWORD mode and moves on to the
        // folder prompt.
        vm.storePassword("Sicherung-2026".toCharArray())
        val protectedState = vm.state.value
        assertTrue(protectedState.portable)
        assertEquals(BackupKeyMode.PASSWORD, protectedState.keyMode)
        assertEquals(BackupDialog.ChooseFolder, protectedState.dialog)
        // Keeping the default folder starts the backup. The wait ends when busy clears and an
        // entry appears.
        vm.keepDefaultFolder()
        val backedUp = await(vm) { it.busy == null && it.entries.isNotEmpty() }
        val entry = backedUp.entries.single()
        assertTrue(backedUp.feedback!!.text.startsWith("Sicherung erstellt"), backedUp.feedback.toString())

        vm.verify(entry)
        assertTrue(await(vm) { it.busy == null && it.feedback != null }.feedback!!.text.contains("(Geprüft)"))
        vm.integrityCheck()
        // The message states the count: one backup checked out of one.
        assertEquals(
            "Datenbank in Ordnung. 1 von 1 Sicherungen geprüft.",
            await(vm) { it.busy == null && it.feedback != null }.feedback!!.text,
        )

        vm.askDelete(entry)
        // Deletion removes both the list entry and the file before the next line runs.
        vm.delete(entry)
        assertTrue(vm.state.value.entries.isEmpty())
        assertFalse(entry.file.exists())
    }
}
