/*
 * Keeps the catalog items screen state in one StateFlow and rebuilds it from the company database
 * through domain use cases. Actions that change items or the filter first write to the database or
 * state and then call refresh. refresh reads the current filter and query from state and replaces
 * the items, tab counts and option lists. Unit management uses its own slice of state, and each
 * unit change reloads the dialog rows through openUnitsDialog. Failures from actions that check
 * their Outcome are kept in the error field until dismissError clears it.
 */
package de.jalletix.app.screens.catalog

import androidx.lifecycle.ViewModel
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.core.error.Outcome
import de.jalletix.domain.catalog.ArchiveCatalogItemUseCase
import de.jalletix.domain.catalog.CreateUnitUseCase
import de.jalletix.domain.catalog.DeleteUnitUseCase
import de.jalletix.domain.catalog.DuplicateCatalogItemUseCase
import de.jalletix.domain.catalog.ListAccountOptionsUseCase
import de.jalletix.domain.catalog.ListTaxCodeOptionsUseCase
import de.jalletix.domain.catalog.ListUnitsUseCase
import de.jalletix.domain.catalog.RestoreCatalogItemUseCase
import de.jalletix.domain.catalog.SearchCatalogItemsUseCase
import de.jalletix.domain.catalog.UpdateUnitUseCase
import de.jalletix.domain.session.CompanySession
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Passed as the profile argument to every write use case in this class.
 */
private const val PROFILE = "local"

class ItemsViewModel(private val session: CompanySession) : ViewModel() {

    private val search = SearchCatalogItemsUseCase()
    private val archiveUseCase = ArchiveCatalogItemUseCase()
    private val restoreUseCase = RestoreCatalogItemUseCase()
    private val duplicateUseCase = DuplicateCatalogItemUseCase()
    private val listUnitsUseCase = ListUnitsUseCase()
    private val listTaxCodesUseCase = ListTaxCodeOptionsUseCase()
    private val listAccountOptionsUseCase = ListAccountOptionsUseCase()
    private val createUnitUseCase = CreateUnitUseCase()
    private val updateUnitUseCase = UpdateUnitUseCase()
    private val deleteUnitUseCase = DeleteUnitUseCase()

    /**
     * Only this class writes to it. Every update replaces the whole value with a copy, so each
     * change emits one new state.
     */
    private val _state = MutableStateFlow(ItemsUiState())
    val state: StateFlow<ItemsUiState> = _state.asStateFlow()

    init {
        refresh()
        // Re-query whenever the underlying data changes.
        reloadOnDataChange { refresh() }
    }

    /**
     * Reads a snapshot of state and builds the next state from it, so the filter, query and
     * selection stay as they were and only the loaded data changes.
     */
    fun refresh() {
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        val s = _state.value
        // A blank query such as "  " becomes null, so the search runs with no text filter.
        val queryText = s.query.takeIf { it.isNotBlank() }
        // Only page 0 is loaded, so at most 500 matching items appear.
        val page = search.execute(db, companyId, s.filter, queryText, page = 0, pageSize = 500)
        // The counts get the query but not the filter, so every tab's count stays current
        // whichever tab is open.
        val counts = search.counts(db, companyId, queryText)
        // Tax codes and accounts are loaded once and then reused while non-empty; a company with
        // none of them is re-queried on every refresh. Units are re-queried every time, as the
        // units dialog adds and renames them.
        val taxCodes = s.taxCodes.ifEmpty { listTaxCodesUseCase.execute(db, companyId) }
        val units = listUnitsUseCase.execute(db, companyId)
        val accounts = s.accounts.ifEmpty { listAccountOptionsUseCase.execute(db, companyId) }
        // After this runs, loading is false for good, since nothing in this class sets it back to
        // true.
        _state.value = s.copy(
            loading = false,
            items = page.items,
            tabCounts = counts,
            units = units,
            taxCodes = taxCodes,
            accounts = accounts,
        )
    }

    fun setFilter(filter: Boolean?) {
        // The selection is cleared because ids picked on the old tab may not be listed on the new
        // one.
        _state.value = _state.value.copy(filter = filter, selectedIds = emptySet())
        refresh()
    }

