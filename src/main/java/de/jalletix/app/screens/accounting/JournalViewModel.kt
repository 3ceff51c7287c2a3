/*
 * Drives the journal screen by keeping one immutable JournalUiState in a StateFlow, where each
 * user action copies that state and calls reload whenever the visible rows depend on the change.
 * reload turns the filter panel and search text into a JournalFilter, then fetches the first page,
 * the matching count and the debit/credit totals from JournalService and maps entries into display
 * rows. loadMore appends further pages, resuming by offset while a header sort is active and by
 * keyset cursor otherwise. Master data for the filter dropdowns is loaded once during
 * construction, before the first reload, and the row selection feeds CSV export and bulk review
 * marking.
 */
package de.jalletix.app.screens.accounting

import de.jalletix.data.Customer
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.core.format.GermanDate
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.data.Journal_entry
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.accounting.JournalCursor
import de.jalletix.domain.accounting.JournalFilter
import de.jalletix.domain.accounting.JournalService
import de.jalletix.domain.accounting.JournalSortKey
import de.jalletix.domain.session.CompanySession
import de.jalletix.ui.components.RdTone
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlin.text.Charsets

/**
 * Prefers a non-blank company name, then first and last name joined by a space, and when both
 * names are null or blank it falls back to the customer number.
 */
fun customerDisplayName(c: Customer): String =
    c.company_name?.takeIf { it.isNotBlank() }
        ?: listOfNotNull(c.first_name, c.last_name).joinToString(" ").ifBlank { c.customer_number }

/**
 * Journal screen: header-sorted, paginated, filterable, selectable.
 */
@StabilityInferred(parameters = 0)
class JournalViewModel(private val session: CompanySession) : ViewModel() {

    /**
     * Updates replace the whole value through copy, so any field not named in a copy keeps its
     * previous value.
     */
    private val _state = MutableStateFlow(JournalUiState())
    val state: StateFlow<JournalUiState> = _state.asStateFlow()

    private val pageSize = 100L
    /**
     * Keyset position after the last loaded entry; it stays null when the first page comes back
     * empty, and loadMore then returns at once.
     */
    private var cursor: JournalCursor? = null

    init {
        loadMasterData()
        reload()
        reloadOnDataChange { reload() }
    }

    private fun loadMasterData() {
        val db = session.requireDb()
        // Only active accounts are offered, while tax codes, customers and suppliers are kept
        // unfiltered.
        val cid = session.requireCompanyId()
        _state.value = _state.value.copy(
            accounts = db.accountingQueries.selectAccountsByCompany(cid).executeAsList()
                .filter { it.active },
            taxCodes = db.accountingQueries.selectTaxCodesByCompany(cid).executeAsList(),
            customers = db.contactsQueries.selectCustomersByCompany(cid).executeAsList(),
            suppliers = db.contactsQueries.selectSuppliersByCompany(cid).executeAsList(),
        )
    }

    // --- data loading -----------------------------------------------------------------

    private fun effectiveFilter(ui: JournalFilterUiState, search: String): JournalFilter =
        JournalFilter(
            fromDate = parseFilterDate(ui.fromDate),
            toDate = parseFilterDate(ui.toDate),
            status = ui.status,
            reviewedOnly = if (ui.onlyUnreviewed) false else null,
            accountId = ui.accountId,
            taxCodeId = ui.taxCodeId,
            partnerType = ui.partnerType,
            partnerId = ui.partnerId,
            documentQuery = search.trim().takeIf { it.isNotBlank() },
            minAmount = parseFilterAmount(ui.amountMin),
            maxAmount = parseFilterAmount(ui.amountMax),
        )

    fun reload() {
        val db = session.requireDb()
        val cid = session.requireCompanyId()
        // Search text becomes the document query only when non-blank, and onlyUnreviewed maps to
        // reviewedOnly = false, otherwise null, meaning no review constraint.
        val filter = effectiveFilter(_state.value.filter, _state.value.searchText)
        cursor = null
        val first = page(db, cid, filter, after = null, offset = 0)
        // The empty-filter case uses the plain journal count, so the total is counted under the
        // same filter the page query applies; hasMore then compares page size to it, e.g. 100 rows
        // of 250 gives true, 40 of 40 gives false.
        val total = if (filter.isEmpty) {
            JournalService.countJournal(db, cid)
        } else {
            JournalService.filteredCount(db, cid, filter)
        }
        val (debitSum, creditSum) = JournalService.filteredTotals(db, cid, filter)
        cursor = first.lastOrNull()?.let { JournalCursor.after(it) }
        // The selection is cleared because the reloaded rows may no longer contain the selected
        // ids.
        _state.value = _state.value.copy(
            loading = false,
            rows = first.map { toRow(db, it) },
            totalCount = total,
            hasMore = first.size < total,
            footerText = footerText(debitSum, creditSum),
            selected = emptySet(),
        )
    }

