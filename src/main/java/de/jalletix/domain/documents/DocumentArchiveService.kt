/*
 * Stores document bytes in a per-company, per-year originals folder named by their SHA-256 hash
 * and records each one as a database row. The same service keeps a search-index entry, a PNG
 * thumbnail and an OCR text file, which go in a derived folder and share that hash name.
 * importBytes skips files whose hash is already stored; archiveGenerated builds on it and adds an
 * entity link only once. Most methods get the database, company and paths from the session on each
 * call. archivedOriginal and the integrity check hash the stored files again and compare them with
 * the recorded SHA-256.
 */
package de.jalletix.domain.documents

import de.jalletix.core.hashing.Sha256
import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.Document
import de.jalletix.data.Document_link
import de.jalletix.data.Ocr_result
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.logging.Log
import de.jalletix.domain.session.CompanySession

import java.io.File

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class DocumentArchiveService(private val session: CompanySession) {
    /**
     * These are looked up on every call, not cached, so each operation uses whatever database and
     * company the session holds at that moment.
     */
    private fun db(): JalleTixDatabase = session.requireDb()
    private fun companyId(): String = session.requireCompanyId()

    fun importBytes(
        originalFilename: String,
        bytes: ByteArray,
        mimeType: String,
        source: DocumentSource,
        formatTag: String? = null,
        documentDate: LocalDate? = null,
        now: Instant,
    ): DocumentImportOutcome {
        val db = db()
        val sha = Sha256.hashHex(bytes)
        // Duplicates are found per company: identical bytes already stored return the existing
        // row, with no file write, indexing or thumbnail.
        val existing = db.documentsQueries.selectDocumentBySha256(companyId(), sha).executeAsOneOrNull()
        if (existing != null) return DocumentImportOutcome(existing, wasDuplicate = true)

        // The folder year comes from the import instant in UTC, not from documentDate.
        val year = now.toLocalDateTime(TimeZone.UTC).year
        // Endung aus dem Dateinamen, sonst aus dem MIME-Typ abgeleitet
        val ext = safeExtension(originalFilename.substringAfterLast('.', "").lowercase().ifBlank { extensionForMime(mimeType) })
        val originalsDir = session.requireOpen().paths.documentsOriginalsDir(companyId(), year)
            .apply { mkdirs() }
        val targetFile = File(originalsDir, if (ext.isBlank()) sha else "$sha.$ext")
        // The file is written before its row exists, so storage_path points to a file that is
        // already there when the row is read back.
        targetFile.writeBytes(bytes)

        val id = IdGenerator.newId()
        db.documentsQueries.insertDocument(
            id = id,
            company_id = companyId(),
            sha256 = sha,
            original_filename = originalFilename,
            mime_type = mimeType,
            size_bytes = bytes.size.toLong(),
            document_date = documentDate,
            source = source.name,
            format_tag = formatTag,
            archive_status = "ACTIVE",
            storage_path = targetFile.absolutePath,
            import_timestamp = now,
            created_at = now,
        )
        // The row is read back so the outcome holds the Document exactly as stored.
        val document = db.documentsQueries.selectDocumentById(id).executeAsOne()
        // It is indexed with an empty body for now; recordOcrResults later replaces this entry
        // with the OCR text.
        indexForSearch(document, ocrBody = null)
        generateThumbnail(document)
        return DocumentImportOutcome(document, wasDuplicate = false)
    }

    /**
     * Thumbnail-Ableger (<sha256>.png im derived-Verzeichnis).
     * PDF-Erstseite via PDFBox.
     */
    private fun generateThumbnail(document: Document) {
        runCatching {
            val derivedDir = session.requireOpen().paths.documentsDerivedDir(companyId())
                .apply { mkdirs() }
            val source = when {
                document.mime_type == "application/pdf" -> renderPdfFirstPage(File(document.storage_path))
                document.mime_type.startsWith("image/") -> javax.imageio.ImageIO.read(File(document.storage_path))
                else -> null
            } ?: return
            // The file is named by hash, so thumbnailForSha and thumbnailFor find it, and
            // duplicate imports share it.
            javax.imageio.ImageIO.write(scaleDown(source, 400), "png", File(derivedDir, "${document.sha256}.png"))
        }
        // Thumbnail ist Komfort: Fehler (kaputtes PDF/Bild) sind kein Import-Problem
    }

    /**
     * Renders page 0 at 96 DPI; use closes the PDF even if rendering throws.
     */
    private fun renderPdfFirstPage(file: File): java.awt.image.BufferedImage? =
        org.apache.pdfbox.Loader.loadPDF(file).use { doc ->
            if (doc.numberOfPages == 0) null else org.apache.pdfbox.rendering.PDFRenderer(doc)
                .renderImageWithDPI(0, 96f)
        }

    private fun scaleDown(image: java.awt.image.BufferedImage, maxWidth: Int): java.awt.image.BufferedImage {
        // Images no wider than the limit are returned unchanged and never enlarged.
        if (image.width <= maxWidth) return image
        val ratio = maxWidth.toDouble() / image.width
        // Example: 1200×1600 with maxWidth 400 gives ratio 1/3 and height 533. A 4000×5 strip
        // would round to 0, so the height is held at 1.
        val height = (image.height * ratio).toInt().coerceAtLeast(1)
        // TYPE_INT_RGB has no alpha channel, so transparency is not kept in the thumbnail.
        val scaled = java.awt.image.BufferedImage(maxWidth, height, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val g = scaled.createGraphics()
        g.drawImage(image, 0, 0, maxWidth, height, null)
        g.dispose()
        return scaled
    }

    /** Thumbnail-Datei per SHA; null ohne Datei. */
    fun thumbnailForSha(sha256: String): File? =
        File(session.requireOpen().paths.documentsDerivedDir(companyId()), "$sha256.png")
            .takeIf(File::exists)

    /** Thumbnail-Ableger als Datei (Bild direkt, PDF Erstseite); null ohne Datei. */
    fun thumbnailFor(document: Document): File? =
        File(session.requireOpen().paths.documentsDerivedDir(companyId()), "${document.sha256}.png")
            .takeIf(File::exists)

    /** OCR-Klartext-Ableger als Datei; null ohne Datei. */
    fun ocrTextFileFor(document: Document): File? =
        File(session.requireOpen().paths.documentsDerivedDir(companyId()), "${document.sha256}.txt")
            .takeIf(File::exists)

    /**
     * Ältestes archiviertes Original eines bestimmten Formattags (z.B. X-Rechnung-XML
     * oder Originalrechnungs-PDF) inkl. SHA-Revalidierung. null = kein Archiv-Stand,
     * Datei fehlt oder Prüfsumme stimmt nicht.
     */
    fun archivedOriginal(entityType: DocumentEntityType, entityId: String, formatTag: String): ByteArray? {
        // If the entity has several documents with this tag, the one imported first wins, so later
        // ones do not replace the first archived version.
        val document = db().documentsQueries
            .selectDocumentsForEntity(entityType.name, entityId).executeAsList()
            .filter { it.format_tag == formatTag }
            .minByOrNull { it.import_timestamp }
            ?: return null
        // A missing or unreadable file is logged and gives null instead of throwing.
        val file = runCatching { File(document.storage_path).readBytes() }
            .onFailure { Log.error("Documents", "Archiviertes Original fehlt ($formatTag)", it) }
            .getOrNull() ?: return null
        // The bytes are hashed again so that a file changed on disk is never returned as the
        // original.
        if (Sha256.hashHex(file) != document.sha256) {
            Log.error("Documents", "Archiviertes Original verändert (Prüfsumme stimmt nicht, $formatTag)")
            return null
        }
        return file
    }

    /**
     * Legt ein erzeugtes Dokument (z.B. X-Rechnung-XML der generierten Rechnung)
     * im Archiv ab, SHA-dedupliziert, und verknüpft es mit der Entität — freilich
     * nur wenn diese Datei noch nicht mit der Entität verknüpft ist.
     */
    fun archiveGenerated(
        fileName: String, bytes: ByteArray, mimeType: String,
        formatTag: String, entityType: DocumentEntityType, entityId: String,
        documentDate: LocalDate?, now: Instant,
    ) {
        // Because importBytes skips known hashes, regenerating identical bytes reuses the existing
        // document; that row keeps its first source and format tag.
        val outcome = importBytes(
            originalFilename = fileName, bytes = bytes, mimeType = mimeType,
            source = DocumentSource.GENERATED, formatTag = formatTag,
            documentDate = documentDate, now = now,
        )
        // Archiving the same bytes again for the same entity would otherwise add a second,
        // identical link row.
        val alreadyLinked = linksForDocument(outcome.document.id)
            .any { it.entity_type == entityType.name && it.entity_id == entityId }
        if (!alreadyLinked) {
            linkToEntity(outcome.document.id, entityType, entityId)
        }
    }

    /**
     * This inserts a new link row with no check for an existing one; archiveGenerated does that
     * check before calling it.
     */
    fun linkToEntity(documentId: String, entityType: DocumentEntityType, entityId: String) {
        db().documentsQueries.insertDocumentLink(IdGenerator.newId(), documentId, entityType.name, entityId)
    }

    fun documentsForEntity(entityType: DocumentEntityType, entityId: String): List<Document> =
        db().documentsQueries.selectDocumentsForEntity(entityType.name, entityId).executeAsList()

    fun linksForDocument(documentId: String): List<Document_link> =
        db().documentsQueries.selectLinksForDocument(documentId).executeAsList()

    fun byId(documentId: String): Document? =
        db().documentsQueries.selectDocumentById(documentId).executeAsOneOrNull()

    fun listAll(): List<Document> =
        db().documentsQueries.selectDocumentsByCompany(companyId()).executeAsList()

    /**
     * Unlike archivedOriginal, this does not check the hash, and it throws if the file is missing.
     */
    fun readOriginalBytes(document: Document): ByteArray = File(document.storage_path).readBytes()

    fun recordOcrResults(documentId: String, results: List<OcrFieldResult>, now: Instant) {
        val db = db()
        // Each call adds one row per field and does not delete earlier results here.
        results.forEach { r ->
            db.documentsQueries.insertOcrResult(
                id = IdGenerator.newId(),
                document_id = documentId,
                field_name = r.field.name,
                field_value = r.value,
                confidence = r.confidence,
                created_at = now,
            )
        }
        // If the document is gone, the results stay stored but no index entry or text file is
        // written.
        val document = byId(documentId) ?: return
        // Example: GROSS, "119.00", 87.6 becomes "GROSS: 119.00 (87%)". toInt truncates the
        // confidence, and a null value is shown as "—".
        val recognizedText = results.joinToString("\n") { result ->
            "${result.field.name}: ${result.value ?: "—"} (${result.confidence.toInt()}%)"
        }
        indexForSearch(document, recognizedText)

        // Klartext-Ableger im derived-Verzeichnis
        runCatching {
            val derivedDir = session.requireOpen().paths.documentsDerivedDir(companyId())
                .apply { mkdirs() }
            File(derivedDir, "${document.sha256}.txt").writeText(recognizedText)
        }
    }

    fun ocrResultsFor(documentId: String): List<Ocr_result> =
        db().documentsQueries.selectOcrResultsByDocument(documentId).executeAsList()

    private fun indexForSearch(document: Document, ocrBody: String?) {
        val db = db()
        // vorhandenen Index entfernen und neu aufbauen (OCR erweitert später)
        db.searchQueries.deleteSearchIndexForEntity("DOCUMENT", document.id)
        db.searchQueries.insertSearchIndex(
            entity_type = "DOCUMENT",
            entity_id = document.id,
            title = document.original_filename,
            body = ocrBody ?: "",
        )
    }

    /**
     * searchGlobal searches all entity types and only then filters, so fewer than limit documents
     * can come back. Hits whose document no longer exists are dropped.
     */
    fun searchDocuments(query: String, limit: Long = 50): List<Document> =
        db().searchQueries.searchGlobal(query, limit).executeAsList()
            .filter { it.entity_type == "DOCUMENT" }
            .mapNotNull { row -> row.entity_id?.let { byId(it) } }

    fun archiveSummary(): ArchiveSummary {
        // If the query gives a null total, it is reported as 0 bytes.
        val counts = db().documentsQueries.selectDocumentCountAndSize(companyId()).executeAsOne()
        // The root is the parent of the company's derived folder.
        val rootPath = session.requireOpen().paths.documentsDerivedDir(companyId()).parentFile
        return ArchiveSummary(counts.cnt, counts.total_bytes ?: 0L, rootPath.absolutePath)
    }

    /** „Integrität prüfen": gleicht jede Pfadzeile gegen Datei + SHA-256 ab. */
    fun runIntegrityCheck(): IntegrityCheckResult {
        val documents = listAll()
        val problems = mutableListOf<IntegrityIssue>()
        // Each file is read fully into memory to be hashed. A read error other than a missing file
        // is not caught and stops the whole check.
        documents.forEach { document ->
            val file = File(document.storage_path)
            when {
                !file.exists() -> problems.add(IntegrityIssue(document.id, document.original_filename, "Datei fehlt"))
                Sha256.hashHex(file.readBytes()) != document.sha256 ->
                    problems.add(IntegrityIssue(document.id, document.original_filename, "Hash stimmt nicht überein (Datei wurde verändert)"))
            }
        }
        // checkedCount counts every listed document, including those with problems.
        return IntegrityCheckResult(checkedCount = documents.size, issues = problems)
    }

    // --- PDF-Seiten und Dateibrowser ---

    /** Seitenzahl eines PDF-Belegs (0 bei nicht lesbarem PDF). */
    fun pdfPageCount(document: Document): Int = runCatching {
        // Missing files and unreadable PDFs give 0 instead of an exception.
        org.apache.pdfbox.Loader.loadPDF(File(document.storage_path)).use { it.numberOfPages }
    }.getOrDefault(0)

    /** Rendert eine PDF-Seite als PNG-Bytes; null bei ungültiger Seite oder Fehler. */
    fun renderPdfPage(document: Document, pageIndex: Int, dpi: Float = 110f): ByteArray? = runCatching {
        org.apache.pdfbox.Loader.loadPDF(File(document.storage_path)).use { doc ->
            if (pageIndex !in 0 until doc.numberOfPages) return null
            val image = org.apache.pdfbox.rendering.PDFRenderer(doc)
                .renderImageWithDPI(pageIndex, dpi)
            java.io.ByteArrayOutputStream().also { out ->
                javax.imageio.ImageIO.write(image, "png", out)
            }.toByteArray()
        }
    }.getOrNull()

    /** Archivstammordner im Datei-Explorer öffnen. */
    fun revealArchiveRoot() {
        runCatching {
            // Nothing happens if the root folder is missing or the desktop cannot open it; errors
            // are swallowed.
            File(archiveSummary().rootPath).takeIf(File::exists)
                ?.let { java.awt.Desktop.getDesktop().open(it) }
        }
    }

    /** Datei im Datei-Explorer anzeigen (markiert sie, wo die Plattform das kann). */
    fun revealInFileManager(document: Document) {
        runCatching {
            val file = File(document.storage_path)
            val desktop = java.awt.Desktop.getDesktop()
            when {
                // Selecting the file in its folder is tried first; otherwise only the parent
                // folder is opened. If neither is supported, nothing happens.
                desktop.isSupported(java.awt.Desktop.Action.BROWSE_FILE_DIR) ->
                    desktop.browseFileDirectory(file)
                desktop.isSupported(java.awt.Desktop.Action.OPEN) && file.parentFile != null ->
                    desktop.open(file.parentFile)
            }
        }
    }

    /** Original im Standardprogramm des Betriebssystems öffnen. */
    fun openWithDefaultApp(document: Document) {
        runCatching {
            val desktop = java.awt.Desktop.getDesktop()
            // If opening is unsupported or fails, nothing happens and the caller is not told.
            if (desktop.isSupported(java.awt.Desktop.Action.OPEN)) {
                desktop.open(File(document.storage_path))
            }
        }
    }

    /**
     * Unknown MIME types get "bin", so a stored file always has an extension.
     */
    private fun extensionForMime(mimeType: String): String = when (mimeType) {
        "application/pdf" -> "pdf"
        "image/png" -> "png"
        "image/jpeg" -> "jpg"
        "application/xml", "text/xml" -> "xml"
        "image/tiff" -> "tiff"
        else -> "bin"
    }
}

/**
 * It lowercases the input, and blank input stays blank. Anything other than 1–5 letters or digits
 * becomes "bin", for example "jpeg2000" or "p_df". Names in the set below also become "bin", so a
 * stored file never keeps one of those extensions.
 */
fun safeExtension(ext: String): String {
    val e = ext.lowercase()
    if (e.isBlank()) return e
    if (!e.matches(Regex("[a-z0-9]{1,5}"))) return "bin"
    return if (e in EXECUTABLE_EXTENSIONS) "bin" else e
}

/**
 * Besides native executables and scripts, it lists formats that can hold active content, such as
 * html, svg and js.
 */
private val EXECUTABLE_EXTENSIONS = setOf(
    "exe", "com", "bat", "cmd", "msi", "msp", "scr", "pif", "cpl",
    "ps1", "psm1", "vbs", "vbe", "js", "jse", "wsf", "wsh", "hta",
    "jar", "app", "command", "sh", "bash", "zsh", "csh", "ksh", "tool",
    "pkg", "dmg", "workf", "scpt", "applescript", "lnk", "url", "reg",
    "dll", "dylib", "so", "py", "pl", "rb", "php", "html", "htm", "svg", "xhtml",
)
