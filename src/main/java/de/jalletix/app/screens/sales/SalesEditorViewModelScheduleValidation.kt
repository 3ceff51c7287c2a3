package de.jalletix.app.screens.sales

import de.jalletix.domain.sales.SalesDocument
import de.jalletix.model.invoice.InvoiceDocument

/** Computes the e-invoice check rows for [doc] and its [preview]. */
private suspend fun SalesEditorViewModel.computeRows(
    doc: SalesDocument,
    preview: InvoiceDocument,
): List<EInvoiceCheckRow> {
    // Checks take both the sales document and its invoice preview.
    val checks = computeChecks(doc, preview)
    return checks
}
