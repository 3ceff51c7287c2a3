/*
 * Imports a letterhead file for the first page or for follow pages, stores it in the open
 * company's directory and records it in the letterhead settings, alongside setters for the content
 * area, follow mode and the mandatory-footer flags. Imports pass through size, read and inspection
 * checks, optional image downscaling and PDF page splitting before anything is written. Settings
 * reads and writes happen inside the lock from LetterpaperStore.lockObject(), so a
 * read-modify-write is not interleaved with another one that takes the same lock. After each
 * change of files, deleteStale is handed the settings from before and as re-read after the write.
 */
package de.jalletix.domain.letterpaper

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.domain.company.CompanySettingsRepository
import de.jalletix.domain.session.CompanySession
import de.jalletix.model.invoice.PdfLayout
import de.jalletix.pdf.LetterpaperFiles
import de.jalletix.pdf.LetterpaperInspection
import de.jalletix.pdf.LetterpaperRejected
import de.jalletix.pdf.PdfBackgroundKind
import de.jalletix.pdf.PdfContentArea

import java.io.File
import java.io.IOException

import kotlin.math.roundToInt

/**
 * Steuert das Briefpapier einer Firma: Import, Bereich und
 * Folgeseiten. Raeumt nach dem Umstellen Altdateien weg.
 */
class LetterpaperService(private val session: CompanySession) {

    val hasCompany: Boolean get() = session.isOpen

    fun settings(): LetterpaperSettings =
        session.requireOpen().let { LetterpaperStore.read(it.database, it.companyId) }

    /** Briefpapier der ERSTEN Seite uebernehmen. */
    fun importFirst(source: File): Outcome<LetterpaperImport> = doImport(source, first = true)

    /**
     * Briefpapier fuer die FOLGESEITEN uebernehmen.
     * Stellt zugleich auf ein eigenes Folgeseiten-Briefpapier um.
     */
    fun importFollow(source: File): Outcome<LetterpaperImport> = doImport(source, first = false)

    /**
     * Checks run in this order and each returns a failure before anything is stored: file exists,
     * size within MAX_BYTES, bytes readable, inspection accepts them.
     */
    private fun doImport(source: File, first: Boolean): Outcome<LetterpaperImport> {
        if (!source.isFile) return importFail("Die Datei wurde nicht gefunden.")
        if (source.length() > MAX_BYTES) {
            return importFail("Die Datei ist größer als 25 MB.")
        }
        val bytes = try {
            source.readBytes()
        } catch (_: Throwable) {
            return importFail("Die Datei konnte nicht gelesen werden.")
        }
        val inspection = try {
            LetterpaperFiles.inspect(bytes)
        } catch (rejected: LetterpaperRejected) {
            return importFail(rejected.message ?: "")
        }
        // Collects the inspection warnings plus the notes added below, which are returned to the
        // caller on success.
        val notes = inspection.warnings.toMutableList()

        var stored = bytes
        // Bilder werden auf A4/300 dpi verkleinert.
        if (inspection.kind == PdfBackgroundKind.IMAGE) {
            // A null result keeps the original bytes and adds no note.
            LetterpaperFiles.downscaleImage(bytes)?.let {
                notes += "Das Bild war größer als nötig und wurde auf A4 mit 300 dpi " +
                    "(2480 Pixel Breite) verkleinert."
                stored = it
            }
        }

        // Only the storing step holds the lock, so reading and inspecting the file do not block
        // other settings changes.
        return synchronized(LetterpaperStore.lockObject()) { storeUpload(first, stored, inspection, notes) { importFail(it) } }
    }

