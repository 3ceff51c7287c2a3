/*
 * Stores exported files of two demo invoices in the document archive for the demo company. Each
 * invoice found by its number is loaded with its lines. It is exported as XRechnung XML or ZUGFeRD
 * PDF according to its export format, or rendered as a plain PDF when that export does not
 * succeed. The result is then imported as a generated document dated with the invoice's issue
 * date.
 */
package de.jalletix.domain.documents.demo

import de.jalletix.core.error.Outcome
import de.jalletix.domain.demo.DemoContext
import de.jalletix.domain.demo.DemoContributor
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.documents.DocumentEntityType
import de.jalletix.domain.documents.DocumentSource
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.SalesExportFormat
import de.jalletix.domain.sales.SalesExportUseCase
import de.jalletix.domain.sales.SalesRenderService
import de.jalletix.domain.sales.SalesRepository
import de.jalletix.einvoice.desktop.MustangEInvoiceWriter
import de.jalletix.pdf.PdfRendererImpl

/**
 * Legt die exportierten Demo-Rechnungen im Dokumentenarchiv ab und verknüpft sie
 * mit der jeweiligen Rechnung.
 */
class DocumentsDemoData : DemoContributor {
    override val order: Int = 70

    override suspend fun seed(ctx: DemoContext) {
        val db = ctx.db
        val archive = DocumentArchiveService(ctx.session)
        val export = SalesExportUseCase(
            ctx.session,
            SalesRenderService(ctx.session),
            PdfRendererImpl(),
            MustangEInvoiceWriter(),
        )

        // Invoice numbers not found for the company are skipped without error.
        for (number in listOf("RE-2026-0141", "RE-2026-0140")) {
            val doc = SalesRepository.findByNumber(db, ctx.companyId, NumberSequenceDocType.RECHNUNG, number)
                ?: continue
            val full = SalesRepository.withLines(db, doc)
            // Schlägt der E-Rechnungs-Export fehl, wird ein einfaches PDF abgelegt.
            val imported = when (doc.exportFormat) {
                // The safe cast turns any outcome other than Success into null, so the elvis below
                // supplies the plain PDF; every format other than XRECHNUNG takes the ZUGFeRD
                // branch.
                SalesExportFormat.XRECHNUNG -> (export.exportXml(full) as? Outcome.Success<ByteArray>)?.let { xml ->
                    Export("$number.xml", xml.value, "application/xml", "XRechnung")
                }
                else -> (export.exportZugferd(full) as? Outcome.Success<ByteArray>)?.let { pdf ->
                    Export("$number.pdf", pdf.value, "application/pdf", "ZUGFeRD")
                }
            } ?: Export("$number.pdf", export.renderPdf(full), "application/pdf", "PDF")
            val result = archive.importBytes(
                imported.name,
                imported.bytes,
                imported.mime,
                DocumentSource.GENERATED,
                imported.tag,
                doc.issueDate,
                ctx.now,
            )
            // Linking is skipped when the archive reports the file as a duplicate, so only a newly
            // imported entry gets linked to the invoice.
            if (!result.wasDuplicate) {
                archive.linkToEntity(result.document.id, DocumentEntityType.SALES_DOCUMENT, doc.id)
            }
        }
    }

    /**
     * Bundles the file name, content, MIME type and archive tag of the chosen export.
     */
    private data class Export(val name: String, val bytes: ByteArray, val mime: String, val tag: String)
}
