/*
 * Backs the sales list's document-chain actions, one instance per company session. load builds a
 * query for the chosen action, runs it off the main thread and publishes the candidates through
 * state. run calls the conversion or correction use case, turns thrown errors into a failure
 * outcome, and hands the new document to a callback. Both methods write the same state flow, and
 * run relies on its busy flag to refuse overlapping actions.
 */
package de.jalletix.app.screens.sales

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.domain.sales.SalesConversionUseCase
import de.jalletix.domain.sales.SalesCorrectionUseCase
import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.domain.sales.SalesListKind
import de.jalletix.domain.sales.SalesListQuery
import de.jalletix.domain.sales.SalesListService
import de.jalletix.domain.session.CompanySession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * ViewModel für die Belegkette-Aktionen in der Belegliste: lädt passende
 * Quelldokumente ([load]) und führt die Konvertierung bzw. das
 * Storno aus ([run]). Alle Lese-/Schreib-IO auf `Dispatchers.Default`; Ladefehler ergeben eine leere Liste.
 */
class SalesListActionsViewModel(
    private val session: CompanySession,
    private val conversions: SalesConversionUseCase,
    private val corrections: SalesCorrectionUseCase,
) : ViewModel() {

    /**
     * Single source of UI state, replaced as a whole by load and partly updated through copy by
     * run.
     */
    private val _state = MutableStateFlow(SalesPickUiState())
    val state: StateFlow<SalesPickUiState> = _state.asStateFlow()

    /**
     * Holds only the latest load, so a newer request can cancel an older one.
     */
    private var loadJob: Job? = null

    /** Lädt die für [action] passenden Quelldokumente. */
    fun load(action: SalesPickAction) {
        // Resetting first hides the previous action's candidates while the new query runs.
        _state.value = SalesPickUiState()
        // Cancelling stops a slower earlier load from overwriting the result of this one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val items = withContext(Dispatchers.Default) {
                runCatching {
                    // The current date in the device's time zone is passed into each query.
                    val today = SystemAppClock.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
                    val q = when (action) {
                        // Auftrag → Lieferschein: offene Aufträge.
                        SalesPickAction.OrderToDeliveryNote ->
                            SalesListQuery(SalesListKind.ORDERS, today, statusNotIn = setOf(SalesDocStatus.DRAFT, SalesDocStatus.CANCELLED))
                        // Lieferscheine → Rechnung: offene, noch nicht abgerechnete.
                        SalesPickAction.DeliveryNotesToInvoice ->
                            SalesListQuery(SalesListKind.DELIVERY_NOTES, today, statusNotIn = setOf(SalesDocStatus.DRAFT, SalesDocStatus.CANCELLED))
                        // Storno: offene, nicht bereits stornierte Rechnungen.
                        SalesPickAction.InvoiceStorno ->
                            SalesListQuery(SalesListKind.INVOICES, today, statusNotIn = setOf(SalesDocStatus.DRAFT, SalesDocStatus.CANCELLED, SalesDocStatus.CREDITED))
                    }
                    // Returns at most 500 candidates; only delivery notes are filtered further,
                    // keeping those with no billedInNumber, while orders and invoices pass
                    // unchanged.
                    SalesListService(session).page(q, limit = 500)
                        .filter { action != SalesPickAction.DeliveryNotesToInvoice || it.billedInNumber == null }
                }.getOrElse { emptyList() }
            }
            _state.value = SalesPickUiState(false, items)
        }
    }

    /**
     * Führt die Aktion aus; ohne [ids] oder während einer laufenden Aktion geschieht nichts.
     * Bei Erfolg wird der erzeugte Zielbeleg an [onDone] gereicht.
     */
    fun run(action: SalesPickAction, ids: List<String>, reason: String, onDone: (SalesDocument) -> Unit) {
        // The busy check rejects a second tap while an action runs, and an empty selection never
        // reaches the use cases.
        if (ids.isEmpty() || _state.value.busy) return
        // Clears the previous error so a retry does not show a stale message.
        _state.value = _state.value.copy(busy = true, error = null)
        viewModelScope.launch {
            val outcome = withContext(Dispatchers.Default) {
                try {
                    when (action) {
                        // Order conversion and storno use only the first selected id; delivery
                        // notes use the whole list.
                        SalesPickAction.OrderToDeliveryNote -> conversions.orderToDeliveryNote(ids.first())
                        SalesPickAction.DeliveryNotesToInvoice -> conversions.deliveryNotesToInvoice(ids)
                        SalesPickAction.InvoiceStorno ->
                            corrections.createCorrectionDraft(ids.first(), reason.ifBlank { "Storno" }, fullStorno = true)
                    }
                } catch (t: Throwable) {
                    // Thrown exceptions become a regular failure, so the UI's busy flag is always
                    // cleared afterwards.
                    Outcome.failure(AppError("Aktion nicht möglich.", t.message ?: "Unbekannter Fehler.", "Erneut versuchen.", true))
                }
            }
            when (outcome) {
                is Outcome.Success -> {
                    // Busy is cleared before onDone, so the callback sees an idle state.
                    _state.value = _state.value.copy(busy = false)
                    onDone(outcome.value)
                }
                is Outcome.Failure -> _state.value = _state.value.copy(busy = false, error = outcome.error.what)
            }
        }
    }
}
