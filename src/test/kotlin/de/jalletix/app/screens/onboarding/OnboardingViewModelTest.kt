/*
 * Drives OnboardingViewModel over a real temporary workspace, registry and in-memory secrets, and
 * checks what the finished wizard leaves in the created company, the backup key store and the
 * import queue. fillWizard steps through the company, chart, bank and import pages, with one
 * invalid e-mail to show a step that refuses to advance. The submit test adds the password page
 * and waits for the setup in the background, then reopens the company to read back what was
 * stored. The other tests check the live PDF preview with its design thumbnails and the demo
 * company from the welcome page.
 */
package de.jalletix.app.screens.onboarding

import de.jalletix.app.screens.documents.PickedFile
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.accounting.ChartOfAccountsSeeder
import de.jalletix.domain.backup.BackupKeyStore
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.demo.DemoSeeder
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.settings.BackupSettingsService
import de.jalletix.pdf.PdfRendererImpl
import de.jalletix.pdf.PdfTemplate
import java.nio.file.Files
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class OnboardingViewModelTest {
    private val paths = WorkspacePaths(Files.createTempDirectory("onboarding").toFile()).also { it.ensureAppRoot() }
    private val secrets = InMemorySecretStore()
    private val registry = DriverFactory.openRegistryDatabase(paths.registryDbFile)
    private val service = CompanyWorkspaceService(paths, secrets, registry)
    private val session = CompanySession(service, paths)
    /**
     * Holds the backup password in the same secret store and registry; the submit test asks it
     * afterwards whether a password was stored.
     */
    private val keyStore = BackupKeyStore(secrets, registry)
    private val queue = OnboardingImportQueue()
    private val vm = OnboardingViewModel(
        service, session, keyStore, BackupSettingsService(session, SystemAppClock),
        queue, DemoSeeder(service, session, emptyList()),
    )

    private fun fillWizard() {
        // startAt(1) begins at the company step, past the welcome page.
        vm.startAt(1)
        // update applies a copy of the current state with the given fields.
        vm.update { copy(name = "Holzwurm Tischlerei", street = "Hauptstr. 1", zip = "10115", city = "Berlin", email = "kein-mail") }
        vm.next()
        assertEquals(1, vm.state.value.step, "an invalid e-mail keeps the company step")
        vm.update { copy(email = "info@holzwurm.example") }
        vm.next()
        // Small-business status with an invalid VAT id still advances, as reaching step 5 below
        // shows.
        vm.update { copy(chart = ChartOfAccountsSeeder.Chart.SKR04, kleinunternehmer = true, vatId = "falsch") }
        vm.next()
        // The prefix becomes part of the invoice number pattern checked after submit.
        vm.update { copy(iban = "DE89 3704 0044 0532 0130 00", prefix = "HW-") }
        vm.next()
        // The customer CSV is not imported here; after submit it waits in the queue for the
        // customers screen.
        vm.toggleImport(OnboardingImport.Customers, PickedFile("kunden.csv", "Name\nA".toByteArray(), "text/csv"))
        vm.next()
        // Five next calls with one refused leave the wizard on step 5, the password page.
        assertEquals(5, vm.state.value.step)
    }

    @Test
    fun `submitting the setup wizard creates a company that reopens with its name, chart and backup settings, and queues the imports`() {
        fillWizard()
        // The two passwords differ by one character, so next must not start submitting.
        vm.update { copy(password = "geheim-12345", password2 = "geheim-1234", autoBackup = false) }
        vm.next()
        assertFalse(vm.state.value.submitting, "differing passwords block the submit")
        vm.update { copy(password2 = "geheim-12345") }
        val folder = Files.createTempDirectory("sicherungen").toFile()
        vm.chooseBackupFolder(BackupTarget.ExternalDrive, folder)
        vm.next()
        // Submission runs in the background; the wait ends on done or on an error.
        val done = runBlocking { withTimeout(30_000) { vm.state.first { it.done || it.error != null } } }
        assertEquals(null, done.error)
        // The password is wiped from the state once setup is done.
        assertEquals("", done.password)

        val companyId = session.requireOpen().companyId
        // Closing and reopening by id shows the values were persisted, not just held by the
        // session.
        session.close()
        session.open(companyId)
        val open = session.requireOpen()
        assertEquals("Holzwurm Tischlerei", open.company.name)
        assertEquals("SKR04", open.company.chart_of_accounts)
        // Account 4400 is looked up to show the chosen chart was seeded.
        assertNotNull(open.database.accountingQueries.selectAccountByCompanyAndNumber(companyId, "4400").executeAsOneOrNull())
        // The prefix ends up in front of the invoice numbering pattern.
        assertEquals("HW-{JJJJ}-{####}", open.database.companyQueries.selectNumberSequence(companyId, "RECHNUNG").executeAsOne().pattern)
        // autoBackup = false shows up as no backup on close and interval OFF, with the chosen
        // folder stored as given.
        assertEquals(false, open.settings?.backup_on_close)
        assertEquals("OFF", open.settings?.backup_interval)
        assertEquals(folder.absolutePath, open.settings?.backup_folder)
        assertTrue(keyStore.hasStoredPassword())
        assertEquals("kunden.csv", queue.take(OnboardingImport.Customers)?.name)
    }

    @Test
    fun `the live preview renders the entered company as a small-business invoice, with a thumbnail per design`() {
        val withPreview = OnboardingViewModel(
            service, session, keyStore, BackupSettingsService(session, SystemAppClock), queue,
            DemoSeeder(service, session, emptyList()), OnboardingInvoicePreview(PdfRendererImpl()),
        )
        withPreview.update { copy(name = "Holzwurm Tischlerei", kleinunternehmer = true, prefix = "HW-") }
        val preview = runBlocking {
            withTimeout(60_000) {
                // The preview is rendered asynchronously and may first emit null or a PDF without
                // the name, so each emission's text is extracted until the name appears.
                withPreview.preview.first { p -> p != null && "Holzwurm" in Loader.loadPDF(p.pdf).use { PDFTextStripper().getText(it) } }
            }
        }!!
        val text = Loader.loadPDF(preview.pdf).use { PDFTextStripper().getText(it) }
        // The small-business flag puts the § 19 UStG note on the invoice.
        assertTrue("§ 19 UStG" in text, text)
        assertTrue("HW-" in text, text)
        // One thumbnail per PdfTemplate entry; the wait lasts until the map holds all of them.
        val thumbs = runBlocking { withTimeout(60_000) { withPreview.designThumbs.first { it.size == PdfTemplate.entries.size } } }
        assertEquals(PdfTemplate.entries.toSet(), thumbs.keys)
    }

    @Test
    fun `the welcome page's demo opens the demo company and then goes on`() {
        val ready = CompletableDeferred<Unit>()
        // openDemo calls the lambda once the demo company is open; the deferred lets the test wait
        // for that.
        vm.openDemo { ready.complete(Unit) }
        runBlocking { withTimeout(30_000) { ready.await() } }
        assertFalse(vm.state.value.seedingDemo)
        assertEquals("Sonnfeld Licht & Raum", session.requireOpen().company.name)
    }
}
