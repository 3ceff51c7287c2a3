package de.jalletix.app.screens.sales

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.domain.sales.DunningUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the dunning run as a reviewable set: proposals are pre-selected, inclusion can be
 * toggled, and a failure for one invoice does not abort the rest of the run.
 */
class MahnlaufViewModel(
    private val dunningUseCase: DunningUseCase,
) : ViewModel() {

    private val _state = MutableStateFlow(MahnlaufUiState())
    val state: StateFlow<MahnlaufUiState> = _state.asStateFlow()

    /** (Re)load the proposals and pre-select the ones that have a suggested level. */
    fun load() {
        // Start from a fresh state so the spinner shows and selections from an earlier load are
        // dropped.
        _state.value = MahnlaufUiState()
        viewModelScope.launch {
            // Levels are seeded before proposing, and both calls run off the main thread.
            val proposals = withContext(Dispatchers.Default) {
                dunningUseCase.seedDefaultLevels()
                dunningUseCase.proposeDunningRun()
            }
            // Proposals without a suggested level start unselected; selecting them later still
            // creates nothing, because the run skips them.
            val preselected = proposals
                .filter { it.suggestedLevel != null }
                .map { it.invoice.id }
                .toSet()
            _state.value = _state.value.copy(loading = false, proposals = proposals, selected = preselected)
        }
    }

    /** Include or drop one proposal from the run. */
    fun toggle(invoiceId: String) {
        val selected = _state.value.selected
        _state.value = _state.value.copy(
            selected = if (invoiceId in selected) selected - invoiceId else selected + invoiceId,
        )
    }

    /**
     * Build a draft letter for every selected proposal that has a ready level. Failures are
     * collected, not thrown; the run continues with the next invoice.
     */
    fun createSelected(onDone: () -> Unit) {
        // Ignore repeat taps while a run is in progress.
        if (_state.value.creating) return
        _state.value = _state.value.copy(creating = true, error = null)
        viewModelScope.launch {
            val failures = mutableListOf<String>()
            try {
                withContext(Dispatchers.Default) {
                    _state.value.proposals.forEach { proposal ->
                        val level = proposal.suggestedLevel ?: return@forEach
                        // Selection is read again for each proposal, so a toggle made during the
                        // run still counts for invoices not yet reached.
                        if (proposal.invoice.id !in _state.value.selected) return@forEach
                        // A thrown exception becomes a retryable failure, so one bad invoice does
                        // not stop the rest.
                        val outcome = runCatching {
                            dunningUseCase.createDunningDraft(proposal.invoice.id, level)
                        }.getOrElse {
                            Outcome.failure(
                                AppError(
                                    what = "Mahnung nicht möglich.",
                                    why = it.message ?: "Unbekannter Fehler.",
                                    action = "Erneut versuchen.",
                                    dataSaved = true,
                                ),
                            )
                        }
                        if (outcome is Outcome.Failure) {
                            failures += "${proposal.invoice.number ?: "Rechnung"}: ${outcome.error.what}"
                        }
                    }
                }
            } finally {
                // Clears the busy flag even if the run throws or is cancelled.
                _state.value = _state.value.copy(creating = false)
            }
            // onDone fires only when every draft succeeded. Otherwise the messages are joined with
            // spaces, e.g. "R-7: Mahnung nicht möglich. Rechnung: Mahnung nicht möglich."
            if (failures.isEmpty()) {
                onDone()
            } else {
                _state.value = _state.value.copy(error = failures.joinToString(" "))
            }
        }
    }
}
