package de.jalletix.domain.store

import com.sun.jna.Library
import com.sun.jna.Native
import java.io.File

/**
 * Auffinden + Best-Effort-Laden von `libRdStoreKit.dylib`.
 *
 * Zwei Quellen, strikt in dieser Reihenfolge:
 *  1. `-Drd.storekit.lib`                 — expliziter Pfad,
 *  2. `compose.application.resources.dir` — Ressourcen-Verzeichnis der App.
 * Ist in beiden nichts → `load()` liefert `null`.
 */
object RdNativeLibrary {

    /** Dateiname der nativen Bridge. */
    const val FILE_NAME = "libRdStoreKit.dylib"

    @Volatile private var loaded: RdLib? = null
    @Volatile private var attempted = false

    /** Geordnete Kandidaten-Pfade (explizit → App-Ressourcen), ohne OS-Laden. */
    fun candidates(): List<File> {
        val out = mutableListOf<File>()
        // A blank property counts as unset.
        System.getProperty("rd.storekit.lib")?.takeIf { it.isNotBlank() }?.let { out += File(it) }
        System.getProperty("compose.application.resources.dir")?.takeIf { it.isNotBlank() }?.let {
            out += File(it)
        }
        // Verzeichnis → die Datei ergänzen; direkte Datei-Pfade so nehmen, wie sie sind.
        return out.map { if (it.isDirectory) File(it, FILE_NAME) else it }
    }

    /**
     * Lädt die native Bridge EINMAL (thread-sicher, idempotent). Gibt die JNA-Fassade zurück, oder
     * `null`, wenn keine Kandidaten-Lib existiert, das OS nicht macOS ist, oder jedes Laden fehlschlägt.
     */
    @Synchronized
    fun load(): RdLib? {
        if (attempted) return loaded
        // Set before any check, so a failed or non-macOS attempt is never retried; later calls
        // return the stored null.
        attempted = true
        // Die native Lib gibt es nur auf macOS.
        val os = (System.getProperty("os.name") ?: "").lowercase()
        if (!os.contains("mac")) return null
        // Missing paths are dropped; the explicit path wins whenever it loads.
        loaded = candidates()
            .filter { it.isFile }
            .firstNotNullOfOrNull { file ->
                runCatching {
                    // runCatching catches any Throwable, so a link error on one candidate just
                    // moves on to the next.
                    Native.load(
                        file.absolutePath,
                        RdLib::class.java,
                        mapOf(Library.OPTION_STRING_ENCODING to "UTF-8"),
                    )
                }.getOrNull()
            }
        return loaded
    }
}
