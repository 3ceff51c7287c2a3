/*
 * Drives the supplier list screen by keeping a SuppliersUiState in a StateFlow and rebuilding its
 * data in refresh. Query and tab changes, archive and restore first update the state or write
 * through SupplierRepository, then call refresh. refresh reads the query and archive tab back out
 * of the current state, so those must be set before it runs. It works synchronously on the
 * caller's thread and reads the session's database and company id on each call.
 */
package de.jalletix.app.screens.contacts

import androidx.lifecycle.ViewModel
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.domain.contacts.SupplierRepository
import de.jalletix.domain.reporting.centsToMoney
import de.jalletix.domain.session.CompanySession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.LocalDate
import kotlin.time.Clock

class SuppliersViewModel(private val session: CompanySession) : ViewModel() {
    private val _state = MutableStateFlow(SuppliersUiState())
    val state: StateFlow<SuppliersUiState> = _state.asStateFlow()

    init {
        refresh()
        // Registers refresh with reloadOnDataChange, in addition to the initial load above.
        reloadOnDataChange({ refresh() })
    }

    fun refresh() {
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        val s = _state.value
        // Only the first 500 matching suppliers are loaded; a blank or whitespace-only query is
        // passed as null.
        val page = SupplierRepository.page(
            db,
            companyId,
            archived = s.archivedTab,
            queryText = s.query.ifBlank { null },
            limit = 500,
            offset = 0,
        )
        // Account options are fetched once and reused on later refreshes; an empty list is fetched
        // again.
        val accounts = if (s.accounts.isNotEmpty()) s.accounts else SupplierRepository.expenseAccountOptions(db, companyId)

        // Open amount + last invoice date per supplier.
        val stats = db.contactsQueries.selectSupplierInvoiceStats(companyId).executeAsList()
            .filter { it.supplier_id != null }
        // A supplier gets an entry only when open_cents is above zero; 0 or null leaves it out,
        // and a repeated supplier id keeps the later row.
        val open = stats
            .filter { (it.open_cents ?: 0L) > 0L }
            .associate { it.supplier_id!! to centsToMoney(it.open_cents ?: 0L) }
        val last = stats.mapNotNull { row ->
            val d = row.last_invoice_date ?: return@mapNotNull null
            // Dates that do not parse as ISO dates are skipped instead of failing the whole
            // refresh.
            val date = runCatching { LocalDate.parse(d) }.getOrNull() ?: return@mapNotNull null
            row.supplier_id!! to date
        }.toMap()
        // Copies from s, the state read at the start, so query, tab and selection stay as they
        // were then.
        _state.value = s.copy(
            loading = false, suppliers = page, accounts = accounts,
            openBySupplier = open, lastInvoiceBySupplier = last,
        )
    }

    fun setQuery(query: String) {
        _state.value = _state.value.copy(query = query)
        refresh()
    }

    fun setArchivedTab(archived: Boolean) {
        // Clearing the selection keeps archiveSelected from acting on ids chosen on the other tab.
        _state.value = _state.value.copy(archivedTab = archived, selectedIds = emptySet())
        refresh()
    }

    /**
     * Adds the id if absent, removes it if present; no refresh is needed because only selection
     * changes.
     */
    fun toggleSelect(id: String) {
        val current = _state.value.selectedIds
        _state.value = _state.value.copy(
            selectedIds = if (id in current) current - id else current + id,
        )
    }

    fun archive(id: String) {
        SupplierRepository.archive(session.requireDb(), session.requireCompanyId(), id, PROFILE, Clock.System.now())
        refresh()
    }

    /** Bulk archive: archives every selected supplier and clears the selection. */
    fun archiveSelected() {
        val ids = _state.value.selectedIds.toList()
        if (ids.isEmpty()) return
        // One timestamp is shared by every archive in the batch.
        val now = Clock.System.now()
        ids.forEach {
            SupplierRepository.archive(session.requireDb(), session.requireCompanyId(), it, PROFILE, now)
        }
        _state.value = _state.value.copy(selectedIds = emptySet())
        refresh()
    }

    fun restore(id: String) {
        SupplierRepository.restore(session.requireDb(), session.requireCompanyId(), id, PROFILE, Clock.System.now())
        refresh()
    }
}

/**
 * Passed as the profile argument to every archive and restore call in this view model.
 */
private const val PROFILE = "local"
