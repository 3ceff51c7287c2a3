package de.jalletix.datev

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Packt DATEV-Exportdateien in ein ZIP-Archiv (Dateinamen in UTF-8) und liest sie wieder aus.
 */
object DatevZipPackager {

    /**
     * Schreibt die übergebenen [entries] in ein ZIP-Archiv. Die Zeitstempel der Einträge
     * werden auf den übergebenen lokalen Zeitpunkt gesetzt.
     */
    fun pack(entries: List<DatevPackageEntry>, timestamp: LocalDateTime): ByteArray {
        val out = ByteArrayOutputStream()
        // UTF-8 sets the charset for entry names and comments. use closes the stream and writes
        // the central directory, so toByteArray must come after this block.
        ZipOutputStream(out, Charsets.UTF_8).use { zip ->
            for (e in entries) {
                val ze = ZipEntry(e.path).apply {
                    // Every entry stores the same local time, without time zone conversion.
                    setTimeLocal(timestamp)
                }
                zip.putNextEntry(ze)
                zip.write(e.bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** Entpackt ein ZIP-Archiv in eine Zuordnung Eintragsname → Inhalt. */
    fun unpack(zip: ByteArray): LinkedHashMap<String, ByteArray> {
        val result = linkedMapOf<String, ByteArray>()
        ZipInputStream(zip.inputStream(), Charsets.UTF_8).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                // readBytes reads up to the end of the current entry. A repeated name overwrites
                // the earlier content but keeps its first position in the map.
                result[entry.name] = zin.readBytes()
            }
        }
        return result
    }
}
