/*
 * Writes an encrypted backup archive by hand and reads it back with BackupArchive.read.
 * writeBackup builds a password-mode header with BackupCrypto and a manifest that lists the
 * database snapshot and one document with their SHA-256 sums and sizes. It then streams the zip
 * through the encrypting stream into the target file. The read test restores into a folder,
 * compares the contents, and checks the error kind for a wrong password and for a file cut short.
 * A separate test checks that RecoveryCode.normalize ignores case and separators.
 */
package de.jalletix.domain.backup

import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class BackupArchiveTest {
    private val dir = Files.createTempDirectory("backup").toFile().apply { deleteOnExit() }

    // Random content larger than one 1 MiB chunk, so the archive spans several encrypted frames.
    private val db = File(dir, "snapshot.db").apply { writeBytes(Random(7).nextBytes(3 * 1024 * 1024)) }
    private val doc = File(dir, "beleg.pdf").apply { writeText("%PDF Rechnung RE-1") }

    private fun writeBackup(password: String): File {
        // The header carries the company name, creation time and kind; read returns it as the
        // first value of its pair.
        val header = BackupCrypto.newHeader(
            mode = BackupKeyMode.PASSWORD, iterations = 1_000, workspaceId = "ws-1", companyId = "c1",
            companyName = "Muster GmbH", createdAt = "2026-09-28T10:00:00Z", appVersion = "1.0.0",
            schemaVersion = 1L, kind = BackupKind.MANUAL.name,
        )
        // createdAt and kind are taken from the header so that header and manifest agree; dbKeyHex
        // passes through the archive unchanged and is checked after the read.
        val manifest = BackupManifest(
            appVersion = "1.0.0", schemaVersion = 1L, companyId = "c1", workspaceId = "ws-1",
            companyName = "Muster GmbH", createdAt = header.createdAt, kind = header.kind,
            companyDirAtBackup = dir.path, dbKeyHex = "00ff",
            db = BackupFileEntry(BackupArchive.DB_ENTRY, BackupArchive.sha256(db), db.length()),
            files = listOf(BackupFileEntry("documents/beleg.pdf", BackupArchive.sha256(doc), doc.length())),
            counts = BackupCounts(),
        )
        val target = File(dir, "test.${BackupArchive.EXTENSION}")
        // The zip is written into the encrypting stream, which wraps the buffered file stream that
        // use closes.
        target.outputStream().buffered().use { out ->
            val enc = BackupCrypto.encryptingStream(out, header, BackupCrypto.keyFor(header, password.toCharArray(), null))
            BackupArchive.writeZip(enc, manifest, db, mapOf("documents/beleg.pdf" to doc))
        }
        return target
    }

    @Test
    fun `a password backup restores its files and refuses a wrong password or a cut file`() {
        val backup = writeBackup("geheim")
        val out = File(dir, "restored")

        // Given an output folder, read also extracts the database as company.db and each document
        // under its archive path, as the assertions below check.
        val (header, manifest) = BackupArchive.read(backup, "geheim".toCharArray(), null, out)

        assertEquals("Muster GmbH", header.companyName)
        assertEquals("00ff", manifest.dbKeyHex)
        assertContentEquals(db.readBytes(), File(out, "company.db").readBytes())
        assertEquals("%PDF Rechnung RE-1", File(out, "documents/beleg.pdf").readText())

        // Without an output folder, read still fails on a wrong password, with kind
        // WRONG_PASSWORD.
        val wrong = assertFailsWith<BackupException> { BackupArchive.read(backup, "falsch".toCharArray(), null) }
        assertEquals(BackupException.Kind.WRONG_PASSWORD, wrong.kind)

        // Dropping the last 100 bytes of an archive over 3 MiB must be reported as TRUNCATED, not
        // as a wrong password.
        val cut = File(dir, "cut.${BackupArchive.EXTENSION}").apply { writeBytes(backup.readBytes().copyOf(backup.length().toInt() - 100)) }
        val truncated = assertFailsWith<BackupException> { BackupArchive.read(cut, "geheim".toCharArray(), null) }
        assertEquals(BackupException.Kind.TRUNCATED, truncated.kind)
    }

    @Test
    fun `a recovery code is accepted in any grouping and case`() {
        val code = RecoveryCode.generate()
        // The code is typed in lower case with spaces where the dashes were; normalize must still
        // return the code without its dashes.
        val typed = code.lowercase().replace("-", " ").toCharArray()
        assertEquals(code.replace("-", ""), RecoveryCode.normalize(typed)?.concatToString())
    }
}
