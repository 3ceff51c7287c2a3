/*
 * Writes and reads the backup ZIP stream. writeZip emits the manifest, then the database snapshot,
 * then each document file under its map key. read decrypts the file through BackupCrypto and
 * requires the manifest as the first entry. It then checks every later entry against the manifest,
 * optionally extracting it through safeTarget. The one json instance both writes and parses the
 * manifest, and read raises the problems it detects as BackupException with IO, CORRUPT,
 * HASH_MISMATCH or TRUNCATED kinds.
 */
package de.jalletix.domain.backup

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json

/**
 * Read/write of the backup file format.
 *
 * Backups are streamed: the manifest is the first entry of the ZIP and every
 * following entry is checked against the SHA-256 and size listed in the
 * manifest while it is read sequentially.
 */
object BackupArchive {

    const val MANIFEST = "manifest.json"
    const val DB_ENTRY = "company.db"
    const val DOCS_PREFIX = "documents/"
    const val ASSETS_PREFIX = "assets/"
    const val EXTENSION = "rdbackup"

    /**
     * ignoreUnknownKeys lets read accept manifests that carry fields BackupManifest does not
     * declare.
     */
    val json = Json { ignoreUnknownKeys = true; prettyPrint = true; encodeDefaults = true }

    fun sha256(file: File): String = file.inputStream().use { sha256(it) }

    /**
     * Reads until read() returns a negative count but does not close the stream; the File overload
     * closes its own stream via use. Each byte becomes two lowercase hex digits, so the 32-byte
     * digest yields 64 characters.
     */
    fun sha256(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(1 shl 16)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Writes the plaintext ZIP to [out]. */
    fun writeZip(
        out: OutputStream,
        manifest: BackupManifest,
        dbSnapshot: File,
        docFiles: Map<String, File>,
    ) {
        val zip = ZipOutputStream(out)
        zip.setLevel(Deflater.BEST_SPEED)
        // The manifest must be the first entry, since read rejects any archive that starts with
        // another name.
        zip.putNextEntry(ZipEntry(MANIFEST))
        zip.write(json.encodeToString(BackupManifest.serializer(), manifest).toByteArray(Charsets.UTF_8))
        zip.closeEntry()
        zip.putNextEntry(ZipEntry(DB_ENTRY))
        dbSnapshot.inputStream().use { it.copyTo(zip) }
        zip.closeEntry()
        for ((path, file) in docFiles) {
            // Keys become entry names, and read rejects any name absent from the manifest, so keys
            // must equal the manifest's file paths.
            zip.putNextEntry(ZipEntry(path))
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
        zip.finish()
        zip.close()
    }

    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    private const val MAX_MANIFEST_BYTES = 8 * 1024 * 1024

    /**
     * Streams [file] and returns its header and manifest (manifest read from
     * the ZIP stream). When [extractTo] is given, entries are written there
     * in the same pass while their hashes are computed.
     */
    fun read(
        file: File,
        password: CharArray?,
        keychainKeyHex: String?,
        extractTo: File? = null,
    ): Pair<BackupHeader, BackupManifest> {
        // Only IOException is wrapped here as Kind.IO; anything else from BackupCrypto propagates
        // unchanged.
        val (header, plain) = try {
            BackupCrypto.decryptingStream(file.inputStream().buffered(), password, keychainKeyHex)
        } catch (e: IOException) {
            throw BackupException(BackupException.Kind.IO, e.message ?: "cannot read backup file", e)
        }
        plain.use { input ->
            val zip = ZipInputStream(input)
            val first = zip.nextEntry ?: throw BackupException(BackupException.Kind.CORRUPT, "empty archive")
            if (first.name != MANIFEST) {
                throw BackupException(BackupException.Kind.CORRUPT, "manifest is not the first entry")
            }
            // readNBytes stops at MAX_MANIFEST_BYTES, so a longer manifest is decoded from its
            // cut-off text.
            val manifest = try {
                // Bounded read of the manifest entry.
                json.decodeFromString(
                    BackupManifest.serializer(),
                    String(zip.readNBytes(MAX_MANIFEST_BYTES), Charsets.UTF_8),
                )
            } catch (e: BackupException) {
                // Rethrown as is, so its kind is kept rather than turned into CORRUPT.
                throw e
            } catch (e: Exception) {
                throw BackupException(BackupException.Kind.CORRUPT, "manifest unreadable", e)
            }
            // Keyed by path and including the database entry; if two listed files share a path,
            // associateBy keeps the last one.
            val expected = (manifest.files + manifest.db).associateBy { it.path }
            val seen = mutableSetOf<String>()
            var entry = zip.nextEntry
            while (entry != null) {
                val want = expected[entry.name]
                    ?: throw BackupException(BackupException.Kind.CORRUPT, "unexpected archive entry ${entry.name}")
                // The path is checked before any file is opened, and only when extracting.
                val target = extractTo?.let { safeTarget(it, entry.name) }
                val md = MessageDigest.getInstance("SHA-256")
                var size = 0L
                val out = target?.let {
                    it.parentFile.mkdirs()
                    it.outputStream().buffered()
                }
                try {
                    val buf = ByteArray(1 shl 16)
                    while (true) {
                        val n = zip.read(buf)
                        if (n < 0) break
                        md.update(buf, 0, n)
                        size += n
                        out?.write(buf, 0, n)
                    }
                } finally {
                    out?.close()
                }
                val actual = md.digest().joinToString("") { "%02x".format(it) }
                // Both digest and byte count must match the manifest record.
                if (actual != want.sha256 || size != want.size) {
                    throw BackupException(
                        BackupException.Kind.HASH_MISMATCH,
                        "entry ${entry.name} does not match the manifest hash",
                    )
                }
                seen += entry.name
                entry = zip.nextEntry
            }
            // For example, expected {company.db, documents/a.pdf} with only company.db seen
            // reports 1 missing entry, e.g. documents/a.pdf.
            val missing = expected.keys - seen
            if (missing.isNotEmpty()) {
                throw BackupException(
                    BackupException.Kind.TRUNCATED,
                    "archive is missing ${missing.size} entries, e.g. ${missing.first()}",
                )
            }
            // Returning from inside use still closes the decrypted stream.
            return header to manifest
        }
    }

    /** Resolves [name] under [root], rejecting anything that escapes it. */
    private fun safeTarget(root: File, name: String): File {
        // canonicalFile resolves ".." segments, so root /r with name ../x becomes /x and fails the
        // prefix test.
        val target = File(root, name).canonicalFile
        // The appended separator stops a sibling such as /r2 from passing for /r, and it also
        // rejects a name that resolves to root itself.
        if (!target.path.startsWith(root.canonicalPath + File.separator)) {
            throw BackupException(BackupException.Kind.CORRUPT, "illegal path in archive: $name")
        }
        return target
    }
}
