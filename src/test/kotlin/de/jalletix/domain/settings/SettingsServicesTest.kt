/*
 * Tests the settings services of one newly created and adopted company. The profile, logo,
 * accounting, backup and numbering services are each built on the shared session. Every test reads
 * back through the session or the company database to check that a save took effect, or that a
 * refused save changed nothing.
 */
package de.jalletix.domain.settings

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.session.CompanySession
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class SettingsServicesTest {

    /**
     * The app root is created before the registry database file beneath it is opened.
     */
    private val paths = WorkspacePaths(Files.createTempDirectory("settings").toFile()).also { it.ensureAppRoot() }
    private val registry = DriverFactory.openRegistryDatabase(paths.registryDbFile)
    /**
     * Adopting the new company opens its workspace, so the services can read and write its data.
     */
    private val session = CompanySession(CompanyWorkspaceService(paths, InMemorySecretStore(), registry), paths).also {
        it.adopt(
            CompanyWorkspaceService(paths, InMemorySecretStore(), registry).create(
                NewCompanyRequest(name = "Muster", legalName = "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin"),
            ),
        )
    }

    @Test
    fun `a profile with a bad IBAN is refused, a valid one is saved and its tax change audited`() {
        val profiles = CompanyProfileService(session, SystemAppClock)
        // The bad IBAN refuses the whole save, so the name change in the same copy is not stored
        // either.
        val refused = profiles.save(profiles.load().copy(name = "Neu", iban = "DE00 1234"))
        assertTrue(assertIs<Outcome.Failure>(refused).error.why.contains("IBAN"))
        assertEquals("Muster", session.requireOpen().company.name)

        // The VAT id " de 123 456 789 " is stored trimmed, without spaces and uppercased, as
        // DE123456789.
        assertIs<Outcome.Success<Unit>>(profiles.save(profiles.load().copy(name = "Neu", vatId = " de 123 456 789 ")))
        assertEquals("Neu", session.requireOpen().company.name)
        assertEquals("DE123456789", session.requireOpen().company.vat_id)
        // The latest audit event records the tax-relevant profile change.
        val last = session.requireDb().auditQueries.selectLastAuditEvent().executeAsOne()
        assertEquals("CHANGE_COMPANY_TAX_SETTINGS", last.operation)
    }

    @Test
    fun `an imported logo is scaled to 600 pixels, shown for the workspace and removed again`() {
        val profiles = CompanyProfileService(session, SystemAppClock)
        // A 1200 × 400 source image is written to scale down.
        val source = File(paths.root, "logo.png").also { ImageIO.write(BufferedImage(1200, 400, BufferedImage.TYPE_INT_RGB), "png", it) }
        val stored = File(assertIs<Outcome.Success<String>>(profiles.importLogo(source)).value)
        // Scaled to 600 pixels wide with the 3:1 ratio kept, the height becomes 200.
        assertEquals(600 to 200, ImageIO.read(stored).let { it.width to it.height })
        assertEquals(stored, session.logoFile(session.requireOpen().workspaceId))
        // A source file that does not exist is refused.
        assertIs<Outcome.Failure>(profiles.importLogo(File(paths.root, "fehlt.png")))

        // Removing the logo clears logo_path, and logoFile then returns null for the workspace.
        profiles.removeLogo()
        assertEquals(null, session.requireOpen().company.logo_path)
        assertEquals(null, session.logoFile(session.requireOpen().workspaceId))
    }

    @Test
    fun `before the first posting the chart switches and the bank role moves to the new chart's account`() {
        val accounting = AccountingSettingsService(session, SystemAppClock)
        // The switch to SKR04 is accepted because nothing has been posted yet.
        assertIs<Outcome.Success<Unit>>(accounting.save(accounting.load().copy(chartOfAccounts = "SKR04", ustvaInterval = "QUARTERLY")))
        assertEquals("SKR04", accounting.load().chartOfAccounts)
        assertEquals("QUARTERLY", accounting.load().ustvaInterval)
        val bank = session.requireDb().accountingQueries.selectAccountsByRole(session.requireCompanyId(), "BANK").executeAsList()
        // After the switch the BANK role points to account 1800 in the new chart.
        assertEquals(listOf("1800"), bank.map { it.number })
    }

    @Test
    fun `backup settings refuse a retention of 0, create a missing folder and keep the tax interval`() {
        val backups = BackupSettingsService(session, SystemAppClock)
        // A retention of 0 is refused.
        assertIs<Outcome.Failure>(backups.save(backups.load().copy(retention = 0)))
        val folder = File(paths.root, "Sicherungen/extern")
        // The folder is given with surrounding spaces and does not exist yet; the save trims the
        // path and creates the directory.
        assertIs<Outcome.Success<Unit>>(backups.save(BackupSettings(onClose = false, interval = "WEEKLY", folder = " ${folder.path} ", retention = 30)))
        assertTrue(folder.isDirectory)
        // load returns the trimmed path.
        assertEquals(BackupSettings(false, "WEEKLY", folder.path, 30), backups.load())
        // The backup save leaves the company's ustva_interval at its MONTHLY value.
        assertEquals("MONTHLY", session.requireOpen().settings?.ustva_interval)
    }

    @Test
    fun `a number pattern without a running number is refused in German and the last template of a kind stays`() {
        val numbering = NumberingSettingsService(session, SystemAppClock)
        // "RE-{JJJJ}" has a year but no running-number placeholder, so it is refused with the
        // German message below.
        val refused = numbering.update(NumberSequenceDocType.RECHNUNG, "RE-{JJJJ}", resetYearly = true)
        assertEquals("Das Muster braucht genau eine laufende Nummer, z. B. {####}.", assertIs<Outcome.Failure>(refused).error.why)
        // "R{JJ}/{###}" has a three-digit counter, so the preview of the next number ends in
        // "/001".
        assertIs<Outcome.Success<Unit>>(numbering.update(NumberSequenceDocType.RECHNUNG, "R{JJ}/{###}", resetYearly = true))
        assertTrue(numbering.sequences().first { it.docType == NumberSequenceDocType.RECHNUNG }.nextPreview.endsWith("/001"))

        val footer = numbering.templates().single { it.kind == "FOOTER" }
        // The footer is the only template of its kind, so deleting it is refused.
        assertIs<Outcome.Failure>(numbering.deleteTemplate(footer.id))
    }
}
