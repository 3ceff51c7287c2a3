package de.jalletix.einvoice.desktop

import de.jalletix.einvoice.EInvoiceFormat
import de.jalletix.einvoice.EInvoiceValidationException
import de.jalletix.einvoice.EInvoiceWriter
import de.jalletix.einvoice.ValidationReport
import de.jalletix.einvoice.cii.CiiXmlWriter
import de.jalletix.einvoice.ubl.UblXmlWriter
import de.jalletix.einvoice.validation.En16931Validator
import de.jalletix.model.invoice.InvoiceDocument

import org.mustangproject.ZUGFeRD.ZUGFeRDExporterFromA3

/**
 * Jvm-Schreiber-Implementierung. Die XML-Erzeugung (CII/UBL) bleibt im reinen Kotlin
 * (`de.jalletix.einvoice.cii.CiiXmlWriter` / `de.jalletix.einvoice.ubl.UblXmlWriter`);
 * Mustang wird hier NUR zum Einbetten der erzeugten ZUGFeRD-CII-XML in ein bestehendes
 * PDF/A-3 verwendet.
 */
class MustangEInvoiceWriter(
    private val validator: (InvoiceDocument, EInvoiceFormat) -> ValidationReport = En16931Validator::validate,
) : EInvoiceWriter {

    override fun validate(document: InvoiceDocument, format: EInvoiceFormat) = validator(document, format)

    override fun writeXml(document: InvoiceDocument, format: EInvoiceFormat, diagnostic: Boolean): ByteArray {
        val report = validate(document, format)
        // Validation always runs. Diagnostic mode only lets an invalid document through instead of
        // throwing with its report.
        if (!report.isValid() && !diagnostic) throw EInvoiceValidationException(report)
        return when (format) {
            EInvoiceFormat.XRECHNUNG_UBL -> UblXmlWriter.write(document, xrechnungProfile = true)
            EInvoiceFormat.XRECHNUNG_CII -> CiiXmlWriter.write(document, xrechnungProfile = true)
            // The XML for embedding in the PDF declares plain EN 16931. Both standalone XRechnung
            // formats declare the XRechnung guideline.
            EInvoiceFormat.ZUGFERD_EN16931 -> CiiXmlWriter.write(document, xrechnungProfile = false)
        }
    }

    override fun writeZugferd(visualPdf: ByteArray, document: InvoiceDocument, diagnostic: Boolean): ByteArray {
        // This goes through writeXml, so the same validation gate applies. An invalid document
        // throws before the PDF is loaded.
        val xml = writeXml(document, EInvoiceFormat.ZUGFERD_EN16931, diagnostic)
        val exporter = ZUGFeRDExporterFromA3()
            .setProducer("JalleTix")
            .setCreator("JalleTix")
            .ignorePDFAErrors()
        exporter.setProfile("EN16931")
        val out = java.io.ByteArrayOutputStream()
        try {
            exporter.load(visualPdf)
            exporter.setXML(xml)
            exporter.export(out)
        } finally {
            // Fehler beim Schließen werden ignoriert; im Erfolgsfall ist das PDF bereits geschrieben
            runCatching { exporter.close() }
        }
        return out.toByteArray()
    }
}
