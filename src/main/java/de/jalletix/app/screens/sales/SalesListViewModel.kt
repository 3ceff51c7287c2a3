package de.jalletix.app.screens.sales

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.util.AppDispatchers
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.domain.logging.Log
import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.domain.sales.SalesListItem
import de.jalletix.domain.sales.SalesListKind
import de.jalletix.domain.sales.SalesListQuery
import de.jalletix.domain.sales.SalesListService
import de.jalletix.domain.sales.SalesListSortKey
import de.jalletix.domain.sales.SalesListSummary
import de.jalletix.domain.session.CompanySession
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Date column headers. */
val SalesListDateHeaders: Set<String> = setOf("Datum", "Lieferdatum")

/** Minus sign prefix for German number formatting. */
private val GermanFormatMinus = "− "

/**
 * Header labels must match exactly, so any other label, such as a renamed or translated one, falls
 * to else and yields null.
 */
internal fun salesListSortKey(header: String?): SalesListSortKey? = when {
    // No header and date columns sort by issue date.
    header == null || header in SalesListDateHeaders -> SalesListSortKey.ISSUE_DATE
    header == "Nummer" -> SalesListSortKey.NUMBER
    header == "Kunde" -> SalesListSortKey.CUSTOMER
    header == "Fällig" -> SalesListSortKey.DUE_DATE
    header == "Gültig bis" -> SalesListSortKey.VALID_UNTIL
    // These three amount labels all map to the same AMOUNT key.
    header == "Brutto" || header == "Betrag" || header == "Auftragswert" -> SalesListSortKey.AMOUNT
    header == "Rechnung" -> SalesListSortKey.CORRECTS_NUMBER
    header == "Offen" -> SalesListSortKey.CORRECTS_OUTSTANDING
    else -> null
}

/** Statuses that count as open. */
internal val OPEN_STATUSES: Set<SalesDocStatus> = setOf(
    SalesDocStatus.FINALIZED,
    SalesDocStatus.SENT,
    SalesDocStatus.PARTIALLY_PAID,
)

/**
 * Basisklasse der Verkaufsbelegs-Listen: Tab-Filter, Jahresfilter,
 * Sortierung, Zeilen-Mapping und seitenweises Laden über den
 * [SalesListService]. Die Zeile je Listentyp liefert [mapRow].
 */
