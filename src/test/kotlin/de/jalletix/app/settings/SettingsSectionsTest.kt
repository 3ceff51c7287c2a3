/*
 * Covers the settings view models against one company workspace created in a temporary directory.
 * The areas tested are the company profile with its logo, number patterns, text templates,
 * accounting options, own letterpaper, the database integrity check and remembering the last
 * section. Most tests check both the view model's state and what the underlying service or
 * rendered PDF then holds. A change that only lived in the view model would therefore fail them.
 * The png helper writes blank RGB images of the given size into the workspace root for the logo
 * and letterpaper imports.
 */
package de.jalletix.app.settings

import de.jalletix.app.navigation.SettingsSection
import de.jalletix.app.screens.settings.AccountingSectionViewModel
import de.jalletix.app.screens.settings.CompanySectionViewModel
import de.jalletix.app.screens.settings.DataSectionViewModel
import de.jalletix.app.screens.settings.LetterpaperCardViewModel
import de.jalletix.app.screens.settings.NumberingSectionViewModel
import de.jalletix.app.screens.settings.rememberedSettingsSection
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.backup.CompanyExportService
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.letterpaper.LetterpaperService
import de.jalletix.domain.logging.DiagnosticPackage
import de.jalletix.domain.logging.ErrorReporter
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.numbering.NumberSequenceService
import de.jalletix.domain.sales.SalesExportUseCase
import de.jalletix.domain.sales.SalesRenderService
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.settings.AccountingSettingsService
import de.jalletix.domain.settings.BackupSettingsService
import de.jalletix.domain.settings.CompanyProfileService
import de.jalletix.domain.settings.AppPreferences
import de.jalletix.domain.settings.NumberingSettingsService
import de.jalletix.pdf.PdfRendererImpl
import de.jalletix.pdf.PdfTemplate
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.toKotlinLocalDate
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

class SettingsSectionsTest {
    private val paths = WorkspacePaths(Files.createTempDirectory("settings-app").toFile()).also { it.ensureAppRoot() }
    private val registry = DriverFactory.openRegistryDatabase(paths.registryDbFile)
    /**
     * The session keeps one CompanyWorkspaceService, while a second one over the same paths and
     * registry creates the company it adopts.
     */
    private val session = CompanySession(CompanyWorkspaceService(paths, InMemorySecretStore(), registry), paths).also {
        it.adopt(
            CompanyWorkspaceService(paths, InMemorySecretStore(), registry).create(
                NewCompanyRequest(name = "Muster", legalName = "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin"),
            ),
        )
    }
    /**
     * No e-invoice writer is passed. In this file the export serves template previews and the
     * letterpaper card.
     */
    private val export = SalesExportUseCase(session, SalesRenderService(session), PdfRendererImpl(), null)

