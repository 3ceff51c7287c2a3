package de.jalletix.domain.sales

import de.jalletix.core.money.CurrencyCode
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.domain.numbering.NumberSequenceDocType
import kotlin.time.Instant
import de.jalletix.pdf.PdfTemplate
import kotlinx.datetime.LocalDate

/**
 * Sales-side document, discriminated by [docType] + [status]. Only records in
 * [SalesDocStatus.DRAFT] are editable.
 */
data class SalesDocument(
    val id: String,
    val companyId: String,
    val docType: NumberSequenceDocType,
    val status: SalesDocStatus,
    /** Document number; null while none has been assigned. */
    val number: String?,
    val issueDate: LocalDate,
    val servicePeriod: ServicePeriodRange?,
    val dueDate: LocalDate?,
    val validUntil: LocalDate?,
    val customerId: String?,
    val currency: CurrencyCode,
    val exportFormat: SalesExportFormat,
    val pdfTemplate: PdfTemplate?,
    val buyerReference: String? = null,
    val leitwegId: String? = null,
    /** Optional document-level discount percent. */
    val documentDiscountPercent: Decimal? = null,
    val subtotalNet: Money,
    val taxTotal: Money,
    val grandTotal: Money,
    val prepaid: Money,
    val duePayable: Money,
    /** Sum of payments toward this document. */
    val paid: Money,
    val sourceDocumentId: String? = null,
    val correctsDocumentId: String? = null,
    val parentOrderId: String? = null,
    val billedInDocumentId: String? = null,
    val dunningLevel: Int? = null,
    val dunningFee: Money? = null,
    val recurringTemplateId: String? = null,
    val snapshotJson: String? = null,
    val hash: String? = null,
    val notes: String? = null,
    val reason: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
    val finalizedAt: Instant? = null,
    val sentAt: Instant? = null,
    val sentManually: Boolean = false,
    val lines: List<SalesLine> = emptyList(),
    val taxSummary: List<SalesTaxSummaryRow> = emptyList(),
    val sourceDocumentIds: List<String> = emptyList(),
    /**
     * Amount credited against this document. Reduces [outstanding]; zero when nothing has been
     * credited.
     */
    val credited: Money = Money.zero(),
    /** Id of the document this one is the Storno of, if any. */
    val stornoOfDocumentId: String? = null,
) {
    // True for every status except DRAFT, including CANCELLED and OVERDUE, so a cancelled document
    // still counts as finalized. This is always the exact negation of isEditable.
    val isFinalized: Boolean get() = status != SalesDocStatus.DRAFT
    // Carries the class rule that only DRAFT records may be edited. Any other status, whether or
    // not a number has been assigned, reports false.
    val isEditable: Boolean get() = status == SalesDocStatus.DRAFT
    // Reads only the stored status and never compares dueDate with any date, so a document past
    // its due date reports false unless its status is OVERDUE.
    val isOverdue: Boolean get() = status == SalesDocStatus.OVERDUE

    /**
     * Outstanding receivable: amount due minus what was paid and what was credited. Zero for a
     * cancelled document.
     */
    val outstanding: Money
        get() = if (status == SalesDocStatus.CANCELLED) Money.zero(currency) else duePayable - paid - credited
}