    private fun storeUpload(
        first: Boolean,
        bytes: ByteArray,
        inspection: LetterpaperInspection,
        notes: MutableList<String>,
        fail: (String) -> Outcome<LetterpaperImport>,
    ): Outcome<LetterpaperImport> {
        val open = session.requireOpen()
        val dir = open.paths.companyDir(open.companyId)
        val old = LetterpaperStore.read(open.database, open.companyId)

        // Mehrseitiges PDF wird in einzelne Seiten zerlegt.
        var firstBytes: ByteArray? = null
        var followBytes: ByteArray? = null
        // A multi-page PDF imported for the first page fills both slots: with 3 pages, page 1
        // becomes the first page, page 2 the follow page and page 3 is not used. Imported for
        // follow pages, only page 1 is kept. Single-page PDFs and images go whole into the
        // requested slot.
        if (inspection.kind == PdfBackgroundKind.PDF && inspection.pageCount > 1) {
            val pages = LetterpaperFiles.splitPages(bytes)
            if (first) {
                firstBytes = pages[0]
                followBytes = pages.getOrNull(1)
                notes += "Das PDF hat ${inspection.pageCount} Seiten: Seite 1 wird als " +
                    "erste Seite, Seite 2 als Briefpapier für Folgeseiten verwendet."
            } else {
                followBytes = pages[0]
                notes += "Das PDF hat ${inspection.pageCount} Seiten: Es wird nur die " +
                    "erste Seite als Briefpapier für Folgeseiten verwendet."
            }
        } else if (first) {
            firstBytes = bytes
        } else {
            followBytes = bytes
        }
        // The kind is computed per slot because a split page needs its own kind; the later
        // non-null assertions hold because each kind is null only when its bytes are.
        val firstKind = firstBytes?.let { LetterpaperFiles.kindOf(it) }
        val followKind = followBytes?.let { LetterpaperFiles.kindOf(it) }

        // Erst schreiben, DANN die Einstellungen umzeigen, DANN alte
        // Dateien loeschen.
        var firstFileName = old.firstFile
        // Slots not replaced keep their old file names.
        var followFileName = old.followFile
        var followMode = old.followMode
        try {
            firstBytes?.let {
                firstFileName = LetterpaperStore.write(
                    dir, "letterhead-first", it, firstKind!!,
                )
            }
            followBytes?.let {
                followFileName = LetterpaperStore.write(
                    dir, "letterhead-follow", it, followKind!!,
                )
                // Storing a follow file always switches the follow pages to their own letterhead.
                followMode = FollowMode.OWN
            }
        } catch (e: IOException) {
            // On a write error the settings are not written, so the stored settings still name the
            // old files.
            return fail("Die Datei konnte nicht gespeichert werden: ${e.message}")
        }
        // Only a new first-page file resets the footer confirmation; a follow-only import keeps
        // it.
        val fresh = if (firstBytes != null) {
            // Neues Briefpapier: Pflicht-Fusszeile wieder an, Bestaetigung zurueckgesetzt.
            old.copy(mandatoryFooter = true, mandatoryOnLetterhead = false)
        } else {
            old
        }
        LetterpaperStore.write(
            open.database, open.companyId,
            fresh.copy(firstFile = firstFileName, followFile = followFileName, followMode = followMode),
        )
        // Re-reads the settings so deleteStale compares what was stored before with what is stored
        // now.
        LetterpaperStore.deleteStale(dir, old, LetterpaperStore.read(open.database, open.companyId))
        return Outcome.success(LetterpaperImport(notes))
    }

    /**
     * Briefpapier entfernen.
     * [resetLayout] setzt zusaetzlich die PDF-Gestaltung zurueck.
     */
    fun remove(resetLayout: Boolean = false): Unit = synchronized(LetterpaperStore.lockObject()) {
        // The whole removal runs under the lock so that reading, writing and cleanup are not
        // interleaved with another change.
        val open = session.requireOpen()
        val dir = open.paths.companyDir(open.companyId)
        val old = LetterpaperStore.read(open.database, open.companyId)
        LetterpaperStore.write(
            open.database,
            open.companyId,
            old.copy(
                firstFile = null,
                followFile = null,
                followMode = FollowMode.SAME,
                // Ohne Briefpapier wird die Pflicht-Fusszeile wieder gedruckt.
                mandatoryFooter = true,
                mandatoryOnLetterhead = false,
            ),
        )
        // The layout goes back to the PdfLayout() defaults only when asked for.
        if (resetLayout) {
            PdfLayoutStore.write(open.database, open.companyId, PdfLayout())
        }
        // Both file names are now null in the re-read settings.
        LetterpaperStore.deleteStale(dir, old, LetterpaperStore.read(open.database, open.companyId))
    }