    private fun png(name: String, w: Int, h: Int) =
        File(paths.root, name).also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }

    @Test
    fun `a saved company address and logo appear on the next invoice PDF, a bad IBAN is held back`() {
        val vm = CompanySectionViewModel(CompanyProfileService(session, SystemAppClock))
        // A too-short IBAN must be refused on save. The error is keyed by field name and the form
        // stays dirty.
        vm.edit { it.copy(iban = "DE00 1234") }
        vm.save()
        assertNotNull(vm.state.value.errors["iban"])
        assertTrue(vm.state.value.dirty)

        // Clearing the IBAN lets the next save go through together with the new address.
        vm.edit { it.copy(iban = "", street = "Lindenallee 42", postalCode = "04109", city = "Leipzig") }
        vm.save()
        assertFalse(vm.state.value.dirty)
        assertEquals("Lindenallee 42", session.requireOpen().company.street)
        // A 400×100 image is imported as the logo, after which the saved profile has a logo path.
        vm.importLogo(png("logo.png", 400, 100))
        assertNotNull(vm.state.value.saved?.logoPath)

        val pdf = Loader.loadPDF(export.renderTemplatePreview(PdfTemplate.MODERN)).use { doc ->
            assertTrue(doc.getPage(0).resources.xObjectNames.any(), "logo image on the page")
            PDFTextStripper().getText(doc)
        }
        // Postal code and city are searched as one string, so they must be rendered together as
        // 04109 Leipzig.
        assertTrue("Lindenallee 42" in pdf && "04109 Leipzig" in pdf, pdf)
    }

    @Test
    fun `a new invoice pattern is previewed, refused while invalid, and gives the next number once saved`() {
        val vm = NumberingSectionViewModel(NumberingSettingsService(session, SystemAppClock), CompanyProfileService(session, SystemAppClock))
        val year = LocalDate.now().year
        vm.editPattern(NumberSequenceDocType.RECHNUNG, "RE")
        // The bare pattern RE is refused, and the error shows on the RECHNUNG sequence.
        assertNotNull(vm.state.value.sequences.first { it.docType == NumberSequenceDocType.RECHNUNG }.error)

        vm.editPattern(NumberSequenceDocType.RECHNUNG, "R{JJ}/{####}")
        val draft = vm.state.value.sequences.first { it.docType == NumberSequenceDocType.RECHNUNG }
        // {JJ} is expected as year % 100 and {####} as a counter padded to four digits, starting
        // at 0001.
        assertEquals("R${year % 100}/0001", vm.preview(draft))
        vm.saveSequence(NumberSequenceDocType.RECHNUNG)
        assertFalse(vm.state.value.sequences.first { it.docType == NumberSequenceDocType.RECHNUNG }.dirty)
        val db = session.requireDb()
        // Assigning a number directly through NumberSequenceService confirms that the saved
        // pattern is what new documents get, not only what the preview shows.
        val next = NumberSequenceService.assignNext(db, session.requireCompanyId(), NumberSequenceDocType.RECHNUNG, LocalDate.now().toKotlinLocalDate(), SystemAppClock.now())
        assertEquals("R${year % 100}/0001", next)
    }

    @Test
    fun `a text template gets a placeholder, is saved and becomes the default`() {
        val service = NumberingSettingsService(session, SystemAppClock)
        val vm = NumberingSectionViewModel(service, CompanyProfileService(session, SystemAppClock))
        vm.addTemplate()
        vm.editTemplate(name = "Dank", body = "Vielen Dank")
        // The placeholder is appended to the body after a space, as the stored body below shows.
        vm.insertPlaceholder(NumberingSettingsService.PLACEHOLDERS.first())
        vm.saveTemplate()
        // makeDefault acts on the selected template. Its id is read back from state to find the
        // stored row.
        vm.makeDefault()
        val stored = service.templates().first { it.id == vm.state.value.selectedTemplateId }
        assertEquals("Vielen Dank ${NumberingSettingsService.PLACEHOLDERS.first()}", stored.body)
        assertTrue(stored.is_default)
    }

    @Test
    fun `accounting edits stay a draft until saved`() {
        val service = AccountingSettingsService(session, SystemAppClock)
        val vm = AccountingSectionViewModel(service)
        // Edits only change the view model's draft, and the service keeps returning the old values
        // until save.
        vm.edit { it.copy(kleinunternehmer = true, ustvaInterval = "YEARLY") }
        assertTrue(vm.state.value.dirty)
        assertFalse(service.load().kleinunternehmer)
        vm.save()
        assertEquals(true to "YEARLY", service.load().let { it.kleinunternehmer to it.ustvaInterval })
        assertFalse(vm.state.value.dirty)
    }

    @Test
    fun `own letterpaper is imported, previewed, its content area stored and removed after the layout question`() = runBlocking {
        val service = LetterpaperService(session)
        val vm = LetterpaperCardViewModel(service, export)
        // A 595×842 image is imported as the first-page paper. The card counts as shown once the
        // paper is active and pages are previewed.
        vm.importFirst(png("paper.png", 595, 842))
        val shown = withTimeout(30_000) { vm.state.first { it.settings.active && it.pages.isNotEmpty() } }
        vm.setArea(shown.settings.area.copy(firstTopMm = 70f))
        // The area is stored in the background, so the test polls the service every 20 ms until
        // firstTopMm reads 70.
        withTimeout(10_000) { while (service.settings().area.firstTopMm != 70f) kotlinx.coroutines.delay(20) }

        // The import set up a layout for this paper, so removing asks whether to reset it.
        vm.askRemove()
        withTimeout(10_000) { vm.state.first { it.confirmRemove } }
        // confirmRemove is only called after the confirmation flag has been seen.
        vm.confirmRemove()
        withTimeout(10_000) { vm.state.first { !it.settings.active } }
        // Removing the paper also clears the stored first-page file, not just the active flag.
        assertNull(service.settings().firstFile)
    }

    @Test
    fun `the integrity check reports a sound database`() = runBlocking {
        val vm = DataSectionViewModel(
            BackupSettingsService(session, SystemAppClock), CompanyExportService(session, SystemAppClock),
            DiagnosticPackage({ null }, SystemAppClock), ErrorReporter(), SystemAppClock,
        )
        vm.integrityCheck()
        // The check runs in the background. Feedback whose error flag is false means the database
        // passed.
        val feedback = withTimeout(10_000) { vm.state.first { it.feedback != null } }.feedback!!
        assertFalse(feedback.error, feedback.text)
    }

    @Test
    fun `settings reopen on the last section, an unknown one falls back to the company`() {
        val prefs = AppPreferences(registry)
        prefs.settingsSection = SettingsSection.Email.name
        // A stored section name maps back to its enum value.
        assertEquals(SettingsSection.Email, rememberedSettingsSection(prefs))
        prefs.settingsSection = "Verschwunden"
        // A name that matches no section falls back to Company instead of failing.
        assertEquals(SettingsSection.Company, rememberedSettingsSection(prefs))
    }
}
