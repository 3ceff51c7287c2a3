/*
 * Checks that a licence key refused by the server leaves the program in its trial, whether the key
 * is activated from the licence dialog or from the settings section, and that the settings section
 * picks up a finalized invoice while it is open. Each server-backed test starts a server process
 * with StandIn and points two system properties at it and at the temp directory. It then builds a
 * LicenseService with licenses() and drives a view model whose activation finishes in the
 * background. Results are therefore read by waiting on the state flow with a timeout, and the
 * properties are cleared after each test.
 */
package de.jalletix.app.licensing

import de.jalletix.app.screens.licensing.LicensePromptViewModel
import de.jalletix.app.screens.settings.LicenseSectionViewModel
import de.jalletix.core.ids.FixedAppClock
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.licensing.HttpLicenseClient
import de.jalletix.domain.licensing.LicenseLimits
import de.jalletix.domain.licensing.LicenseService
import de.jalletix.domain.licensing.LicenseState
import de.jalletix.domain.licensing.StandIn
import de.jalletix.domain.licensing.SystemDeviceIdentity
import de.jalletix.domain.licensing.TrialStore
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.SalesCompany
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** Key activation from the licence dialog and from the settings section, against the licence server stand-in. */
class LicensePromptViewModelTest {
    @TempDir lateinit var root: File

    /** Built the way licensingModule builds it, pointed at the stand-in. */
    private fun licenses(serverUrl: String): Pair<LicenseService, SystemDeviceIdentity> {
        // The properties are set before anything below is built, so whatever reads them during
        // construction sees this test's directory and server.
        System.setProperty("rd.dataRoot", root.path)
        System.setProperty("rd.licenseServer", serverUrl)
        val limits = LicenseLimits.load()
        val paths = WorkspacePaths(root)
        val device = SystemDeviceIdentity(paths)
        // The fixed clock keeps each run at the same instant, so the trial is active and current()
        // reports TRIAL.
        val service = LicenseService(
            paths, FixedAppClock(Instant.parse("2026-03-10T12:00:00Z")), device,
            TrialStore.system(paths, InMemorySecretStore(), device), HttpLicenseClient(limits.serverUrl), limits = limits,
        )
        return service to device
    }

    /**
     * System properties are process-wide, so without this cleanup a later test in the same JVM
     * would still see this server and data root.
     */
    @AfterTest
    fun clearSettings() {
        System.clearProperty("rd.dataRoot")
        System.clearProperty("rd.licenseServer")
    }

    @Test
    fun `activating a key in the licence dialog is refused by the server and the dialog says so`() {
        // use() shuts the server down when the block ends, including when an assertion inside
        // throws.
        StandIn("LicenseServerStub.java").use { server ->
            val (licenses, _) = licenses(server.url)
            val vm = LicensePromptViewModel(licenses)
            // The calls follow the dialog's own order: reset it, open the key entry, type the key,
            // then activate.
            vm.reset()
            vm.openKey()
            vm.editKey("rd-abcde-fghjk-mnpqr-stvwx")
            vm.activate()
            // Waiting for both busy being false and an error being set skips any states emitted
            // while the request is still running.
            val refused = runBlocking { withTimeout(15_000) { vm.state.first { !it.busy && it.error != null } } }
            // The hint comes from the server's answer (an unreachable server would ask to check the connection).
            assertEquals("Aktivierung nicht möglich. Den Schlüssel prüfen und erneut versuchen.", refused.error)
            assertFalse(refused.activated)
            // The typed key is kept in the field after the refusal, so the user can correct it
            // instead of retyping it.
            assertEquals("rd-abcde-fghjk-mnpqr-stvwx", refused.keyInput)
            assertEquals(LicenseState.TRIAL, licenses.current().state)
        }
    }

    @Test
    fun `activating a key in the settings section shows the server's refusal and keeps the trial`() {
        StandIn("LicenseServerStub.java").use { server ->
            val (licenses, device) = licenses(server.url)
            val vm = LicenseSectionViewModel(licenses, device)
            // The section loads its entitlement in the background; waiting for it keeps the edit
            // and activation from running against an empty state.
            runBlocking { withTimeout(15_000) { vm.state.first { it.entitlement != null } } }
            vm.editKey("rd-abcde-fghjk-mnpqr-stvwx")
            vm.activate()
            val refused = runBlocking { withTimeout(15_000) { vm.state.first { !it.busy && it.feedback != null } } }
            val feedback = refused.feedback!!
            assertTrue(feedback.error)
            assertTrue(feedback.text.contains("Der Lizenzschlüssel wurde nicht angenommen."), feedback.text)
            assertEquals(LicenseState.TRIAL, refused.entitlement!!.state)
            // A refusal writes no licence file into the data root.
            assertFalse(File(root, "license/license.rdlicense").exists())

            // The legal texts the section offers ship with the program.
            for (doc in listOf("/legal/Datenschutzhinweise.md", "/legal/Lizenzbedingungen.md", "/legal/THIRD_PARTY_NOTICES.txt")) {
                vm.showLegal("Dokument", doc)
                // legalDoc is read from state.value right after showLegal, so the text is loaded
                // synchronously. A "Dokument nicht gefunden" prefix means the resource was not on
                // the classpath.
                assertFalse(vm.state.value.legalDoc!!.second.startsWith("Dokument nicht gefunden"), doc)
            }
        }
    }

    @Test
    fun `the settings section counts an invoice finalized while it stays open`() {
        // No server is started here: the SalesCompany fixture brings its own licence service, and
        // the test needs only the trial counter.
        val c = SalesCompany(root)
        val vm = LicenseSectionViewModel(c.licenses, SystemDeviceIdentity(WorkspacePaths(root)))
        runBlocking { withTimeout(15_000) { vm.state.first { it.entitlement != null } } }
        assertEquals(0, vm.state.value.entitlement!!.trial.invoicesUsed)
        // Finalizing one invoice should raise invoicesUsed from 0 to 1. If the open section never
        // notices, the wait below fails by timeout.
        c.finalized(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Montage", "1", "50.00", 19)))
        runBlocking { withTimeout(15_000) { vm.state.first { it.entitlement!!.trial.invoicesUsed == 1 } } }
    }
}