    /** Hinweis beim Entfernen: weicht das Layout vom Ursprung ab? */
    fun hasCustomLayout(): Boolean =
        session.requireOpen().let { !PdfLayoutStore.effective(it.database, it.companyId).normalized().isDefault }

    /** Briefpapier fuer Folgeseiten entfernen; die Auswahl faellt auf "wie erste Seite". */
    fun removeFollow(): Unit = synchronized(LetterpaperStore.lockObject()) {
        val open = session.requireOpen()
        val dir = open.paths.companyDir(open.companyId)
        val old = LetterpaperStore.read(open.database, open.companyId)
        // Only OWN needs a file; any other follow mode stays as it was.
        val mode = if (old.followMode == FollowMode.OWN) FollowMode.SAME else old.followMode
        LetterpaperStore.write(
            open.database,
            open.companyId,
            old.copy(followFile = null, followMode = mode),
        )
        LetterpaperStore.deleteStale(dir, old, LetterpaperStore.read(open.database, open.companyId))
    }

    /**
     * Asking for OWN while no follow file is stored results in SAME.
     */
    fun setFollowMode(mode: FollowMode): Unit = update {
        // Ohne eigene Datei ist "eigenes Briefpapier" sinnlos.
        it.copy(followMode = if (mode == FollowMode.OWN && it.followFile == null) FollowMode.SAME else mode)
    }

    fun setShowReturnLine(show: Boolean): Unit = update { it.copy(showReturnLine = show) }

    /**
     * The area is rounded and limited before it is stored, see normalize.
     */
    fun setArea(area: PdfContentArea): Unit = update { it.copy(area = normalize(area)) }

    /**
     * [confirmed] bestaetigt, dass das Briefpapier die Pflichtangaben
     * vollstaendig enthaelt. Ohne Bestaetigung wird die Fusszeile wieder
     * gedruckt.
     */
    fun setMandatoryOnLetterhead(confirmed: Boolean): Unit = update {
        // Withdrawing the confirmation forces the footer on; confirming leaves the current footer
        // value unchanged, so the footer is switched off only by a separate call to
        // setMandatoryFooter.
        it.copy(
            mandatoryFooter = it.mandatoryFooter || !confirmed,
            mandatoryOnLetterhead = confirmed,
        )
    }

    /**
     * Setzt die Fusszeile aus/ein. Aussetzen geht nur, wenn die Pflichtangaben
     * als auf dem Briefpapier bestaetigt sind; liefert, ob gesetzt wurde.
     */
    fun setMandatoryFooter(print: Boolean): Boolean = synchronized(LetterpaperStore.lockObject()) {
        // The check and the write in update share the same lock, which the JVM lets this thread
        // take again, so no other change that takes the lock can withdraw the confirmation in
        // between. Turning the footer on is always allowed.
        if (!print && !settings().mandatoryOnLetterhead) return false
        update { it.copy(mandatoryFooter = print) }
        true
    }

