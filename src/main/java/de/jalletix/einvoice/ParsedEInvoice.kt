package de.jalletix.einvoice

import de.jalletix.model.invoice.InvoiceDocument

/**
 * Result of reading back a stored e-invoice XML document.
 *
 * @property document The canonical model reconstructed from the XML.
 */
data class ParsedEInvoice(
    val format: EInvoiceFormat,
    val document: InvoiceDocument,
    val report: ValidationReport,
    /** The XML bytes that were read. */
    val xml: ByteArray
)