    /**
     * With a sort key active, the offset-based sorted query runs and after is ignored; without
     * one, keyset paging on after runs and offset is ignored, using the cheaper unfiltered query
     * when the filter is empty.
     */
    private fun page(
        db: JalleTixDatabase,
        cid: String,
        filter: JournalFilter,
        after: JournalCursor?,
        offset: Long,
    ): List<Journal_entry> {
        val key = sortKey(_state.value.sortHeader)
        return when {
            key != null -> JournalService.sortedPage(db, cid, filter, key, _state.value.sortAscending, offset, pageSize)
            filter.isEmpty -> JournalService.journalPage(db, cid, after, null, pageSize)
            else -> JournalService.filteredPage(db, cid, filter, after, pageSize)
        }
    }

    /**
     * Header labels are matched against the column titles, and any unmatched header yields null,
     * so page() falls back to the unsorted queries.
     */
    private fun sortKey(header: String?): JournalSortKey? = when (header) {
        null -> null
        accountingStrings.colDate -> JournalSortKey.DATE
        accountingStrings.colDocument -> JournalSortKey.DOCUMENT
        accountingStrings.colText -> JournalSortKey.TEXT
        accountingStrings.colAmount -> JournalSortKey.AMOUNT
        else -> null // other headers are not sortable
    }

    /** Header click: the date column toggles desc/asc; other columns go asc -> desc -> default order. */
    fun toggleSort(header: String) {
        val st = _state.value
        // No stored header counts as date descending, e.g. from default clicking Amount gives
        // Amount ascending, then descending, then null; clicking Date gives date ascending.
        val current = st.sortHeader ?: accountingStrings.colDate
        val currentAsc = if (st.sortHeader == null) false else st.sortAscending
        val (newHeader, newAscending) = when {
            current != header -> header to (header != accountingStrings.colDate)
            header == accountingStrings.colDate -> header to !currentAsc
            currentAsc -> header to false
            // Again on a descending non-date column: back to the default order.
            else -> null to false
        }
        _state.value = st.copy(sortHeader = newHeader, sortAscending = newAscending)
        // page() reads the sort header and direction from state, so the copy must land before
        // reload.
        reload()
    }

    fun loadMore() {
        // Without a cursor there was no first page, so nothing further can be fetched.
        val cur = cursor ?: return
        if (!_state.value.hasMore) return
        val db = session.requireDb()
        val cid = session.requireCompanyId()
        val filter = effectiveFilter(_state.value.filter, _state.value.searchText)
        // Sorted paging resumes at the offset; positional paging at the cursor.
        val more = page(db, cid, filter, after = cur, offset = _state.value.rows.size.toLong())
        // An empty page ends paging even if totalCount promised more rows.
        if (more.isEmpty()) {
            _state.value = _state.value.copy(hasMore = false)
            return
        }
        // The cursor also advances under sorted paging, where only the offset is used.
        cursor = JournalCursor.after(more.last())
        val merged = _state.value.rows + more.map { toRow(db, it) }
        // totalCount still comes from the last reload, so new entries booked since then are not
        // counted here.
        _state.value = _state.value.copy(rows = merged, hasMore = merged.size < _state.value.totalCount)
    }

    private fun footerText(debit: Money, credit: Money): String =
        "${accountingStrings.footerBalancedPrefix} ${GermanFormat.money(debit)} " +
            "${accountingStrings.footerBalancedMiddle} ${GermanFormat.money(credit)}"

    private fun toRow(db: JalleTixDatabase, entry: Journal_entry): JournalRow {
        val lines = db.accountingQueries.selectLinesByEntry(entry.id).executeAsList()
        // A line with zero debit and zero credit belongs to neither side and is left out of both
        // account labels.
        val debitLines = lines.filter { !it.debit.isZero }
        val creditLines = lines.filter { !it.credit.isZero }
        // Tax column: the first line with a tax code decides; prefixed VSt or USt by its kind.
        val taxCode = lines.firstNotNullOfOrNull { it.tax_code_id }
            ?.let { db.accountingQueries.selectTaxCodeById(it).executeAsOneOrNull() }
        // A kind of VST yields VSt and any other kind USt, a null rate prints as 0 percent, and no
        // tax code shows a dash.
        val tax = taxCode?.let {
            "${if (it.kind == "VST") "VSt" else "USt"} ${GermanFormat.percent(it.rate?.percent ?: Decimal.ZERO)}"
        } ?: "—"
        // The amount is the sum of the debit lines only, e.g. debits of 100 and 19 give 119.
        val amount = debitLines.fold(Money.zero()) { acc, l -> acc + l.debit }
        // Any status other than DRAFT or REVERSED is shown as final.
        val (status, tone) = when (entry.status) {
            "DRAFT" -> accountingStrings.statusDraft to RdTone.Amber
            "REVERSED" -> accountingStrings.statusReversed to RdTone.Purple
            else -> accountingStrings.statusFinal to RdTone.Green
        }
        return JournalRow(
            id = entry.id,
            date = GermanFormat.date(entry.booking_date),
            dateSort = entry.booking_date,
            document = entry.reference ?: "—",
            text = entry.description,
            debitAccount = accountsLabel(db, debitLines),
            creditAccount = accountsLabel(db, creditLines),
            taxLabel = tax,
            amount = amount,
            amountLabel = GermanFormat.money(amount),
            statusLabel = status,
            statusTone = tone,
            reviewed = entry.reviewed,
        )
    }

