package de.jalletix.domain.letterpaper

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.LayoutPreview
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.domain.sales.SalesExportUseCase
import de.jalletix.domain.sales.SalesRepository
import de.jalletix.domain.session.CompanySession
import de.jalletix.model.invoice.PdfLayout
import de.jalletix.pdf.PdfLayoutIssue
import de.jalletix.pdf.PdfLayoutSeverity

/**
 * Use cases of the PDF layout editor: the company's current layout, previews in the real render
 * path (sample invoice or one of the company's invoices), and saving a layout once no blocking
 * finding remains.
 */
class PdfLayoutService(
    private val session: CompanySession,
    private val export: SalesExportUseCase,
) {
    /** The layout the company's documents are printed with. */
    fun current(): PdfLayout {
        val open = session.requireOpen()
        return PdfLayoutStore.effective(open.database, open.companyId)
    }

    /** True when the company prints on its own letterpaper. */
    fun letterheadActive(): Boolean {
        val open = session.requireOpen()
        return LetterpaperStore.read(open.database, open.companyId).active
    }

    /** Numbered invoices to preview with, newest first. */
    fun previewCandidates(): List<SalesDocument> {
        val open = session.requireOpen()
        return SalesRepository.listByType(open.database, open.companyId, NumberSequenceDocType.RECHNUNG)
            .filter { it.number != null }
            .sortedWith(NumberDescendingComparator(IssueDateDescendingComparator()))
    }

    fun loadDocument(id: String): SalesDocument? = SalesRepository.findById(session.requireDb(), id)

    fun preview(layout: PdfLayout, document: SalesDocument?): LayoutPreview =
        export.renderLayoutPreview(layout, document)

    /**
     * Saves [layout] unless it has a blocking finding for the previewed invoice ([previewId]) or,
     * without one, for the worst-case sample. The remaining findings are returned.
     */
    fun save(layout: PdfLayout, previewId: String?): Outcome<List<PdfLayoutIssue>> {
        val issues = export.layoutFindings(layout, previewId?.let(::loadDocument), worstCase = true)
        val blocking = issues.firstOrNull { it.severity == PdfLayoutSeverity.BLOCKING }
        if (blocking != null) {
            return Outcome.failure(
                AppError(
                    what = "Das Layout wurde nicht gespeichert.",
                    why = blocking.message,
                    action = "Bitte den markierten Bereich verschieben oder verkleinern.",
                    dataSaved = false,
                ),
            )
        }
        val open = session.requireOpen()
        PdfLayoutStore.write(open.database, open.companyId, layout)
        return Outcome.success(issues)
    }
}
