/*
 * Holds the recurring-invoice screen state in a single StateFlow. Use case calls run on
 * Dispatchers.Default, and each result is merged into the current state with copy. Templates load
 * once at construction and again each time the reloadOnDataChange callback runs.
 */
package de.jalletix.app.screens.sales

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.domain.sales.RecurringInvoiceUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** ViewModel für Serienrechnungen — listet Templates und erzeugt fällige Rechnungen. */
class RecurringViewModel(
    private val useCase: RecurringInvoiceUseCase,
) : ViewModel() {

    private val _state = MutableStateFlow(RecurringUiState())
    val state: StateFlow<RecurringUiState> = _state.asStateFlow()

    init {
        reload()
        reloadOnDataChange { reload() }
    }

    fun reload() {
        viewModelScope.launch {
            val templates = withContext(Dispatchers.Default) { useCase.listTemplates() }
            // copy keeps any generatedCount set by an earlier generateDue run.
            _state.value = _state.value.copy(loading = false, templates = templates)
        }
    }

    fun generateDue() {
        viewModelScope.launch {
            val generated = withContext(Dispatchers.Default) { useCase.generateDue() }
            // Only the number of generated invoices is stored, and the reload that follows
            // refreshes the template list.
            _state.value = _state.value.copy(loading = false, generatedCount = generated.size)
            reload()
        }
    }

}
