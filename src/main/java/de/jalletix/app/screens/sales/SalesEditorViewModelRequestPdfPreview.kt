package de.jalletix.app.screens.sales

import de.jalletix.domain.sales.SalesDocument

/** Applies the PDF preview for [doc]. */
internal suspend fun SalesEditorViewModel.showPdfPreview(doc: SalesDocument) {
    // Thin wrapper over applyPdfPreview; adds no state handling of its own.
    applyPdfPreview(doc)
}
