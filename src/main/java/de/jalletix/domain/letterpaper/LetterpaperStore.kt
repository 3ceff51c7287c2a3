package de.jalletix.domain.letterpaper

import de.jalletix.core.hashing.Sha256
import de.jalletix.data.Company
import de.jalletix.data.Company_letterpaper
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.model.invoice.LetterpaperSnapshot
import de.jalletix.pdf.LetterpaperFiles
import de.jalletix.pdf.PdfBackground
import de.jalletix.pdf.PdfBackgroundKind
import de.jalletix.pdf.PdfContentArea
import de.jalletix.pdf.PdfLetterpaper
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Where the two letterhead files of one company live and how they are read, written and validated.
 * Only the settings - the file NAMES - are stored in the database; the file BYTES stay in the
 * company folder.
 *
 * Everything here is blocking file I/O: run it off the UI thread.
 */
object LetterpaperStore {

    /** Sub-folder of the company folder for the letterhead file(s). */
    private const val DIR = "assets"

    /** Sub-folder of the company folder for the frozen copies that issued documents refer to. */
    const val FROZEN_DIR = "documents/frozen"

    /** Serialises every block run through [exclusive]. */
    private val writeLock = Any()

    /** Runs [block] while holding the store's write lock. */
    inline fun <T> exclusive(block: () -> T): T = synchronized(lockObject()) { block() }

    /**
     * A public inline function cannot touch the private writeLock, so it reaches the lock through
     * this published internal function.
     */
    @PublishedApi
    internal fun lockObject(): Any = writeLock

    /** Reads the letterhead settings of [companyId]; the area and return line come from the PDF layout when one is stored. */
    fun read(db: JalleTixDatabase, companyId: String): LetterpaperSettings {
        val settings = db.letterpaperQueries.selectCompanyLetterpaper(companyId).executeAsOneOrNull()?.toSettings()
            ?: LetterpaperSettings()
        // When a PDF layout row exists, its area and return line win over the copies stored in the
        // letterpaper row.
        val layout = PdfLayoutStore.row(db, companyId) ?: return settings
        val area = PdfLayoutStore.areaOf(layout)
        return settings.copy(showReturnLine = PdfLayoutStore.showReturnLine(layout), area = area)
    }

    /** Stores [s] for [companyId] and mirrors its area and return line into the PDF layout. */
    fun write(db: JalleTixDatabase, companyId: String, s: LetterpaperSettings) {
        // Starting from the effective layout keeps its other fields; only the area and return line
        // are replaced.
        val base = PdfLayoutStore.effective(db, companyId)
        PdfLayoutStore.write(db, companyId, PdfLayoutStore.applyArea(base, s.area, s.showReturnLine))
        val a = s.area
        db.letterpaperQueries.upsertCompanyLetterpaper(
            companyId,
            s.firstFile,
            s.followFile,
            s.followMode.name,
            s.showReturnLine,
            a.firstTopMm.toDouble(),
            a.followTopMm.toDouble(),
            a.bottomMm.toDouble(),
            a.leftMm.toDouble(),
            a.rightMm.toDouble(),
            s.mandatoryFooter,
            s.mandatoryOnLetterhead,
        )
    }

    /** An unknown follow mode falls back to [FollowMode.SAME]. */
    private fun Company_letterpaper.toSettings(): LetterpaperSettings = LetterpaperSettings(
        firstFile = first_file,
        followFile = follow_file,
        followMode = runCatching { FollowMode.valueOf(follow_mode) }.getOrDefault(FollowMode.SAME),
        showReturnLine = show_return_line,
        area = PdfContentArea(
            first_top_mm.toFloat(),
            follow_top_mm.toFloat(),
            bottom_mm.toFloat(),
            left_mm.toFloat(),
            right_mm.toFloat(),
        ).constrained(),
        mandatoryFooter = print_mandatory_footer,
        mandatoryOnLetterhead = mandatory_on_letterhead,
    )

