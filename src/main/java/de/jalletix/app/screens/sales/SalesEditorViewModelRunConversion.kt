package de.jalletix.app.screens.sales

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.domain.sales.SalesDocument

/**
 * Runs a document conversion ([action]) and navigates to the resulting document on
 * success.
 */
private suspend fun SalesEditorViewModel.runConversion(
    onNavigate: (SalesDocument) -> Unit,
    action: suspend (String) -> Outcome<SalesDocument>,
    id: String,
) {
    // Records that the screen was left, so finally keeps the busy flag set.
    var navigated = false
    try {
        val result = runConversionAction(action, id)
        // A thrown exception becomes a retryable Failure, so both paths share the error display
        // below.
        val outcome = result.getOrElse {
            Outcome.failure(
                AppError("Umwandlung nicht möglich.", it.message ?: "Unbekannter Fehler.", "Erneut versuchen.", true),
            )
        }
        when (outcome) {
            is Outcome.Success -> {
                navigated = true // the screen is left, so the busy flag is not reset
                onNavigate(outcome.value)
            }

            is Outcome.Failure -> _state.value = _state.value.copy(errorMessage = outcome.error.what)
        }
    } finally {
        // Runs on failure, exception or cancellation, so the panel stays busy only after
        // navigation started.
        if (!navigated) panelActionRunning = false
    }
}
