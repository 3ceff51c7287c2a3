package de.jalletix.app.screens.sales

import de.jalletix.domain.sales.SalesDocument
import de.jalletix.domain.sales.SalesLineInput

/**
 * Links [customerId] to [doc], saves the header and recalculates the lines from [inputs].
 */
private suspend fun SalesEditorViewModel.updateCustomerDraft(
    doc: SalesDocument,
    customerId: String,
    inputs: List<SalesLineInput>,
): SalesDocument {
    // recalculate receives the saved result, not doc, so it sees the new customerId.
    val linked = draftUseCase.saveHeader(doc.copy(customerId = customerId))
    val recalculated = draftUseCase.recalculate(linked, inputs)
    return recalculated
}