    /** Writes [bytes] as `assets/<name>.<ext>` via a temporary file and returns that relative path. */
    fun write(companyDir: File, name: String, bytes: ByteArray, kind: PdfBackgroundKind): String {
        val ext = extensionOf(bytes, kind)
        val relative = "$DIR/$name.$ext"
        val target = File(companyDir, relative)
        target.parentFile.mkdirs()
        val tmp = File(target.parentFile, "$name.$ext.tmp")
        tmp.writeBytes(bytes)
        // The bytes are written to a temporary file first, so a failed write leaves the previous
        // file at this path untouched. Uploading again under the same name replaces the old file.
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return relative
    }

    /** File ending for [bytes]: images starting with the PNG signature byte are "png", other images "jpg". */
    fun extensionOf(bytes: ByteArray, kind: PdfBackgroundKind): String =
        if (kind == PdfBackgroundKind.PDF) "pdf"
        else if (bytes.size > 1 && bytes[0] == 0x89.toByte()) "png"
        else "jpg"

    /** Deletes uploaded letterhead files that [before] used and [after] no longer refers to. */
    fun deleteStale(companyDir: File, before: LetterpaperSettings, after: LetterpaperSettings) {
        val keep = setOfNotNull(after.firstFile, after.followFile)
        for (p in listOfNotNull(before.firstFile, before.followFile)) {
            // Only uploads under the assets/letterhead- prefix are deleted. Frozen copies and
            // other paths are always kept, even when they are no longer referenced.
            if (p !in keep && p.startsWith("$DIR/letterhead-")) {
                // A failed delete is ignored; the file simply stays behind.
                runCatching { File(companyDir, p).delete() }
            }
        }
    }

    /** Reads the file at [relative]; null when it is unset, missing, unreadable or of an unknown kind. */
    fun load(companyDir: File, relative: String?): PdfBackground? {
        if (relative.isNullOrBlank()) return null
        // A directory or a missing path yields null.
        val file = File(companyDir, relative).takeIf { it.isFile } ?: return null
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
        // The kind is detected from the bytes, not from the file ending.
        val kind = LetterpaperFiles.kindOf(bytes) ?: return null
        return PdfBackground(bytes, kind)
    }

    /**
     * Rebuilds the letterpaper of an issued document from its [LetterpaperSnapshot]. A frozen file
     * that cannot be loaded throws.
     */
    fun resolve(companyDir: File, snapshot: LetterpaperSnapshot): PdfLetterpaper {
        fun need(file: String): PdfBackground =
            checkNotNull(load(companyDir, file)) {
                "Das Briefpapier dieses Dokuments ($file) fehlt im Dokumentenordner."
            }
        val first = need(snapshot.firstFile)
        // A follow page that names the first-page file reuses the loaded background instead of
        // reading it twice.
        val follow = snapshot.followFile?.let { if (it == snapshot.firstFile) first else need(it) }
        return PdfLetterpaper(
            first = first,
            follow = follow,
            area = PdfContentArea(
                firstTopMm = snapshot.firstTopMm,
                followTopMm = snapshot.followTopMm,
                bottomMm = snapshot.bottomMm,
                leftMm = snapshot.leftMm,
                rightMm = snapshot.rightMm,
            ),
            showReturnLine = snapshot.showReturnLine,
            mandatoryFooter = snapshot.mandatoryFooter,
            bankDetailsPrinted = snapshot.bankDetailsPrinted,
        )
    }

    /** Stores [bg] under a content-hash name in [FROZEN_DIR] (once) and returns the relative path. */
    private fun copyFrozen(companyDir: File, bg: PdfBackground): String {
        val hash = Sha256.hashHex(bg.bytes)
        val extension = extensionOf(bg.bytes, bg.kind)
        // The same bytes always map to the same path, so repeated freezes share one file, and a
        // file that documents already refer to is never rewritten.
        val relative = "$FROZEN_DIR/letterhead-$hash.$extension"
        val target = File(companyDir, relative)
        if (!target.isFile) {
            target.parentFile.mkdirs()
            val tmp = File(target.parentFile, "${target.name}.tmp")
            tmp.writeBytes(bg.bytes)
            // Because the name is derived from the content hash, a file that appears at target
            // meanwhile holds the same bytes. Failing to rename is therefore only an error when
            // the target is still missing.
            if (!tmp.renameTo(target)) {
                // The rename failed: drop the temporary copy; only fail if the target is still missing.
                tmp.delete()
                check(target.isFile) { "could not store the frozen letterhead" }
            }
        }
        return relative
    }

