package de.jalletix.domain.sales

import de.jalletix.core.hashing.Sha256
import java.io.File

/**
 * Der Logo-Schnappschuss: legt das Logo eines Belegs als unveränderliche Kopie im Firmenverzeichnis ab.
 */
object FrozenLogo {
    const val DIR = "documents/frozen"

    /**
     * Legt das Logo unveränderlich ab und gibt den Pfad relativ zum Firmenverzeichnis zurück. Gleicher
     * Inhalt, gleicher Name — mehrere Belege teilen sich eine Datei.
     *
     * null, wenn kein Logo gesetzt ist oder die Datei nicht (mehr) da ist.
     */
    fun freeze(companyDir: File, logoPath: String?): String? {
        if (logoPath.isNullOrBlank()) return null
        val source = File(logoPath).takeIf { it.isFile } ?: return null
        val bytes = source.readBytes()
        // Only letters and digits remain, so the extension cannot add dots or separators; empty
        // falls back to png.
        val ext = source.extension.lowercase().filter { it.isLetterOrDigit() }.ifEmpty { "png" }
        // Named after the content hash, so identical logos share one file, and an existing file is
        // never rewritten.
        val relative = "$DIR/${Sha256.hashHex(bytes)}.$ext"
        val target = File(companyDir, relative)
        if (!target.isFile) {
            target.parentFile.mkdirs()
            // Written under a temporary name and renamed, so the target name never shows a partly
            // written file.
            val tmp = File(target.parentFile, target.name + ".tmp")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(target)) {
                tmp.delete()
                // Liegt die Zieldatei inzwischen trotzdem da, ist das in Ordnung: gleicher Name, gleicher Inhalt.
                if (!target.isFile) error("could not store the frozen logo")
            }
        }
        return relative
    }

    /** Löst einen gespeicherten Pfad (absolut oder relativ zum Firmenverzeichnis) auf; null, wenn keine Datei da ist. */
    fun resolve(companyDir: File, stored: String?): File? {
        if (stored.isNullOrBlank()) return null
        val f = File(stored)
        // Relative paths are resolved against companyDir, matching what freeze returns.
        val file = if (f.isAbsolute) f else File(companyDir, stored)
        return if (file.isFile) file else null
    }
}