    private fun accountsLabel(db: JalleTixDatabase, ls: List<de.jalletix.data.Journal_entry_line>): String {
        // One account on the side -> plain "number label"; several -> the
        // account carrying the biggest amount with a "+n" suffix.
        val ids = ls.map { it.account_id }.distinct()
        if (ids.isEmpty()) return "—"
        // Groups sum debit plus credit, e.g. account A with 100 and 20 against B with 50 picks A
        // and prints "+1"; on a tie maxByOrNull keeps the group met first.
        val primaryId = ls.groupBy { it.account_id }
            .maxByOrNull { (_, group) -> group.fold(Money.zero()) { acc, l -> acc + l.debit + l.credit } }
            ?.key ?: ids.first()
        val acc = db.accountingQueries.selectAccountById(primaryId).executeAsOne()
        // A non-blank custom label wins over the account name.
        val label = acc.custom_label?.takeIf { it.isNotBlank() } ?: acc.name
        val base = "${acc.number} $label"
        return if (ids.size > 1) "$base +${ids.size - 1}" else base
    }

    // --- interaction --------------------------------------------------------------------

    fun toggleFilterPanel() {
        // Only flips the panel's visibility, so no reload is triggered.
        _state.value = _state.value.copy(filterPanelOpen = !_state.value.filterPanelOpen)
    }

    /**
     * Every call reruns all page, count and totals queries, so each edit of the search text
     * reloads.
     */
    fun setSearchText(text: String) {
        _state.value = _state.value.copy(searchText = text)
        reload()
    }

    fun updateFilter(update: (JournalFilterUiState) -> JournalFilterUiState) {
        // The caller's lambda receives the current filter, and its result replaces that filter
        // wholesale.
        _state.value = _state.value.copy(filter = update(_state.value.filter))
        reload()
    }

    fun resetFilter() {
        // Search text is cleared together with the panel filter, since both feed effectiveFilter.
        _state.value = _state.value.copy(filter = JournalFilterUiState(), searchText = "")
        reload()
    }

    fun toggleSelect(row: JournalRow) {
        val selected = _state.value.selected
        _state.value = _state.value.copy(
            selected = if (row.id in selected) selected - row.id else selected + row.id,
        )
    }

    fun clearSelection() {
        _state.value = _state.value.copy(selected = emptySet())
    }

    fun exportSelectedCsv(target: File) {
        // Only selected rows that are currently loaded are exported.
        val rows = _state.value.rows.filter { it.id in _state.value.selected }
        val csv = buildString {
            appendLine("Datum;Beleg;Buchungstext;Soll;Haben;Steuer;Betrag;Status")
            rows.forEach { r ->
                appendLine(listOf(r.date, r.document, r.text, r.debitAccount, r.creditAccount,
                    r.taxLabel, r.amountLabel, r.statusLabel).joinToString(";") { it.replace(";", ",") })
            }
        }
        // File.writeText overwrites the target; if writing throws, the toast is not set.
        target.writeText(csv, Charsets.UTF_8)
        _state.value = _state.value.copy(toast = accountingStrings.bulkExportedToast)
    }

    fun setReviewedForSelection(reviewed: Boolean) {
        val ids = _state.value.selected.toList()
        if (ids.isEmpty()) return
        // The toast is set only after marking and the reload finish, and that reload also clears
        // the selection.
        viewModelScope.launch {
            JournalService.markReviewed(session.requireDb(), session.requireCompanyId(), ids, reviewed)
            reload()
            _state.value = _state.value.copy(toast = accountingStrings.bulkReviewedToast)
        }
    }

    fun dismissToast() {
        _state.value = _state.value.copy(toast = null)
    }

    /**
     * A null field means no date bound.
     */
    private fun parseFilterDate(s: String?): LocalDate? = s?.let { GermanDate.parse(it) }

    private fun parseFilterAmount(s: String): Money? {
        val t = s.trim().takeIf { it.isNotEmpty() } ?: return null
        // A blank or unparsable amount becomes null, so a half-typed bound is dropped instead of
        // throwing.
        return runCatching { Money.parseGerman(t) }.getOrNull()
    }
}