    /**
     * Prueft, ob das Briefpapier die Pflichtangaben traegt:
     * Steuernummer, USt-IdNr. und IBAN.
     */
    fun detect(settings: LetterpaperSettings = this.settings()): LetterpaperDetection {
        // The result says whether a letterhead text was available and which company values were
        // found in it or missing from it.
        val open = session.requireOpen()
        val dir = open.paths.companyDir(open.companyId)
        val company = CompanySettingsRepository.getCompany(open.database, open.companyId)

        // Erste Seite und ggf. eigenes Folgeseiten-Papier werden zusammen durchsucht.
        val pages = listOfNotNull(settings.firstFile, settings.followFile.takeIf { settings.followMode == FollowMode.OWN })
            .map { LetterpaperStore.load(dir, it) }
            .map { background -> background?.let { LetterpaperFiles.extractText(it.bytes) } }
        // The first listed file being absent, unloadable or yielding no text counts as no
        // letterhead, regardless of a follow page.
        if (pages.firstOrNull() == null) {
            return LetterpaperDetection(false, emptyList(), emptyList())
        }
        // Both sides are squashed, so a stored "DE 12 345" matches the text "de12345" despite
        // spacing and case.
        val haystack = pages.filterNotNull().joinToString("\n").squash()
        val found = mutableListOf<String>()
        val missing = mutableListOf<String>()
        listOf(
            "Steuernummer" to company.tax_number,
            "USt-IdNr." to company.vat_id,
            "IBAN" to company.iban,
        ).forEach { (label, value) ->
            val needle = value?.squash() ?: return@forEach
            // Values not set for the company count as neither found nor missing.
            if (needle.isEmpty()) return@forEach
            if (haystack.contains(needle)) found += label else missing += label
        }

        return LetterpaperDetection(true, found, missing)
    }

    /** Glaettet Vergleichstexte: ohne Leerraum, in Kleinschreibung. */
    private fun String.squash(): String =
        filterNot { it.isWhitespace() }.lowercase()

    /**
     * Reads the current settings, applies the change and writes the result in one locked step, so
     * concurrent setters do not overwrite each other's fields.
     */
    private fun update(change: (LetterpaperSettings) -> LetterpaperSettings) {
        synchronized(LetterpaperStore.lockObject()) {
            val open = session.requireOpen()
            LetterpaperStore.write(
                open.database, open.companyId,
                change(LetterpaperStore.read(open.database, open.companyId)),
            )
        }
    }

    /**
     * Prueft, ob das Briefpapier der ersten Seite im Adressfenster
     * Artwork setzt.
     */
    fun artworkInAddressWindow(settings: LetterpaperSettings = this.settings()): Boolean {
        // Only the first-page file is checked, since the address window is on the first page.
        val open = session.requireOpen()
        val background = LetterpaperStore.load(open.paths.companyDir(open.companyId), settings.firstFile)
            ?: return false
        return LetterpaperFiles.artworkTouches(
            background,
            LetterpaperService.ADDRESS_WINDOW_X,
            LetterpaperService.ADDRESS_WINDOW_Y,
            LetterpaperService.ADDRESS_WINDOW_W,
            LetterpaperService.ADDRESS_WINDOW_H,
        )
    }

    /**
     * The message states that nothing was changed, which matches doImport failing before any file
     * or setting is written.
     */
    private fun importFail(why: String): Outcome<LetterpaperImport> = Outcome.failure(
        AppError(
            what = "Das Briefpapier konnte nicht übernommen werden.",
            why = why,
            action = "Bitte eine A4-Datei (PDF, PNG oder JPG) wählen. Es wurde nichts verändert.",
            dataSaved = false,
        ),
    )

    companion object {
        /** Groesste zulaessige Importdatei (25 MB). */
        const val MAX_BYTES: Long = 26214400L

        /**
         * Normalisiert einen Bereich: alle Raender auf den naechsten vollen
         * Millimeter gerundet, danach begrenzt.
         */
        fun normalize(a: PdfContentArea): PdfContentArea = PdfContentArea(
            firstTopMm = a.firstTopMm.snap(),
            followTopMm = a.followTopMm.snap(),
            bottomMm = a.bottomMm.snap(),
            leftMm = a.leftMm.snap(),
            rightMm = a.rightMm.snap(),
        ).constrained()

        // roundToInt rounds half up, so 24.5 becomes 25 and 24.4 becomes 24; constrained() is
        // applied to these rounded values.
        private fun Float.snap(): Float = roundToInt().toFloat()

        /** Das Adressfenster: Position und Groesse. */
        const val ADDRESS_WINDOW_X: Float = 20f
        const val ADDRESS_WINDOW_Y: Float = 45f
        const val ADDRESS_WINDOW_W: Float = 85f
        const val ADDRESS_WINDOW_H: Float = 45f
    }
}
