/*
 * Tests letterhead import for a company whose VAT ID and IBAN are on record. A helper writes a
 * one-page PDF with one line of text at a chosen page size. The service takes the first page,
 * reports which mandatory company data its text shows, and is switched off again by removing it. A
 * wrong page size is refused without storing anything. Each test builds its own temporary
 * workspace and company.
 */
package de.jalletix.domain.letterpaper

import de.jalletix.core.error.Outcome
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.session.CompanySession
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font

class LetterpaperServiceTest {

    private val dir = Files.createTempDirectory("letterpaper").toFile()
    private val paths = WorkspacePaths(dir).also { it.ensureAppRoot() }
    private val registry = DriverFactory.openRegistryDatabase(paths.registryDbFile)
    private val session = CompanySession(CompanyWorkspaceService(paths, InMemorySecretStore(), registry), paths).also {
        it.adopt(
            CompanyWorkspaceService(paths, InMemorySecretStore(), registry).create(
                NewCompanyRequest(
                    name = "Muster", legalName = "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin",
                    vatId = "DE123456789", iban = "DE89370400440532013000",
                ),
            ),
        )
    }
    private val letterpaper = LetterpaperService(session)

    /**
     * Writes a one-page PDF of the given size with a single 9-point line of text and returns the
     * file, which is then passed to importFirst.
     */
    private fun pdf(name: String, size: PDRectangle, text: String): File = File(dir, name).also { file ->
        PDDocument().use { doc ->
            val page = PDPage(size).also(doc::addPage)
            PDPageContentStream(doc, page).use {
                it.beginText(); it.setFont(PDType0Font.load(doc, javaClass.getResourceAsStream("/fonts/Geist-Regular.ttf")), 9f)
                // The text starts 40 points from the left and 30 from the bottom of the page.
                it.newLineAtOffset(40f, 30f); it.showText(text); it.endText()
            }
            doc.save(file)
        }
    }

    @Test
    fun `an A4 letterhead is taken, its text is checked for the mandatory data, and removing it switches it off`() {
        // The page carries only the VAT ID line, so detection lists USt-IdNr. as found and the
        // IBAN, which is also on record, as missing.
        assertIs<Outcome.Success<LetterpaperImport>>(letterpaper.importFirst(pdf("a4.pdf", PDRectangle.A4, "USt-IdNr. DE 123 456 789")))
        assertTrue(letterpaper.settings().active)
        val detection = letterpaper.detect()
        assertEquals(listOf("USt-IdNr."), detection.found)
        assertEquals(listOf("IBAN"), detection.missing)

        letterpaper.remove()
        assertFalse(letterpaper.settings().active)
    }

    @Test
    fun `a letter-size page is refused and nothing is stored`() {
        // A US Letter page is refused, and the settings stay inactive, so the failed import kept
        // nothing.
        assertIs<Outcome.Failure>(letterpaper.importFirst(pdf("letter.pdf", PDRectangle.LETTER, "x")))
        assertFalse(letterpaper.settings().active)
    }
}