    fun setQuery(query: String) {
        // The selection is kept when the query changes.
        _state.value = _state.value.copy(query = query)
        refresh()
    }

    /**
     * Adds the id if it is missing and removes it if present: toggling "a" in {a, b} leaves {b}.
     */
    fun toggleSelect(id: String) {
        val current = _state.value.selectedIds
        _state.value = _state.value.copy(
            selectedIds = if (id in current) current - id else current + id,
        )
    }

    fun clearSelection() {
        _state.value = _state.value.copy(selectedIds = emptySet())
    }

    fun archive(id: String) {
        // The archive is written before refresh, so the reload already shows the item moved.
        val result = archiveUseCase.execute(
            session.requireDb(),
            session.requireCompanyId(),
            PROFILE,
            id,
            Clock.System.now(),
        )
        if (result is Outcome.Failure) {
            _state.value = _state.value.copy(error = result.error)
        }
        refresh()
    }

    /**
     * Does nothing with an empty selection. Otherwise all items get the same timestamp, their
     * results are not checked, and the selection is cleared afterwards.
     */
    fun archiveSelected() {
        val ids = _state.value.selectedIds.toList()
        if (ids.isEmpty()) return
        val now = Clock.System.now()
        ids.forEach { id ->
            archiveUseCase.execute(
                session.requireDb(),
                session.requireCompanyId(),
                PROFILE,
                id,
                now,
            )
        }
        _state.value = _state.value.copy(selectedIds = emptySet())
        refresh()
    }

    fun restore(id: String) {
        // Its Outcome is not inspected, so a failure here never reaches the error field.
        restoreUseCase.execute(
            session.requireDb(),
            session.requireCompanyId(),
            PROFILE,
            id,
            Clock.System.now(),
        )
        refresh()
    }

    fun duplicate(id: String) {
        val result = duplicateUseCase.execute(
            session.requireDb(),
            session.requireCompanyId(),
            PROFILE,
            id,
            Clock.System.now(),
        )
        if (result is Outcome.Failure) {
            _state.value = _state.value.copy(error = result.error)
        }
        refresh()
    }

    fun dismissError() {
        _state.value = _state.value.copy(error = null)
    }

    /**
     * Loads the unit rows with their usage and clears any half-typed new unit name.
     */
    fun openUnitsDialog() {
        val rows = listUnitsUseCase.executeWithUsage(
            session.requireDb(),
            session.requireCompanyId(),
        )
        _state.value = _state.value.copy(showUnitsDialog = true, unitRows = rows, newUnitName = "")
    }

    fun closeUnitsDialog() {
        _state.value = _state.value.copy(showUnitsDialog = false)
    }

    fun setNewUnitName(name: String) {
        _state.value = _state.value.copy(newUnitName = name)
    }

    fun addUnit() {
        val name = _state.value.newUnitName
        // A blank name returns early and writes nothing.
        if (name.isBlank()) return
        val res = createUnitUseCase.execute(
            session.requireDb(),
            session.requireCompanyId(),
            PROFILE,
            name,
            null,
            Clock.System.now(),
        )
        if (res is Outcome.Failure) {
            _state.value = _state.value.copy(error = res.error)
        }
        // On success the name field is cleared and the rows reloaded. On failure the typed name
        // stays for the user to edit.
        if (res.isSuccess) {
            _state.value = _state.value.copy(newUnitName = "")
            openUnitsDialog()
        }
    }

    fun renameUnit(id: String, newName: String) {
        val res = updateUnitUseCase.execute(
            session.requireDb(),
            session.requireCompanyId(),
            PROFILE,
            id,
            newName,
            Clock.System.now(),
        )
        if (res is Outcome.Failure) {
            _state.value = _state.value.copy(error = res.error)
        }
        // Rows are reloaded whether or not the rename succeeded, so the dialog shows what the
        // database holds.
        openUnitsDialog()
    }

    fun deleteUnit(id: String) {
        val res = deleteUnitUseCase.execute(
            session.requireDb(),
            session.requireCompanyId(),
            PROFILE,
            id,
            Clock.System.now(),
        )
        if (res is Outcome.Failure) {
            _state.value = _state.value.copy(error = res.error)
        }
        // As with renaming, the rows are reloaded even after a failed delete.
        openUnitsDialog()
    }

}
