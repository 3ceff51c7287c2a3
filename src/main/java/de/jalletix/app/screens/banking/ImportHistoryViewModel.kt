package de.jalletix.app.screens.banking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.core.error.Outcome
import de.jalletix.domain.banking.BankImportService
import de.jalletix.domain.banking.ImportHistoryRow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Holds the [ImportHistoryRow] list and runs the undo flow, which asks for confirmation first. It
 * reloads whenever the shared [context] signals a change.
 */
class ImportHistoryViewModel(
    private val service: BankImportService,
    private val context: BankingContext,
) : ViewModel() {
  private val _state = MutableStateFlow(ImportHistoryUiState())
  val state: StateFlow<ImportHistoryUiState> = _state.asStateFlow()

  init {
    refresh()
    // The first emission is dropped because init has already loaded the rows just above.
    viewModelScope.launch { context.version.drop(1).collect { refresh() } }
    reloadOnDataChange { refresh() }
  }

  /** Re-reads the import history from the [BankImportService]. */
  fun refresh() {
    _state.value = _state.value.copy(rows = service.history())
  }

  /** Opens the confirmation dialog for undoing [row]. */
  fun askUndo(row: ImportHistoryRow) {
    // Clears any earlier notice or error so neither shows alongside the new dialog.
    _state.value = _state.value.copy(confirmUndo = row, notice = null, error = null)
  }

  /** Dismisses the open undo confirmation without undoing. */
  fun cancelUndo() {
    _state.value = _state.value.copy(confirmUndo = null)
  }

  /** Performs the confirmed undo. */
  fun confirmUndo() {
    // Does nothing when no confirmation is open.
    val row = _state.value.confirmUndo ?: return
    when (val undo = service.undo(row.import.id)) {
      is Outcome.Success -> {
        _state.value =
            _state.value.copy(
                confirmUndo = null, notice = BankingStrings.importUndoneDone(undo.value.toInt()))
        // Rows are re-read here before the shared context is signalled.
        refresh()
        context.changed()
      }
      is Outcome.Failure -> _state.value = _state.value.copy(confirmUndo = null, error = undo.error)
    }
  }
}
