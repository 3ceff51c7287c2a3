package de.jalletix.app.screens.sales

import de.jalletix.domain.sales.SalesDocument
import de.jalletix.domain.sales.SalesLineInput

/** Apply the header-edit transform + recalculate against the current working lines. */
internal suspend fun SalesEditorViewModel.editHeaderUpdated(
    transform: (SalesDocument) -> SalesDocument,
    doc: SalesDocument,
    inputs: List<SalesLineInput>,
): SalesDocument = draftUseCase.recalculate(transform(doc), inputs)
