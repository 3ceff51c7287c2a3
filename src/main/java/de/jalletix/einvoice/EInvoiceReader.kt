package de.jalletix.einvoice

/**
 * Counterpart to [EInvoiceWriter.writeXml]: parses stored e-invoice XML
 * back into the canonical model.
 */
interface EInvoiceReader {
    /** Returns the parsed invoice, or null if [bytes] cannot be read. */
    fun read(bytes: ByteArray, fileName: String): ParsedEInvoice?
}
