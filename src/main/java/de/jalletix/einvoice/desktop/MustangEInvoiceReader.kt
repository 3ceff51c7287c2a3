/*
 * Turns raw e-invoice bytes into a ParsedEInvoice, or null when the input is not recognized. read
 * checks for a PDF header and sends PDFs through Mustang's importer to extract the embedded CII
 * XML; all other bytes go to a dispatch on the XML namespace that picks the CII or UBL reader.
 * Each successful path runs the injected validator with the detected format and keeps the XML
 * bytes alongside the mapped document.
 */
package de.jalletix.einvoice.desktop

import de.jalletix.einvoice.EInvoiceFormat
import de.jalletix.einvoice.EInvoiceReader
import de.jalletix.einvoice.ParsedEInvoice
import de.jalletix.einvoice.ValidationReport
import de.jalletix.einvoice.XmlSupport
import de.jalletix.einvoice.cii.CiiXmlReader
import de.jalletix.einvoice.ubl.UblXmlReader
import de.jalletix.einvoice.validation.En16931Validator
import de.jalletix.model.invoice.InvoiceDocument

import org.mustangproject.ZUGFeRD.ZUGFeRDInvoiceImporter

/**
 * Jvm-Leser-Implementierung, die Mustang für das Extrahieren von ZUGFeRD-CII-XML aus
 * PDF/A-3-Rechnungen nutzt. Für reine XRechnung-XML-Dateien (UBL/CII) wird der jeweilige
 * reine Kotlin-Leser verwendet.
 */
class MustangEInvoiceReader(
    private val validator: (InvoiceDocument, EInvoiceFormat) -> ValidationReport = En16931Validator::validate,
) : EInvoiceReader {

    override fun read(bytes: ByteArray, fileName: String): ParsedEInvoice? {
        // Checks for the "%PDF" magic bytes; input shorter than four bytes falls through to the
        // XML path.
        val looksLikePdf = bytes.size >= 4 &&
            bytes[0] == '%'.code.toByte() && bytes[1] == 'P'.code.toByte() &&
            bytes[2] == 'D'.code.toByte() && bytes[3] == 'F'.code.toByte()
        return if (looksLikePdf) readZugferdPdf(bytes) else readXml(bytes)
    }

    private fun readZugferdPdf(bytes: ByteArray): ParsedEInvoice? {
        val importer = ZUGFeRDInvoiceImporter(bytes.inputStream())
        if (!importer.canParse()) return null
        // meta carries the extracted XML text; without it there is nothing to map.
        val xmlText = importer.meta ?: return null
        // Kotlin's toByteArray encodes as UTF-8, so these bytes are what gets parsed and stored as
        // xml.
        val xmlBytes = xmlText.toByteArray()
        val document = CiiXmlReader.read(XmlSupport.parseOrNull(xmlBytes) ?: return null) ?: return null
        return ParsedEInvoice(
            format = EInvoiceFormat.ZUGFERD_EN16931,
            document = document,
            report = validator(document, EInvoiceFormat.ZUGFERD_EN16931),
            xml = xmlBytes,
        )
    }

    private fun readXml(bytes: ByteArray): ParsedEInvoice? {
        val doc = XmlSupport.parseOrNull(bytes) ?: return null
        // Only the root element's namespace decides the format; a missing or unlisted namespace
        // yields null.
        return when (doc.documentElement?.namespaceURI) {
            "urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100" -> {
                val document = CiiXmlReader.read(doc) ?: return null
                ParsedEInvoice(EInvoiceFormat.XRECHNUNG_CII, document, validator(document, EInvoiceFormat.XRECHNUNG_CII), bytes)
            }
            "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2",
            "urn:oasis:names:specification:ubl:schema:xsd:CreditNote-2" -> {
                val document = UblXmlReader.read(doc) ?: return null
                // The stored xml is the caller's original bytes, unchanged.
                ParsedEInvoice(EInvoiceFormat.XRECHNUNG_UBL, document, validator(document, EInvoiceFormat.XRECHNUNG_UBL), bytes)
            }
            else -> null
        }
    }
}
