/*
 * Tests the document archive of a freshly created company: content-addressed storage that keeps
 * identical bytes once, thumbnails, the archive summary, the integrity check that notices a
 * changed file, and the extension used for executables. Each test instance builds its own
 * temporary workspace and adopts a new company into the session when it is constructed.
 */
package de.jalletix.domain.documents

import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.session.CompanySession
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Instant

class DocumentArchiveServiceTest {

    private val paths = WorkspacePaths(Files.createTempDirectory("archive").toFile()).also { it.ensureAppRoot() }
    /**
     * Two CompanyWorkspaceService instances share the same registry file: one backs the session,
     * and the other creates the company that the session then adopts.
     */
    private val session = CompanySession(
        CompanyWorkspaceService(paths, InMemorySecretStore(), DriverFactory.openRegistryDatabase(paths.registryDbFile)), paths,
    ).also {
        it.adopt(
            CompanyWorkspaceService(paths, InMemorySecretStore(), DriverFactory.openRegistryDatabase(paths.registryDbFile)).create(
                NewCompanyRequest(name = "Muster", legalName = "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin"),
            ),
        )
    }
    private val archive = DocumentArchiveService(session)
    private val now = Instant.parse("2026-03-02T10:00:00Z")

    /**
     * An 800 by 200 blank PNG is encoded in memory and serves as the identical content for both
     * imports.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(800, 200, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    @Test
    fun `the same bytes are stored once, get a thumbnail, and a changed file fails the integrity check`() {
        val first = archive.importBytes("Quittung.PNG", png, "image/png", DocumentSource.IMPORT, now = now)
        // File name, extension case and source all differ, but the bytes are the same, so this
        // import is flagged as a duplicate and returns the first document.
        val again = archive.importBytes("Kopie.png", png, "image/png", DocumentSource.SCAN, now = now)
        assertFalse(first.wasDuplicate)
        assertTrue(again.wasDuplicate)
        assertEquals(first.document.id, again.document.id)
        // The stored path is the year folder 2026 plus the SHA-256 with a lower-case png
        // extension, although the file was imported as Quittung.PNG.
        assertTrue(first.document.storage_path.endsWith("2026${File.separator}${first.document.sha256}.png"))
        // The thumbnail of the 800-pixel-wide image is 400 pixels wide.
        assertEquals(400, ImageIO.read(assertNotNull(archive.thumbnailFor(first.document))).width)
        assertEquals(1L, archive.archiveSummary().fileCount)
        assertTrue(archive.runIntegrityCheck().ok)

        // Appending one byte changes the stored file's content, so the next check reports exactly
        // this document.
        File(first.document.storage_path).appendBytes(byteArrayOf(1))
        val result = archive.runIntegrityCheck()
        assertEquals(listOf(first.document.id), result.issues.map { it.documentId })
    }

    @Test
    fun `an executable extension is stored as bin`() {
        // A file named setup.exe is stored with the extension .bin instead of .exe.
        val doc = archive.importBytes("setup.exe", byteArrayOf(1, 2, 3), "application/octet-stream", DocumentSource.IMPORT, now = now).document
        assertTrue(doc.storage_path.endsWith(".bin"))
    }
}
