/*
 * Counts the unsaved drafts once on creation and publishes the count, plus a dismissed flag, as a
 * read-only state flow. The list is fetched and sized on the default dispatcher, and only its size
 * is kept.
 */
package de.jalletix.app.screens.sales

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.jalletix.domain.sales.DraftSalesDocumentUseCase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UnsavedDraftsViewModel(
    private val draftUseCase: DraftSalesDocumentUseCase,
) : ViewModel() {

    private val _state = MutableStateFlow(UnsavedDraftsUiState())
    val state: StateFlow<UnsavedDraftsUiState> = _state.asStateFlow()

    init {
        // Count the unsaved drafts off the main thread once at start.
        viewModelScope.launch {
            val count = withContext(Dispatchers.Default) { draftUseCase.listUnsavedDrafts().size }
            // Copying the current value keeps a dismiss that happened before the count arrived.
            _state.value = _state.value.copy(count = count)
        }
    }

    fun dismiss() {
        _state.value = _state.value.copy(dismissed = true)
    }
}
