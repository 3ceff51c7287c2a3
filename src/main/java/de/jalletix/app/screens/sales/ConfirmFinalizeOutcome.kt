package de.jalletix.app.screens.sales

import de.jalletix.core.error.Outcome
import de.jalletix.domain.sales.SalesDocument

/** Finalizes the document with the use case's default options. */
internal suspend fun SalesEditorViewModel.confirmFinalizeOutcome(id: String): Outcome<SalesDocument> =
    finalizeUseCase.finalize(id)
