/*
 * Drives an expense list and a quick-entry form for the company in the current session, exposing
 * everything through one immutable state flow. Each public method replaces that state with a
 * modified copy. The list is read page by page from the database on the io dispatcher, and account
 * lists for the form are loaded together with the first page. Saving builds a request from the
 * form, hands it to the repository and reloads the list on success. Form edits are mirrored into a
 * draft store under a fixed key per workspace, and that draft is removed when the form is closed
 * or saved.
 */
package de.jalletix.app.screens.purchases

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.util.AppDispatchers
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.core.error.Outcome
import de.jalletix.core.format.GermanDate
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate
import de.jalletix.domain.logging.Log
import de.jalletix.domain.purchases.ExpenseAccountRules
import de.jalletix.domain.purchases.ExpenseRepository
import de.jalletix.domain.purchases.PaymentMethod
import de.jalletix.domain.purchases.QuickExpenseRequest
import de.jalletix.domain.recovery.DraftStore
import de.jalletix.domain.session.CompanySession
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * Steuert die Ausgabenliste und die Schnellerfassung. Die Ausgabenliste wird in **Seiten** geladen
 * ([loadPage]); [loadMore] nimmt die nächste Seite nach.
 */
class ExpensesViewModel(
    private val session: CompanySession,
    private val repository: ExpenseRepository,
    private val drafts: DraftStore,
) : ViewModel() {

    /**
     * Single source of truth for the screen; the state starts with its default values until the
     * first refresh finishes.
     */
    private val _state = MutableStateFlow(ExpensesUiState())
    val state: StateFlow<ExpensesUiState> = _state.asStateFlow()

    init {
        // The first load runs immediately, and the list is reloaded again whenever data changes.
        refresh()
        reloadOnDataChange { refresh() }
    }

    /** Lädt die erste Seite neu (bei Datenänderung und nach dem Anlegen). */
    fun refresh() {
        viewModelScope.launch(AppDispatchers.io) {
            // Any failure, such as no open database, only clears the loading flag, so previously
            // shown rows and accounts stay as they were.
            runCatching {
                val db = session.requireDb()
                val companyId = session.requireCompanyId()
                val accounts = db.accountingQueries.selectAccountsByCompany(companyId).executeAsList()
                val totalCount = db.purchasesQueries.countExpenses(companyId).executeAsOne().toInt()
                val rows = loadPage(offset = 0)
                _state.value = _state.value.copy(
                    loading = false,
                    rows = rows,
                    expenseAccounts = ExpenseAccountRules.selectable(db, companyId, accounts),
                    bankAccounts = accounts.filter { it.role == "BANK" },
                    cashAccounts = accounts.filter { it.role == "CASH" },
                    totalCount = totalCount,
                    hasMore = rows.size >= PAGE,
                )
            }.onFailure { e ->
                Log.error("Purchases", "Ausgaben laden fehlgeschlagen", e)
                _state.value = _state.value.copy(loading = false)
            }
        }
    }

    /** Hängt die nächste Seite an (Paginierung am Listenende). */
    fun loadMore() {
        val current = _state.value
        // While the first load is still running, or no further page is expected, this does
        // nothing.
        if (current.loading || !current.hasMore) return
        _state.value = current.copy(hasMore = false) // gegen Doppel-Trigger während des Ladens
        viewModelScope.launch(AppDispatchers.io) {
            // A failed page counts as empty, which sets hasMore to false, so paging stops until
            // the next refresh.
            val more = runCatching { loadPage(offset = current.rows.size) }.getOrDefault(emptyList())
            // Nur anhängen, wenn die Liste inzwischen nicht per Refresh ersetzt wurde.
            if (_state.value.rows.size == current.rows.size) {
                _state.value = _state.value.copy(
                    rows = _state.value.rows + more,
                    hasMore = more.size >= PAGE,
                )
            }
        }
    }

    /** Lädt alle Zeilen auf einmal. */
    fun loadAll() {
        val current = _state.value
        if (current.loading || !current.hasMore) return
        // Uses the same guard as loadMore, so only one of the two can run at a time.
        _state.value = current.copy(hasMore = false)
        viewModelScope.launch(AppDispatchers.io) {
            val all = runCatching {
                val acc = mutableListOf<ExpenseRow>()
                // Reads again from offset 0 until a short page arrives; for example, 450 expenses
                // come back as pages of 200, 200 and 50, giving 450 rows that replace the current
                // list.
                do {
                    val page = loadPage(acc.size)
                    acc.addAll(page)
                } while (page.size >= PAGE)
                acc
            }.getOrNull() ?: return@launch
            _state.value = _state.value.copy(rows = all, hasMore = false)
        }
    }

    /**
     * Turns raw rows into display strings. The merchant falls back to the description and then to
     * a dash, and the account is shown as number followed by name.
     */
    private fun loadPage(offset: Int): List<ExpenseRow> =
        session.requireDb().purchasesQueries
            .selectExpensesPage(session.requireCompanyId(), PAGE.toLong(), offset.toLong())
            .executeAsList().map { e ->
                ExpenseRow(
                    id = e.id, date = GermanFormat.date(e.date), merchant = e.merchant ?: e.description ?: "—",
                    account = e.account_number?.let { "$it ${e.account_name}" } ?: "—",
                    paymentMethod = paymentMethodLabel(e.payment_method), hasDocument = e.document_id != null,
                    vat = GermanFormat.money(e.vat), gross = GermanFormat.money(e.gross),
                )
            }

    /**
     * Null or any other value than BANK or CASH is shown as private payment.
     */
    private fun paymentMethodLabel(method: String?) = when (method) {
        "BANK" -> PurchasesStrings.paymentMethodBank; "CASH" -> PurchasesStrings.paymentMethodCash; else -> PurchasesStrings.paymentMethodPrivate
    }

    fun openQuickEntry() {
        // The form date is today in the device's time zone, and the first bank account, if any, is
        // preselected as the payment account.
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        _state.value = _state.value.copy(
            showQuickEntry = true,
            form = QuickExpenseFormState(
                date = GermanFormat.date(today),
                paymentAccountId = _state.value.bankAccounts.firstOrNull()?.id,
            ),
        )
    }

    fun closeQuickEntry() {
        _state.value = _state.value.copy(showQuickEntry = false)
        // Draft removal errors are ignored, for example when no workspace is open.
        runCatching { drafts.remove(session.requireOpen().workspaceId, DRAFT_KEY) }
    }

    fun updateForm(update: (QuickExpenseFormState) -> QuickExpenseFormState) {
        _state.value = _state.value.copy(form = update(_state.value.form))
        runCatching {
            // Each edit overwrites the single draft of this form, stored as the form's toString
            // text.
            drafts.put(session.requireOpen().workspaceId, DRAFT_KEY, "EXPENSE", "Ausgabe (Entwurf)", _state.value.form.toString(), route = "expenses")
        }
    }

    fun save(keepOpenForNext: Boolean) {
        val form = _state.value.form
        val date = GermanDate.parse(form.date)
        // The blank check runs first, so empty input gets its own message even though the date was
        // already parsed above.
        if (form.date.isBlank() || form.gross.isBlank()) {
            _state.value = _state.value.copy(toast = "Bitte Datum und Betrag ausfüllen."); return
        }
        val grossMoney = runCatching { Money.of(Decimal.parseGerman(form.gross)) }.getOrNull()
        if (date == null || grossMoney == null) {
            _state.value = _state.value.copy(toast = "Ungültiges Datum oder Betrag."); return
        }
        val request = QuickExpenseRequest(
            date = date,
            merchant = form.merchant.ifBlank { null },
            description = form.description.ifBlank { null },
            gross = grossMoney,
            vatRate = VatRate.ofInt(form.vatRatePercent),
            paymentMethod = form.paymentMethod,
            paymentAccountId = if (form.paymentMethod == PaymentMethod.PRIVATE) null else form.paymentAccountId,
            categoryAccountId = form.categoryAccountId,
        )
        viewModelScope.launch {
            when (val result = repository.quickCreate(request, profile = "local", now = Clock.System.now())) {
                is Outcome.Success -> {
                    runCatching { drafts.remove(session.requireOpen().workspaceId, DRAFT_KEY) }
                    // The list goes back to the first page, so any further pages loaded earlier
                    // are dropped.
                    refresh() // Neue Ausgabe sofort sichtbar.
                    if (keepOpenForNext) {
                        // For the next entry only the date and the payment account are carried
                        // over; all other fields return to their defaults.
                        _state.value = _state.value.copy(
                            form = QuickExpenseFormState(
                                date = form.date,
                                paymentAccountId = form.paymentAccountId, // Konto bleibt gemerkt
                            ),
                        )
                    } else _state.value = _state.value.copy(showQuickEntry = false)
                }
                is Outcome.Failure -> {
                    // Trim removes the leftover space when one of the two error parts is empty.
                    _state.value = _state.value.copy(toast = "${result.error.what} ${result.error.why}".trim())
                }
            }
        }
    }

    fun dismissToast() { _state.value = _state.value.copy(toast = null) }

    private companion object {
        /** Seitengröße der Paginierung. */
        const val PAGE = 200
        /**
         * Each workspace has one quick-entry draft under this key.
         */
        const val DRAFT_KEY = "expense-quick-entry"
    }
}
