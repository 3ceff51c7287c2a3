package de.jalletix.app.screens.banking

import de.jalletix.core.error.AppError
import de.jalletix.domain.banking.ImportHistoryRow

/**
 * [notice] carries a message once an undo has completed; [error] carries any failure.
 */
data class ImportHistoryUiState(
    val rows: List<ImportHistoryRow> = emptyList(),
    /** The row awaiting undo confirmation, or null when no confirmation is open. */
    val confirmUndo: ImportHistoryRow? = null,
    val notice: String? = null,
    val error: AppError? = null,
)
