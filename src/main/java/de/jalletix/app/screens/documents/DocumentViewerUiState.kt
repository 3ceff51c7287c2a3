/*
 * Holds everything the document viewer shows for one document; the defaults describe the
 * still-loading state, and each viewer kind fills only the fields it uses.
 */
package de.jalletix.app.screens.documents

import de.jalletix.data.Document
import de.jalletix.einvoice.ParsedEInvoice

data class DocumentViewerUiState(
    val loading: Boolean = true,
    val fileName: String = "",
    val kind: DocumentViewerKind = DocumentViewerKind.UNSUPPORTED,
    val pdfPageCount: Int = 0,
    val document: Document? = null,
    val imageBytes: ByteArray? = null,
    val xmlPrettyPrinted: String = "",
    val parsedInvoice: ParsedEInvoice? = null,
    val showRawXml: Boolean = false,
)
