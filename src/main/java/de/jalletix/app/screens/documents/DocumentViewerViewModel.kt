/*
 * Loads one archived document by id and publishes it as a single immutable UI state through a
 * StateFlow for the viewer screen to observe. load replaces the whole state based on the stored
 * MIME type. renderPdfPage depends on the document that load kept in that state, so it only
 * returns a page after a load. toggleRawXml flips one flag on whatever state is current.
 */
package de.jalletix.app.screens.documents

import androidx.lifecycle.ViewModel
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.einvoice.EInvoiceReader
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DocumentViewerViewModel(
    private val archive: DocumentArchiveService,
    private val einvoiceReader: EInvoiceReader,
) : ViewModel() {
    private val _state = MutableStateFlow(DocumentViewerUiState())
    val state: StateFlow<DocumentViewerUiState> = _state.asStateFlow()

    fun load(documentId: String) {
        val doc = archive.byId(documentId)
        // An unknown id ends loading with the UNSUPPORTED kind and an empty file name.
        if (doc == null) {
            _state.value = DocumentViewerUiState(loading = false, kind = DocumentViewerKind.UNSUPPORTED)
            return
        }

        val bytes = archive.readOriginalBytes(doc)
        // Branch order matters: PDF is tested first, so a PDF with an embedded e-invoice becomes
        // EINVOICE_XML while keeping its page count and document.
        when {
            doc.mime_type == "application/pdf" -> {
                val pageCount = archive.pdfPageCount(doc)
                // A PDF may carry an embedded e-invoice; look for one.
                val embedded = einvoiceReader.read(bytes, doc.original_filename)
                // Here the XML text comes from the parsed result, not the PDF bytes, and document
                // stays set so renderPdfPage still works.
                if (embedded != null) {
                    _state.value = DocumentViewerUiState(
                        loading = false,
                        fileName = doc.original_filename,
                        kind = DocumentViewerKind.EINVOICE_XML,
                        pdfPageCount = pageCount,
                        document = doc,
                        xmlPrettyPrinted = String(embedded.xml, Charsets.UTF_8),
                        parsedInvoice = embedded,
                    )
                } else {
                    _state.value = DocumentViewerUiState(
                        loading = false,
                        fileName = doc.original_filename,
                        kind = DocumentViewerKind.PDF,
                        pdfPageCount = pageCount,
                        document = doc,
                    )
                }
            }
            // Images keep no document reference, so renderPdfPage returns null for them.
            doc.mime_type.startsWith("image/") -> {
                _state.value = DocumentViewerUiState(
                    loading = false,
                    fileName = doc.original_filename,
                    kind = DocumentViewerKind.IMAGE,
                    imageBytes = bytes,
                )
            }
            // Any MIME type containing "xml", such as application/xml or text/xml, lands here. The
            // kind is EINVOICE_XML even when the reader finds no invoice and parsedInvoice is
            // null.
            doc.mime_type.contains("xml") -> {
                val parsed = einvoiceReader.read(bytes, doc.original_filename)
                _state.value = DocumentViewerUiState(
                    loading = false,
                    fileName = doc.original_filename,
                    kind = DocumentViewerKind.EINVOICE_XML,
                    xmlPrettyPrinted = String(bytes, Charsets.UTF_8),
                    parsedInvoice = parsed,
                )
            }
            else -> {
                _state.value = DocumentViewerUiState(
                    loading = false,
                    fileName = doc.original_filename,
                    kind = DocumentViewerKind.UNSUPPORTED,
                )
            }
        }
    }

    /**
     * Returns null before load, and for image, XML and unsupported documents, because document is
     * only set for PDFs.
     */
    fun renderPdfPage(pageIndex: Int): ByteArray? {
        val doc = _state.value.document ?: return null
        return archive.renderPdfPage(doc, pageIndex)
    }

    /**
     * copy keeps every loaded field, and a later load resets the flag to false.
     */
    fun toggleRawXml() {
        _state.value = _state.value.copy(showRawXml = !_state.value.showRawXml)
    }
}
