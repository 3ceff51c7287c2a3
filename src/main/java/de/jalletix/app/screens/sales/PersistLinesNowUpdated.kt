package de.jalletix.app.screens.sales

import de.jalletix.domain.sales.SalesDocument
import de.jalletix.domain.sales.SalesLineInput

/** Recalculates the document against the working lines. */
internal suspend fun SalesEditorViewModel.persistLinesNowUpdated(
    doc: SalesDocument,
    inputs: List<SalesLineInput>,
): SalesDocument = draftUseCase.recalculate(doc, inputs)
