/*
 * Backs the incoming-invoice list screen: it loads invoices page by page, adds list-wide totals
 * from a separate query, and imports e-invoice files as new purchase records. All UI data sits in
 * one state flow, and every change replaces it through copy. Refresh rebuilds the list from the
 * first page, and loadMore appends later pages after the rows already loaded. An import archives
 * the file first, then creates the record that points at the archived document, then refreshes the
 * list.
 */
package de.jalletix.app.screens.purchases

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.jalletix.app.screens.documents.pickFile
import de.jalletix.app.util.AppDispatchers
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.documents.DocumentSource
import de.jalletix.domain.logging.Log
import de.jalletix.domain.purchases.IncomingInvoiceRepository
import de.jalletix.domain.purchases.PaymentStatus
import de.jalletix.domain.purchases.ValidationReportJson
import de.jalletix.domain.session.CompanySession
import de.jalletix.einvoice.EInvoiceFormat
import de.jalletix.einvoice.EInvoiceReader
import de.jalletix.einvoice.Severity
import de.jalletix.ui.components.RdTone

import kotlin.time.Clock

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Eingangsrechnungen-Liste: Paginierung, Summen per SQL. */
class IncomingInvoicesViewModel(
    private val session: CompanySession,
    private val repository: IncomingInvoiceRepository,
    private val archive: DocumentArchiveService,
    private val einvoiceReader: EInvoiceReader,
) : ViewModel() {
    private val _state = MutableStateFlow(IncomingInvoicesUiState())
    val state: StateFlow<IncomingInvoicesUiState> = _state.asStateFlow()

    /**
     * Loads once at construction and reloads whenever shared data changes, so the list also picks
     * up edits made on other screens.
     */
    init { refresh(); reloadOnDataChange { refresh() } }

    fun refresh() {
        viewModelScope.launch(AppDispatchers.io) {
            runCatching {
                // A missing database or company throws here and ends up in onFailure instead of
                // crashing the coroutine.
                val db = session.requireDb(); val companyId = session.requireCompanyId()
                val totals = db.purchasesQueries.selectIncomingInvoiceListTotals(companyId).executeAsOne()
                // Refresh always starts again at offset 0 and replaces the rows, so pages appended
                // earlier are dropped.
                val rows = loadPage(offset = 0)
                _state.value = _state.value.copy(
                    loading = false, rows = rows,
                    totalCount = totals.total.toInt(),
                    openPayablesTotal = GermanFormat.money(Money.of(Decimal.ofUnscaled(totals.open_cents ?: 0L, 2))),
                    hasMore = rows.size >= PAGE,
                )
            }.onFailure {
                Log.error("Purchases", "Eingangsrechnungen laden fehlgeschlagen", it)
                // On failure the rows already shown stay in place and only the loading flag is
                // cleared.
                _state.value = _state.value.copy(loading = false)
            }
        }
    }

    /** Nächste Seite anhängen; hasMore wird bis zum Ergebnis zurückgesetzt, damit nicht doppelt geladen wird. */
    fun loadMore() {
        val s = _state.value
        if (s.loading || !s.hasMore) return
        // Clearing hasMore before the query starts means a second scroll trigger returns at the
        // guard above.
        _state.value = s.copy(hasMore = false)
        viewModelScope.launch(AppDispatchers.io) {
            // The offset is the row count at call time. A failed query yields an empty list, which
            // also sets hasMore to false and stops paging.
            val more = runCatching { loadPage(offset = s.rows.size) }.getOrDefault(emptyList())
            _state.value = _state.value.copy(rows = _state.value.rows + more, hasMore = more.size >= PAGE)
        }
    }

    private fun loadPage(offset: Int): List<IncomingInvoiceRow> {
        val db = session.requireDb()
        return db.purchasesQueries.selectIncomingInvoicesPage(session.requireCompanyId(), PAGE.toLong(), offset.toLong())
            .executeAsList()
            .map { inv ->
                val account = inv.account_number?.let { "$it ${inv.account_name}" } ?: "—"
                // A report that cannot be decoded counts as passed. Any issue with ERROR severity
                // replaces the payment status with the amber needs-review label.
                val validationFailed = inv.validation_report_json
                    ?.let { runCatching { ValidationReportJson.decode(it) }.getOrNull()?.issues?.any { i -> i.severity == Severity.ERROR } }
                    ?: false
                val (status, tone) = if (validationFailed) PurchasesStrings.statusNeedsReview to RdTone.Amber
                                     else statusLabelAndTone(inv.payment_status)
                IncomingInvoiceRow(
                    id = inv.id,
                    supplierName = inv.supplier_name ?: "—",
                    invoiceNumber = inv.invoice_number ?: "—",
                    invoiceDate = GermanFormat.date(inv.invoice_date),
                    dueDate = inv.due_date?.let(GermanFormat::date) ?: "—",
                    format = formatLabel(inv.source, inv.einvoice_format),
                    account = account,
                    gross = GermanFormat.money(inv.gross),
                    statusLabel = status,
                    statusTone = tone,
                )
            }
    }

    /**
     * An EINVOICE source with any format other than ZUGFERD_EN16931 is labelled XRechnung, and
     * every other source apart from OCR is labelled PDF.
     */
    private fun formatLabel(source: String, einvoiceFormat: String?): String = when {
        source == "EINVOICE" && einvoiceFormat == "ZUGFERD_EN16931" -> "ZUGFeRD"
        source == "EINVOICE" -> "XRechnung"
        source == "OCR" -> "Scan"
        else -> "PDF"
    }

    /**
     * valueOf throws on an unknown status string, which aborts the whole page inside loadPage.
     */
    private fun statusLabelAndTone(status: String): Pair<String, RdTone> = when (PaymentStatus.valueOf(status)) {
        PaymentStatus.OPEN -> PurchasesStrings.statusOpen to RdTone.Blue
        PaymentStatus.PARTIALLY_PAID -> PurchasesStrings.statusPartiallyPaid to RdTone.Amber
        PaymentStatus.PAID -> PurchasesStrings.statusPaid to RdTone.Green
        PaymentStatus.OVERDUE -> PurchasesStrings.statusOverdue to RdTone.Red
        PaymentStatus.CANCELLED -> PurchasesStrings.statusCancelled to RdTone.Gray
    }

    /** "E-Rechnung importieren": Datei wählen → E-Rechnung lesen → Archiv-Import → Erfassung anlegen → onCreated aufrufen. */
    fun openEInvoiceFile(onCreated: (purchaseId: String, invoiceNumber: String) -> Unit) {
        // A cancelled dialog returns null and the method does nothing.
        val picked = pickFile(PurchasesStrings.fileDialogTitle, listOf("xml", "pdf")) ?: return
        val parsed = einvoiceReader.read(picked.bytes, picked.name)
        // When the reader finds no structured data, only a toast is shown and nothing is archived.
        if (parsed == null) {
            _state.value = _state.value.copy(toast = "Keine strukturierten Rechnungsdaten in dieser Datei gefunden.")
            return
        }
        viewModelScope.launch {
            val now = Clock.System.now()
            val outcome = archive.importBytes(picked.name, picked.bytes, picked.mimeType, DocumentSource.IMPORT, einvoiceTag(parsed.format), now = now)
            // The archived document's id ties the new purchase record to the stored file.
            val result = repository.createFromEInvoice(parsed, outcome.document.id, now)
            refresh()
            // Falls back to the record id when the invoice has no number.
            onCreated(result.invoice.id, result.invoice.invoice_number ?: result.invoice.id)
        }
    }

    private fun einvoiceTag(format: EInvoiceFormat): String = when (format) {
        EInvoiceFormat.XRECHNUNG_CII, EInvoiceFormat.XRECHNUNG_UBL -> "XRechnung"
        EInvoiceFormat.ZUGFERD_EN16931 -> "ZUGFeRD"
    }

    fun dismissToast() { _state.value = _state.value.copy(toast = null) }

    /**
     * Rows per page, used both as the query limit and as the hasMore threshold.
     */
    private companion object { const val PAGE = 200 }
}
