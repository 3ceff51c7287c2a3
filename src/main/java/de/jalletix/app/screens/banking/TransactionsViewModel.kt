package de.jalletix.app.screens.banking

import de.jalletix.core.format.GermanDate
import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.domain.banking.BankTransactionRepository
import de.jalletix.domain.banking.TransactionFilter
import de.jalletix.domain.session.CompanySession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop

private const val PAGE = 200
private const val DEBOUNCE_MS = 250L

/**
 * Parse a German date to a [LocalDate], or null if it can't be parsed.
 * Top-level so the filter helpers can use it.
 */
fun parseDate(text: String): LocalDate? = GermanDate.parse(text)

/** A German amount, or null (blank or unparsable input is not applied as a filter). */
internal fun parseMoney(text: String): Money? {
    val t = text.trim()
    if (t.isEmpty()) return null
    // runCatching turns any parse exception into null, so malformed input drops the filter instead
    // of throwing.
    return runCatching { Money.parseGerman(t) }.getOrNull()
}


/**
 * Alle Buchungen, gefiltert nach Status, Zeitraum, Betragsbereich und Buchungstext.
 *
 * Die Zeilen kommen seitenweise über [BankTransactionRepository.page].
 */
class TransactionsViewModel(
    private val session: CompanySession,
    private val repository: BankTransactionRepository,
    private val context: BankingContext,
) : ViewModel() {
    private val _state = MutableStateFlow(TransactionsUiState())
    val state: StateFlow<TransactionsUiState> = _state.asStateFlow()

    private var job: Job? = null

    init {
        loadNow()
        viewModelScope.launch {
            // StateFlow combine emits the current pair at once; drop(1) skips it because loadNow
            // already loaded that state, so only later account or version changes trigger a
            // reload.
            context.accountId.combine(context.version) { a, v -> a to v }
                .drop(1)
                .collect { reloadAsync(debounce = false) }
        }
    }

    /** Lädt die Liste beim Betreten sofort neu. */
    fun enter() {
        loadNow()
    }

    /**
     * Amount bounds use absolute values, so "-50" and "50" give the same bound.
     */
    private fun filter(s: TransactionsUiState): TransactionFilter = TransactionFilter(
        accountId = context.accountId.value,
        status = s.status,
        fromDate = parseDate(s.from),
        toDate = parseDate(s.to),
        minAmount = parseMoney(s.min)?.abs(),
        maxAmount = parseMoney(s.max)?.abs(),
        text = s.text.trim().ifEmpty { null },
    )

    /** Kontoname je Konto und ob die Konto-Spalte gezeigt wird (mehrere Konten, keines gewählt). */
    private fun accountInfo(): Pair<Map<String, String>, Boolean> {
        val accounts = session.requireDb().bankingQueries
            .selectBankAccountsByCompany(session.requireCompanyId()).executeAsList()
        return accounts.associate { it.id to it.name } to (accounts.size > 1 && context.accountId.value == null)
    }

    /** Sofortiger, synchroner Neuaufbau (Öffnen / Betreten). */
    private fun loadNow() {
        // Also cancels a pending debounced reload so it cannot replace this fresh result.
        job?.cancel()
        val s = _state.value
        val f = filter(s)
        // A null cursor requests the first page of 200 rows.
        val page = repository.page(f, null, PAGE)
        val (names, showAccount) = accountInfo()
        _state.value = s.copy(
            loading = false,
            rows = page.rows,
            next = page.next,
            total = repository.count(f),
            accountNames = names,
            showAccountColumn = showAccount,
        )
    }

    /** Hintergrund-Neuaufbau — abgebrochen, sobald die nächste Änderung anklopft. */
    private fun reloadAsync(debounce: Boolean) {
        // Cancelling the previous job keeps an older, slower result from overwriting a newer one.
        job?.cancel()
        job = viewModelScope.launch {
            // Typed fields wait 250 ms so each keystroke does not query; status and reset reload
            // at once.
            if (debounce) delay(DEBOUNCE_MS)
            val s = _state.value
            val f = filter(s)
            // The queries run on Dispatchers.Default, off the main thread; loadNow queries on the
            // caller's thread.
            val (page, total, info) = withContext(Dispatchers.Default) {
                Triple(repository.page(f, null, PAGE), repository.count(f), accountInfo())
            }
            // Copies from the current state, not s, so filter edits made during the load are kept;
            // a newer edit has already cancelled this job.
            _state.value = _state.value.copy(
                loading = false, rows = page.rows, next = page.next, total = total,
                accountNames = info.first, showAccountColumn = info.second,
            )
        }
    }

    /** Die nächsten 200 Zeilen ab dem Cursor der bisher geladenen Seite. */
    fun loadMore() {
        val s = _state.value
        val next = s.next ?: return
        // A second call while a page is loading would append the same cursor's rows twice.
        if (s.loadingMore) return
        _state.value = s.copy(loadingMore = true)
        viewModelScope.launch {
            val f = filter(s)
            val page = withContext(Dispatchers.Default) { repository.page(f, next, PAGE) }
            val cur = _state.value
            // A reload since s was read replaced the rows, so this page belongs to the old list.
            if (cur.rows !== s.rows) {
                _state.value = cur.copy(loadingMore = false)
                return@launch
            }
            // Appends to the current rows, the same list that next belongs to.
            _state.value = cur.copy(rows = cur.rows + page.rows, next = page.next, loadingMore = false)
        }
    }

    fun setStatus(status: String?) {
        _state.value = _state.value.copy(status = status)
        reloadAsync(debounce = false)
    }

    fun setText(value: String) {
        _state.value = _state.value.copy(text = value)
        reloadAsync(debounce = true)
    }

    fun setFrom(value: String) {
        _state.value = _state.value.copy(from = value)
        reloadAsync(debounce = true)
    }

    fun setTo(value: String) {
        _state.value = _state.value.copy(to = value)
        reloadAsync(debounce = true)
    }

    fun setMin(value: String) {
        _state.value = _state.value.copy(min = value)
        reloadAsync(debounce = true)
    }

    fun setMax(value: String) {
        _state.value = _state.value.copy(max = value)
        reloadAsync(debounce = true)
    }

    fun resetFilters() {
        _state.value = _state.value.copy(status = null, text = "", from = "", to = "", min = "", max = "")
        reloadAsync(debounce = false)
    }

    fun focus(id: String) {
        context.focusTransactionId = id
    }
}
