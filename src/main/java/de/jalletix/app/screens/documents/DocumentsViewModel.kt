/*
 * Presents the current company's document archive as a paged list of cards with category counts,
 * an archive summary and an integrity banner. Each refresh runs on the IO dispatcher under a lock:
 * it loads one page of document rows, turns each into a card with a kind, date, short hash,
 * category and a readable link label, then publishes everything into the shared state. The
 * category filter only re-filters the cached cards in memory. Imports, paging and data-change
 * notifications all end in another refresh.
 */
package de.jalletix.app.screens.documents

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.util.AppDispatchers
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.RawSql
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.documents.DocumentSource
import de.jalletix.domain.logging.Log
import de.jalletix.domain.session.CompanySession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

class DocumentsViewModel(
    private val archive: DocumentArchiveService,
    private val session: CompanySession? = null,
) : ViewModel() {
    private val _state = MutableStateFlow(DocumentsUiState())
    val state: StateFlow<DocumentsUiState> = _state.asStateFlow()

    // Cached cards for the current page; category filter applied in-memory.
    @Volatile
    private var allCards: List<DocumentCard> = emptyList()
    /**
     * Grows by PAGE with each loadMore; the query always starts at offset 0, so a refresh reloads
     * every page shown so far.
     */
    @Volatile
    private var limit: Int = PAGE
    private val refreshLock = Any()

    init {
        reloadOnDataChange { refresh() }
        refresh()
    }

    /** Shows one more page of documents. */
    fun loadMore() {
        limit += PAGE
        refresh()
    }

    /**
     * Each call starts its own coroutine, and the lock makes overlapping refreshes run one after
     * another. On failure the error is logged and only the loading flag is cleared, so the
     * previous cards stay on screen.
     */
    fun refresh() {
        viewModelScope.launch(AppDispatchers.io) {
            runCatching { synchronized(refreshLock) { refreshNow() } }.onFailure {
                Log.error("Documents", "Archiv laden fehlgeschlagen", it)
                _state.update { s -> s.copy(loading = false) }
            }
        }
    }

    private fun refreshNow() {
        // Fetches one page plus one extra row; the extra row only signals that more pages exist.
        val open = session?.current?.value ?: return
        val page = open.database.documentsQueries.selectDocumentsPage(open.companyId, limit + 1L, 0L).executeAsList()
        // Example: with limit 200 the query asks for 201 rows; if 201 come back, hasMore is true
        // and only 200 become cards.
        val hasMore = page.size > limit
        val cards =
            page
                .take(limit)
                .map { d ->
                    val receiptLabel = if (d.link_type == null) d.receipt_label else null
                    val entityType = d.link_type ?: if (receiptLabel != null) "RECEIPT" else null
                    // The date prefers the document date and otherwise uses the import time's date
                    // in the system time zone. The hash keeps the first and last four characters,
                    // so a 64-character digest shows as nine characters.
                    DocumentCard(
                        id = d.id,
                        kind = kindFor(d.mime_type),
                        tag = d.format_tag ?: kindFor(d.mime_type),
                        fileName = d.original_filename,
                        linkLabel = receiptLabel ?: linkLabelFor(entityType, d.link_id),
                        date = d.document_date?.let { GermanFormat.date(it) }
                            ?: GermanFormat.date(d.import_timestamp.toLocalDateTime(TimeZone.currentSystemDefault()).date),
                        hash = "${d.sha256.take(4)}…${d.sha256.takeLast(4)}",
                        category = categoryFor(d.mime_type, entityType),
                    )
                }
        allCards = cards
        val summary = archive.archiveSummary()
        // The reveal label is chosen by checking whether the JVM's os.name contains "mac"; any
        // other system gets the Windows label.
        val isMac = System.getProperty("os.name").lowercase().contains("mac")
        val revealLabel = if (isMac) DocumentsStrings.revealLabelMac else DocumentsStrings.revealLabelWin
        val categories =
            buildList {
                // The "all" entry always comes first. The others follow in this fixed order and
                // appear only when at least one card on the current page has that category.
                add(DocumentsStrings.categoryAll to allCards.size)
                listOf(
                    DocumentsStrings.categoryEinvoices,
                    DocumentsStrings.categoryReceipts,
                    DocumentsStrings.categoryInvoices,
                    DocumentsStrings.categoryStatements,
                    DocumentsStrings.categoryOther,
                ).forEach { k ->
                    val n = allCards.count { it.category == k }
                    if (n > 0) add(k to n)
                }
            }
        _state.update { s ->
            s.copy(
                loading = false,
                cards = filteredCards(s.selectedCategory),
                categories = categories,
                archivePath = summary.rootPath,
                fileCountAndSize = "${summary.fileCount} ${DocumentsStrings.filesCountSuffix}",
                revealLabel = revealLabel,
                hasMore = hasMore,
            )
        }
    }

    /**
     * Any value other than the "all" label filters by equality. Because categoryFor never returns
     * null, a null selection yields an empty list.
     */
    private fun filteredCards(category: String?): List<DocumentCard> =
        if (category == DocumentsStrings.categoryAll) allCards else allCards.filter { it.category == category }

    /** Client-side category filter over the current page. */
    fun selectCategory(category: String) {
        _state.update { s -> s.copy(selectedCategory = category, cards = filteredCards(category)) }
    }

    /**
     * Only exact MIME strings match; anything else, including types with parameters, becomes
     * "DAT".
     */
    private fun kindFor(mime: String): String =
        when (mime) {
            "application/pdf" -> "PDF"
            "application/xml", "text/xml" -> "XML"
            "image/jpeg" -> "JPG"
            "image/png" -> "PNG"
            "image/tiff" -> "TIFF"
            else -> "DAT"
        }

    /**
     * Incoming invoices are split by MIME type: any type containing "xml" counts as an e-invoice,
     * everything else as a receipt.
     */
    private fun categoryFor(mime: String, entityType: String?): String =
        when (entityType) {
            "BANK_TRANSACTION", "BANK_IMPORT" -> DocumentsStrings.categoryStatements
            "SALES_DOCUMENT" -> DocumentsStrings.categoryInvoices
            "RECEIPT", "EXPENSE" -> DocumentsStrings.categoryReceipts
            "INCOMING_INVOICE" ->
                if (mime.contains("xml")) DocumentsStrings.categoryEinvoices
                else DocumentsStrings.categoryReceipts
            else -> DocumentsStrings.categoryOther
        }

    /** Human label for the linked entity: type + its real number/reference, not the raw UUID. */
    private fun linkLabelFor(entityType: String?, entityId: String?): String {
        // Unknown entity types also return the dash. JOURNAL_ENTRY, CUSTOMER and SUPPLIER have no
        // lookup query and always show just their type label.
        if (entityType == null || entityId == null) return "—"
        val typeLabel = when (entityType) {
            "SALES_DOCUMENT" -> "Ausgangsrechnung"
            "INCOMING_INVOICE" -> "Eingangsrechnung"
            "EXPENSE" -> "Beleg"
            "BANK_TRANSACTION" -> "Bankumsatz"
            "BANK_IMPORT" -> "Kontoauszug"
            "JOURNAL_ENTRY" -> "Buchung"
            "CUSTOMER" -> "Kunde"
            "SUPPLIER" -> "Lieferant"
            else -> return "—"
        }
        // Single quotes are doubled because the id is placed inside quoted literals in the queries
        // below.
        val id = entityId.replace("'", "''")
        // Example: a sales document numbered "RE-7" with an empty customer name gives "RE-7".
        // NULLIF turns the empty name into NULL, which also drops the " · " separator. A bank
        // import shows the bank name, "··" plus the IBAN's last four characters, and the imported
        // count.
        val detail: String? = when (entityType) {
            "SALES_DOCUMENT" -> scalar(
                "SELECT sd.number || COALESCE(' · ' || NULLIF(COALESCE(c.company_name, " +
                    "TRIM(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, ''))), ''), '') " +
                    "FROM sales_document sd LEFT JOIN customer c ON c.id = sd.customer_id " +
                    "WHERE sd.id = '$id' AND sd.number IS NOT NULL",
            )
            "EXPENSE" -> scalar(
                "SELECT 'Beleg · ' || COALESCE(merchant, description) FROM expense " +
                    "WHERE id = '$id' AND COALESCE(merchant, description) IS NOT NULL",
            )
            "INCOMING_INVOICE" -> scalar(
                "SELECT COALESCE(s.name, ii.invoice_number) " +
                    "FROM incoming_invoice ii LEFT JOIN supplier s ON s.id = ii.supplier_id WHERE ii.id = '$id'",
            )
            "BANK_IMPORT" -> scalar(
                "SELECT COALESCE(ba.bank_name, ba.name) || COALESCE(' ··' || substr(ba.iban, -4), '') " +
                    "|| ' · ' || bi.imported_count || ' Umsätze' " +
                    "FROM bank_import bi JOIN bank_account ba ON ba.id = bi.bank_account_id WHERE bi.id = '$id'",
            )
            else -> null
        }
        // When the lookup finds no row or fails, the plain type label is shown instead.
        return detail ?: typeLabel
    }

    /** Single-cell lookup against the current company DB; null on any failure (caller falls back). */
    private fun scalar(sql: String): String? {
        // Takes the first string returned by the query; no open session, an empty result or an
        // exception all give null.
        val driver = session?.current?.value?.driver ?: return null
        return runCatching { RawSql.queryStrings(driver, sql).firstOrNull() }.getOrNull()
    }

    fun importFiles() {
        val picked = pickFiles(DocumentsStrings.fileDialogTitle)
        if (picked.isEmpty()) return
        importPicked(picked.map { Triple(it.name, it.bytes, it.mimeType) })
    }

    /** Imports (name, bytes, mimeType) triples into the archive, then refreshes the list. */
    fun importPicked(files: List<Triple<String, ByteArray, String>>) {
        if (files.isEmpty()) return
        // Files are imported one after another on viewModelScope's default dispatcher. If one
        // import throws, the remaining files and the closing refresh are not reached.
        viewModelScope.launch {
            files.forEach { (name, bytes, mime) ->
                archive.importBytes(
                    originalFilename = name,
                    bytes = bytes,
                    mimeType = mime,
                    source = DocumentSource.DRAG_DROP,
                    now = Clock.System.now(),
                )
            }
            refresh()
        }
    }

    fun revealArchiveRoot() {
        archive.revealArchiveRoot()
    }

    fun checkIntegrity() {
        // Runs on the caller's thread, not in a coroutine. The banner shows either the OK text or
        // the number of reported issues.
        val result = archive.runIntegrityCheck()
        _state.update { s ->
            s.copy(
                integrityBanner = if (result.ok) DocumentsStrings.integrityOkSub
                else "${result.issues.size} ${DocumentsStrings.integrityFailSubSuffix}",
                integrityOk = result.ok,
            )
        }
    }

    fun reveal(id: String) {
        // An id that byId cannot resolve is silently ignored; open behaves the same way.
        archive.byId(id)?.let { archive.revealInFileManager(it) }
    }

    fun open(id: String) {
        archive.byId(id)?.let { archive.openWithDefaultApp(it) }
    }

    private companion object {
        /** Page size of the document list. */
        const val PAGE = 200
    }
}