abstract class SalesListViewModel(
    protected val session: CompanySession,
    private val kind: SalesListKind,
    private val clock: AppClock = SystemAppClock,
) : ViewModel() {

    private val service = SalesListService(session)
    private val _state = MutableStateFlow(SalesListUiState())
    val state: StateFlow<SalesListUiState> = _state.asStateFlow()

    /**
     * Laden-Generations-Zähler mit Job-Abbruch: reload storniert den
     * Vorläufer, und jeder Lauf schreibt den State nur, solange seine
     * Generation noch aktuell ist.
     */
    private var loadJob: Job? = null
    @Volatile private var generation = 0

    /** Zeilen je geladener Seite. */
    companion object { const val PAGE_SIZE = 100 }

    init {
        reload()
        reloadOnDataChange { reload() }
    }

    fun setFilter(tab: String) {
        // Returns early on an unchanged value, which avoids a reload that would reset the loaded
        // pages.
        if (tab == _state.value.filter) return
        _state.value = _state.value.copy(filter = tab)
        reload()
    }

    fun setYear(year: Int?) {
        if (year == _state.value.year) return
        _state.value = _state.value.copy(year = year)
        reload()
    }

    fun toggleSort(header: String) {
        val st = _state.value
        val isDate = header in SalesListDateHeaders
        // Ohne gesetzte Sortierung gilt eine Datumsspalte als absteigend
        // sortiert. Erster Klick: andere Spalten aufsteigend, Datumsspalten
        // absteigend; Datumsspalten wechseln danach die Richtung, andere
        // Spalten gehen aufsteigend → absteigend → unsortiert.
        val current = st.sortHeader ?: header.takeIf { isDate }
        val currentAsc = if (st.sortHeader == null) false else st.sortAscending
        // Example with nothing sorted: clicking a date header flips its implied descending order
        // to ascending. If another column is sorted, clicking the date header starts descending.
        val (sortHeader, sortAscending) = when {
            current != header -> header to !isDate
            isDate -> header to !currentAsc
            currentAsc -> header to false
            else -> null to false
        }
        _state.value = st.copy(sortHeader = sortHeader, sortAscending = sortAscending)
        reload()
    }

    /**
     * Tab-Filter → Status-Ein-/Ausschluss. Basisverhalten: der Tab-Titel ist ein
     * Belegstatus-Label; „Alle" filtert nicht.
     */
    protected open fun statusFilter(tab: String): Pair<Set<SalesDocStatus>?, Set<SalesDocStatus>?> =
        if (tab == salesStrings.allTab) null to null
        else SalesDocStatus.entries.filter { statusLabel(it) == tab }.toSet() to null

    /**
     * Tab-Katalog aus der Zusammenfassung: „Alle" mit der Gesamtzahl samt der
     * vorkommenden Belegstatus in der Reihenfolge der Statusdefinition.
     * Zählwert je Tab = Anzahl über die dem Tab zugeordneten Status.
     */
    protected open fun tabs(summary: SalesListSummary): List<Pair<String, Int>> {
        val present = SalesDocStatus.entries
            .filter { (summary.byStatus[it]?.first ?: 0L) > 0L }
        // Several statuses may share one label. They form a single tab, whose count sums all of
        // them, and statusFilter selects them all.
        val labels = present
            .map { statusLabel(it) }
            .distinct()
        val all = listOf(salesStrings.allTab to summary.totalCount.toInt())
        return all + labels.map { label ->
            label to summary.count(present.filter { statusLabel(it) == label }).toInt()
        }
    }

    /** Aktuelles Tagesdatum aus der App-Uhr in der Systemzeitzone. */
    protected fun today(): LocalDate =
        clock.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    /** Jahr, das statt des angefragten gilt; null behält das angefragte. */
    protected open fun effectiveYear(requested: Int?, years: List<Int>): Int? = null

    /** Abfrage aus Zustand, Jahr und Tagesdatum. */
    protected fun query(st: SalesListUiState = _state.value, year: Int? = st.year): SalesListQuery {
        val (statusIn, statusNot) = statusFilter(st.filter)
        return SalesListQuery(
            kind = kind,
            today = today(),
            year = year,
            statusIn = statusIn,
            statusNotIn = statusNot,
            sort = salesListSortKey(st.sortHeader) ?: SalesListSortKey.ISSUE_DATE,
            ascending = st.sortAscending,
        )
    }

    fun reload() {
        // Cancelling alone is not enough: a cancelled run whose blocking service calls already
        // returned still reaches the write-back. Bumping the generation first makes that run drop
        // its result at the generation check.
        val gen = ++generation
        loadJob?.cancel()
        // Set before the job starts so that loadMore is blocked right away, not only once the
        // reload begins.
        _state.value = _state.value.copy(loading = true, error = null)
        loadJob = viewModelScope.launch {
            val result = withContext(AppDispatchers.io) { runCatching {
                val st0 = _state.value
                val years = service.years(kind)
                // Lets subclasses replace the requested year. Whichever year is used is written
                // back to the state.
                val year = effectiveYear(st0.year, years) ?: st0.year
                val q = query(st = st0, year = year)
                val summary = service.summary(q)
                // Loads only offset 0, so a reload discards pages added by loadMore.
                val page = service.page(q, limit = PAGE_SIZE, offset = 0).map { mapRow(it) }
                Loaded(
                    year = year,
                    years = years,
                    summary = summary,
                    page = page,
                )
            }
            }
            if (gen != generation) return@launch // veralteter Lauf — ein jüngerer hält den State
            result.onSuccess { r ->
                val st = _state.value
                // The count and sum use the same status filter that built the query, so they match
                // the tab's rows.
                val (statusIn, statusNot) = statusFilter(st.filter)
                // Anzahl und Summe nur über die Status, die der Tab zeigt.
                val matching = r.summary.byStatus.keys.filter { status ->
                    (statusIn == null || status in statusIn) && (statusNot == null || status !in statusNot)
                }
                _state.value = st.copy(
                    loading = false,
                    rows = r.page,
                    tabCounts = tabs(r.summary),
                    year = r.year,
                    years = r.years,
                    totalCount = r.summary.count(matching).toInt(),
                    filteredSum = r.summary.sum(matching),
                    summary = r.summary,
                    hasMore = r.page.size >= PAGE_SIZE,
                    loadingMore = false,
                )
            }.onFailure { e ->
                Log.error("SalesList", "Laden der Liste fehlgeschlagen", e)
                // If the exception has no message, its class name is shown instead.
                _state.value = _state.value.copy(
                    loading = false,
                    loadingMore = false,
                    error = e.message ?: e::class.simpleName,
                )
            }
        }
    }

    private class Loaded(
        val year: Int?,
        val years: List<Int>,
        val summary: SalesListSummary,
        val page: List<SalesListRow>,
    )

    /** Lädt die nächste Seite nach. */
    fun loadMore() {
        val st = _state.value
        /**
         * Prevents two page loads from appending the same offset, and prevents a page from being
         * added onto rows that a running reload will replace.
         */
        if (st.loading || st.loadingMore || !st.hasMore) return
        _state.value = st.copy(loadingMore = true)
        /**
         * Reads the generation without bumping it, so a page load never cancels or invalidates a
         * reload. Any reload started meanwhile makes this result be dropped.
         */
        val gen = generation // mündet nur in die Generation, unter der es gestartet wurde
        viewModelScope.launch {
            val next = withContext(AppDispatchers.io) { runCatching {
                // The offset is the number of rows already loaded. After two full pages it is 200.
                // The state's year already holds the effective year from the last reload, so this
                // query matches the first page.
                service.page(
                    query(st = st),
                    limit = PAGE_SIZE,
                    offset = st.rows.size,
                ).map { mapRow(it) }
            }
            }
            if (gen != generation) return@launch // jüngerer Lauf hat den State übernommen
            val cur = _state.value
            next.onSuccess { d ->
                _state.value = cur.copy(
                    rows = cur.rows + d,
                    hasMore = d.size >= PAGE_SIZE,
                    loadingMore = false,
                )
            }.onFailure { e ->
                Log.error("SalesList", "Nachladen der Seite fehlgeschlagen", e)
                // loadingMore lösen und keine weiteren Seiten anfordern.
                _state.value = cur.copy(hasMore = false, loadingMore = false, error = e.message ?: e::class.simpleName)
            }
        }
    }

    /** IDs aller gefilterten Belege, ohne Seitenbegrenzung. */
    protected fun allFilteredIds(): List<String> = service.ids(query())

    /** Zeile je Listentyp. */
    protected abstract fun mapRow(item: SalesListItem): SalesListRow

    /** Grundzeile aus den Kopfdaten des Belegs; die übrigen Spalten bleiben leer. */
    protected fun row(item: SalesListItem): SalesListRow {
        // Missing number and customer are both shown as "—".
        val number = item.number ?: "—"
        return SalesListRow(
            item.id,
            number,
            item.customerName ?: "—",
            date(item.issueDate),
            "", "", "",
            0f,
            "", "", "", "", "",
            item.grandTotal,
            money(item.grandTotal),
            "",
            item.effectiveStatus,
        )
    }
}
