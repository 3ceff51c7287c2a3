package de.jalletix.einvoice

import de.jalletix.model.invoice.InvoiceDocument

/**
 * Creates standard-conform e-invoices.
 */
interface EInvoiceWriter {

    /**
     * Validates the document for the given format. The document is valid
     * when the report contains no ERROR-level findings.
     */
    fun validate(document: InvoiceDocument, format: EInvoiceFormat): ValidationReport

    /**
     * Serializes the document as XML in the given format.
     *
     * [diagnostic]: produce a diagnostic export.
     */
    fun writeXml(document: InvoiceDocument, format: EInvoiceFormat, diagnostic: Boolean = false): ByteArray

    /**
     * Embeds the e-invoice XML into the visually generated PDF → ZUGFeRD.
     *
     * [diagnostic]: same meaning as in [writeXml].
     */
    fun writeZugferd(visualPdf: ByteArray, document: InvoiceDocument, diagnostic: Boolean = false): ByteArray
}
