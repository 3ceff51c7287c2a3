package de.jalletix.domain.audit

import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.driver.OpenDatabase
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Anchor-Sidecar neben der DB: `<dbfile>.audit-anchor`.
 *
 * Format (eine Zeile, Semikolon-getrennt): `eventCount;lastSequence;lastHash`.
 * Ein fehlender `lastHash` wird leer geschrieben.
 */
class AuditAnchorFile(val file: File) : AuditAnchorStore {

    override fun read(): AuditChainAnchor? {
        if (!file.exists()) return null
        // The trim drops a trailing newline. A non-numeric count or sequence makes toLong throw.
        val parts = file.readText(Charsets.UTF_8).trim().split(';')
        require(parts.size == 3) { "malformed audit anchor file" }
        return AuditChainAnchor(
            eventCount = parts[0].toLong(),
            lastSequence = parts[1].toLong(),
            lastHash = parts[2].ifEmpty { null },
        )
    }

    override fun write(anchor: AuditChainAnchor) {
        file.parentFile?.mkdirs()
        // The temp file sits in the same directory, so the move stays on one filesystem and can be
        // atomic. Readers see the old line or the new one, never a partial write.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText("${anchor.eventCount};${anchor.lastSequence};${anchor.lastHash.orEmpty()}", Charsets.UTF_8)
        Files.move(
            tmp.toPath(),
            file.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    companion object {
        fun forDatabaseFile(dbFile: File): AuditAnchorFile =
            AuditAnchorFile(File(dbFile.parentFile, "${dbFile.name}.audit-anchor"))

        /**
         * Verkabelt den Anchor-Sidecar einer geöffneten Datei-DB mit der Domain-Schicht.
         *
         * Zwei Aufgaben:
         *  1. **Altbestand adoptieren**: existiert noch kein Sidecar, wird der aktuelle Tail
         *     geseedet.
         *  2. **Store registrieren**: der Sidecar wird beim [AuditLog] für diese DB angemeldet.
         *
         * DBs ohne Datei (`dbFile == null`) bekommen keinen Anchor.
         */
        fun attach(openDb: OpenDatabase<JalleTixDatabase>): AuditAnchorFile? {
            // Databases without a file get no anchor and no registered store.
            val dbFile = openDb.dbFile ?: return null
            val anchor = forDatabaseFile(dbFile)
            // An existing sidecar is never overwritten here. Only a missing one is seeded, and
            // nothing is written if there is no current anchor.
            if (!anchor.file.exists()) {
                AuditLog.currentAnchor(openDb.database)?.let(anchor::write)
            }
            AuditLog.registerAnchorStore(openDb.database, anchor)
            return anchor
        }
    }
}