    /** The [PdfLetterpaper] the renderer gets for [settings]. Null when the first-page file cannot be loaded;
     *  an own follow-page file that cannot be loaded falls back to the first page. */
    fun toPdf(companyDir: File, settings: LetterpaperSettings): PdfLetterpaper? {
        val first = load(companyDir, settings.firstFile) ?: return null
        val follow = when (settings.followMode) {
            FollowMode.SAME -> first
            FollowMode.NONE -> null
            // If the own follow-page file cannot be loaded, the first page is used instead.
            FollowMode.OWN -> load(companyDir, settings.followFile) ?: first
        }
        return PdfLetterpaper(
            first = first,
            follow = follow,
            area = settings.area,
            showReturnLine = settings.showReturnLine,
            mandatoryFooter = settings.mandatoryFooter,
            bankDetailsPrinted = settings.bankDetailsPrinted,
        )
    }

    /** Problem when a configured letterhead file is missing or unreadable. Null when inactive. */
    fun missingFileProblem(companyDir: File, settings: LetterpaperSettings): Problem? {
        if (!settings.active) return null
        val files = listOfNotNull(
            settings.firstFile,
            settings.followFile.takeIf { settings.followMode == FollowMode.OWN },
        )
        // Unset files are not in the list, so they never count as missing. If no file is set, no
        // problem is reported.
        if (files.all { load(companyDir, it) != null }) return null
        return Problem(
            field = "letterpaper.file",
            problem = "Das Briefpapier fehlt im Firmenordner oder ist nicht lesbar.",
            correction = "Unter Einstellungen > Eigenes Briefpapier erneut hochladen oder das " +
                "Briefpapier entfernen.",
        )
    }

    /** Problem when neither the printed footer nor the letterhead itself carries a tax number or VAT id.
     *  Null when inactive. */
    fun coverageProblem(settings: LetterpaperSettings, company: Company): Problem? {
        if (!settings.active) return null
        val hasTaxId =
            !company.tax_number.isNullOrBlank() || !company.vat_id.isNullOrBlank()
        // Confirming the letterhead carries the ids is enough on its own. The printed footer only
        // counts when a tax number or VAT id is actually present.
        if (settings.mandatoryOnLetterhead || (hasTaxId && settings.mandatoryFooter)) return null
        return Problem(
            field = "seller.taxId",
            problem = "Auf dem Beleg steht keine Steuernummer oder USt-IdNr.",
            correction = "In den Firmendaten ergänzen - oder in den Einstellungen unter Eigenes " +
                "Briefpapier bestätigen, dass sie auf Ihrem Briefpapier stehen.",
        )
    }

    /** Freezes the settings' files into [FROZEN_DIR] and returns a ready-made snapshot. Null when the
     *  first-page file cannot be loaded. */
    fun freeze(companyDir: File, settings: LetterpaperSettings): LetterpaperSnapshot? {
        val first = load(companyDir, settings.firstFile) ?: return null
        val firstFrozen = copyFrozen(companyDir, first)
        val followFrozen = when (settings.followMode) {
            FollowMode.SAME -> firstFrozen
            FollowMode.NONE -> null
            // This uses the same fallback as toPdf, so an issued document looks like its preview.
            FollowMode.OWN -> load(companyDir, settings.followFile)?.let { copyFrozen(companyDir, it) } ?: firstFrozen
        }
        return LetterpaperSnapshot(
            firstFile = firstFrozen,
            followFile = followFrozen,
            showReturnLine = settings.showReturnLine,
            firstTopMm = settings.area.firstTopMm,
            followTopMm = settings.area.followTopMm,
            bottomMm = settings.area.bottomMm,
            leftMm = settings.area.leftMm,
            rightMm = settings.area.rightMm,
            mandatoryFooter = settings.mandatoryFooter,
            bankDetailsPrinted = settings.bankDetailsPrinted,
        )
    }

    /** A problem with the field it concerns and how to correct it. */
    class Problem(val field: String, val problem: String, val correction: String) {
        val sentence: String get() = "$problem $correction"
    }
}
