package de.jalletix.app.screens.sales

import de.jalletix.core.error.Outcome
import de.jalletix.domain.sales.SalesDocument

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates a correction draft and hands it to onNavigate, or shows the failure's message. If the
 * use case throws, panelActionRunning is still released before the exception propagates.
 */
internal suspend fun SalesEditorViewModel.createCorrection(
    onNavigate: (SalesDocument) -> Unit,
    id: String,
    reason: String,
    fullStorno: Boolean,
) {
    var navigated = false
    try {
        // The draft is created on Default; the result is handled in the caller's context.
        val outcome = withContext(Dispatchers.Default) {
            correctionUseCase.createCorrectionDraft(id, reason, fullStorno)
        }
        when (outcome) {
            is Outcome.Success -> {
                navigated = true
                onNavigate(outcome.value)
            }
            is Outcome.Failure -> _state.value = _state.value.copy(errorMessage = outcome.error.what)
        }
    } finally {
        // The running flag is only released when no navigation was started.
        if (!navigated) {
            panelActionRunning = false
        }
    }
}
