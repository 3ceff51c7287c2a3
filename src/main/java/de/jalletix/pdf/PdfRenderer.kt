package de.jalletix.pdf

import de.jalletix.model.invoice.InvoiceDocument

/** Erzeugt PDFs. */
interface PdfRenderer {
    /**
     * Returns the finished PDF as bytes. Only this method must be implemented, because the other
     * two have defaults.
     */
    fun render(document: InvoiceDocument, options: PdfDocumentOptions, branding: PdfBranding): ByteArray

    /**
     * Erklärungen zu dem, was dieser Renderer am Dokument verändert. Default: keine.
     */
    fun paperNotes(
        document: InvoiceDocument,
        options: PdfDocumentOptions,
        branding: PdfBranding,
    ): List<String> = emptyList()

    /**
     * Vermessung des Layouts. Default: keine Angabe ([PdfLayoutMeasure.EMPTY]).
     */
    fun measureLayout(
        document: InvoiceDocument,
        options: PdfDocumentOptions,
        branding: PdfBranding,
    ): PdfLayoutMeasure = PdfLayoutMeasure.EMPTY
}
