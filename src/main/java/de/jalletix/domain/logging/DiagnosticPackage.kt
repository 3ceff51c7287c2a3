/*
 * Writes a support zip archive and returns the same target file. create opens the archive and
 * writes the facts text first, then an optional last-error entry, then one logs/ entry per file
 * the logger reports. Every entry goes through putEntry. facts builds an ordered key/value block
 * with extraFacts appended after the fixed entries.
 */
package de.jalletix.domain.logging

import de.jalletix.core.ids.AppClock
import de.jalletix.domain.AppInfo
import java.io.File
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Builds the user-supplyable `.zip` for support. Only redacted app logs, the last error and
 * operational facts are written.
 */
class DiagnosticPackage(
    private val logger: () -> AppLogger?,
    private val clock: AppClock,
    /** Extra facts appended after the operational facts. */
    private val extraFacts: () -> Map<String, String> = { emptyMap() },
) {
    fun create(target: File, lastError: String? = null): File {
        // absoluteFile gives a relative target such as "x.zip" a parent directory, so missing
        // directories can still be created.
        target.absoluteFile.parentFile?.mkdirs()
        // use closes the zip stream even when a write throws.
        ZipOutputStream(target.outputStream().buffered()).use { zip ->
            putEntry(zip, "diagnostics.txt", facts())
            lastError?.let { putEntry(zip, "last-error.txt", it) }
            // A null logger or file list adds no log entries. An unreadable file gets a
            // placeholder body instead of aborting the archive.
            logger()?.files()?.forEach { file ->
                val body = runCatching { file.readText() }.getOrDefault("(nicht lesbar)")
                putEntry(zip, "logs/${file.name}", body)
            }
        }
        return target
    }

    /** The operational-facts block. */
    fun facts(): String {
        val runtime = Runtime.getRuntime()
        // With + on this ordered map, a duplicate key from extraFacts replaces the value but keeps
        // its original position.
        val entries = linkedMapOf(
            "Erstellt" to clock.now().toString(),
            "App-Version" to AppInfo.version,
            "Datenbank-Schemaversion" to "1",
            "Betriebssystem" to AppInfo.osDescription,
            "Java" to AppInfo.javaDescription,
            "Sprache/Region" to Locale.getDefault().toString(),
            "Prozessoren" to runtime.availableProcessors().toString(),
            "Speicher (max/gesamt/frei MB)" to "${runtime.maxMemory() / MB}/${runtime.totalMemory() / MB}/${runtime.freeMemory() / MB}",
        ) + extraFacts()
        val body = entries.entries.joinToString("\n") { (key, value) -> "$key: $value" }
        return "JalleTix Diagnosepaket\n$body\n\nEnthält keine Rechnungs-, Kunden- oder Bankdaten.\n"
    }

    private fun putEntry(zip: ZipOutputStream, name: String, text: String) {
        zip.putNextEntry(ZipEntry(name))
        // Redaction happens here for every entry body before UTF-8 encoding; the entry names are
        // not redacted.
        zip.write(LogRedactor.redact(text).toByteArray(Charsets.UTF_8))
        zip.closeEntry()
    }

    // Integer division truncates, so 1,572,864 bytes shows as 1.
    private companion object { const val MB = 1024 * 1024 }
}
