/*
 * Drives the customer list and detail pane by publishing CustomersUiState through a StateFlow.
 * refresh reads the current query and tab, loads up to 500 customers and their open amounts,
 * settles on a selected id and then fills the detail fields via loadDetail. User actions write to
 * the state first and then call refresh or loadDetail, so each reload sees the new query, tab or
 * selection. The selection is also stored through CustomerRepository, so a new instance can
 * restore it.
 */
package de.jalletix.app.screens.contacts

import androidx.lifecycle.ViewModel

import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.domain.contacts.ContactKind
import de.jalletix.domain.contacts.CustomerRepository
import de.jalletix.domain.contacts.CustomerTimelineQuery
import de.jalletix.domain.reporting.centsToMoney
import de.jalletix.domain.session.CompanySession

import kotlin.time.Clock

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Passed as the profile argument to archive and restore.
 */
private const val PROFILE = "local"

/**
 * Stammdaten → Kunden. List + archived tab + selection restore
 * + customer detail pane (contact persons, timeline, notes).
 */
class CustomersViewModel(
    private val session: CompanySession,
) : ViewModel() {
    private val _state = MutableStateFlow(CustomersUiState())
    val state: StateFlow<CustomersUiState> = _state.asStateFlow()

    init {
        // Only the first load restores the stored selection; later data-change reloads keep the
        // in-memory one.
        refresh(restoreSelection = true)
        reloadOnDataChange { refresh() }
    }

    fun refresh(restoreSelection: Boolean = false) {
        val db = session.requireDb()
        val cid = session.requireCompanyId()
        val s = _state.value
        // A blank query is sent as null, and only the first 500 rows (offset 0) are loaded.
        val list = CustomerRepository.page(
            db,
            cid,
            archived = s.archivedTab,
            queryText = s.query.takeIf { it.isNotBlank() },
            limit = 500,
            offset = 0,
        )
        // Archiving the selected customer removes it from the active list, so the second branch
        // fails and selection falls to the first row.
        val selectedId = when {
            restoreSelection -> CustomerRepository.selectedInUiState(db, cid) ?: list.firstOrNull()?.id
            s.selectedId != null && list.any { it.id == s.selectedId } -> s.selectedId
            else -> list.firstOrNull()?.id
        }
        // Rows with a null customer id or open cents of zero or less are dropped, so settled
        // customers have no map entry.
        val open = db.contactsQueries.selectCustomerOpenAmounts(cid).executeAsList()
            .mapNotNull { r -> r.customer_id?.let { it to r.open_cents } }
            .filter { it.second > 0 }
            .associate { (id, cents) -> id to centsToMoney(cents) }
        _state.value = s.copy(
            loading = false,
            customers = list,
            openByCustomer = open,
            selectedId = selectedId,
        )
        // With no selection only selected is cleared; contact persons, tags, timeline and notes
        // keep their previous values.
        selectedId?.let { loadDetail(it) } ?: run { _state.value = _state.value.copy(selected = null) }
    }

    fun setQuery(query: String) {
        _state.value = _state.value.copy(query = query)
        refresh()
    }

    fun setArchivedTab(archived: Boolean) {
        // Clearing selectedId makes refresh pick the first row of the newly shown tab.
        _state.value = _state.value.copy(archivedTab = archived, selectedId = null)
        refresh()
    }

    fun select(id: String) {
        _state.value = _state.value.copy(selectedId = id)
        val db = session.requireDb()
        // Stored so that refresh(restoreSelection = true) can find it on the next start.
        CustomerRepository.setSelectedInUiState(db, session.requireCompanyId(), id)
        loadDetail(id)
    }

    private fun loadDetail(id: String) {
        val db = session.requireDb()
        val cid = session.requireCompanyId()
        _state.value = _state.value.copy(
            selected = CustomerRepository.getById(db, id),
            contactPersons = CustomerRepository.contactPersons(db, ContactKind.CUSTOMER, id),
            tags = CustomerRepository.tagsFor(db, ContactKind.CUSTOMER, id),
            timeline = CustomerTimelineQuery.forCustomer(db, cid, id),
            notes = CustomerRepository.notes(db, id),
        )
    }

    fun archive(id: String) {
        CustomerRepository.archive(session.requireDb(), session.requireCompanyId(), id, PROFILE, Clock.System.now())
        refresh()
    }

    fun restore(id: String) {
        CustomerRepository.restore(session.requireDb(), session.requireCompanyId(), id, PROFILE, Clock.System.now())
        refresh()
    }

    fun setNewNoteText(text: String) {
        _state.value = _state.value.copy(newNoteText = text)
    }

    fun addNote() {
        // Requires a selection and non-blank text; the trimmed text is saved, the input cleared,
        // and the detail reloaded to show the note.
        val cid = _state.value.selectedId ?: return
        val text = _state.value.newNoteText
        if (text.isBlank()) return
        CustomerRepository.addNote(session.requireDb(), session.requireCompanyId(), cid, text.trim(), Clock.System.now())
        _state.value = _state.value.copy(newNoteText = "")
        loadDetail(cid)
    }
}
