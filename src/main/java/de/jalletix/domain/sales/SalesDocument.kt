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

/** DocTypes that are real receivables (hit accounts receivable). */
val RECEIVABLE_TYPES = setOf(
    NumberSequenceDocType.RECHNUNG,
    NumberSequenceDocType.ABSCHLAGSRECHNUNG,
    NumberSequenceDocType.SCHLUSSRECHNUNG,
)

/**
 * Whether a document is overdue. Primary rule:
 * [dueDate] is strictly before [today] and the status is an open-receivable status.
 * `due_date = today` is NOT overdue. [today] is injected so it is deterministic in tests.
 */
fun isOverdue(dueDate: LocalDate?, status: SalesDocStatus, today: LocalDate): Boolean =
    dueDate != null && dueDate < today && status in setOf(
        SalesDocStatus.SENT, SalesDocStatus.PARTIALLY_PAID,
        SalesDocStatus.FINALIZED, SalesDocStatus.OVERDUE,
    )

/**
 * Derives overdue from the amount side: receivable type (invoice family),
 * `due_date < today`, status open of payment (not paid/cancelled/draft), and a positive
 * outstanding amount — a document with an expired due date but settled amount is NOT overdue.
 */
fun isOverdue(doc: SalesDocument, today: LocalDate): Boolean {
    // A document without a due date is never overdue, whatever its amount.
    val due = doc.dueDate ?: return false
    // Only invoice-family types count, so dunning letters and credit notes are never overdue here.
    if (doc.docType !in RECEIVABLE_TYPES) return false
    if (due >= today) return false
    if (doc.status in setOf(SalesDocStatus.DRAFT, SalesDocStatus.CANCELLED, SalesDocStatus.PAID)) return false
    // An expired document that is fully settled is not overdue. Zero or negative outstanding means
    // settled.
    return doc.outstanding.isPositive
}

/**
 * The payment/credit roll-up status of a finalized document, derived from the receipts
 * linked to it ([paid]) and finalized credit notes ([credited]). A cancelled document
 * stays cancelled.
 *
 * For an **outgoing credit note** (`Gutschrift`) only [paid] decides between
 * paid/partially-paid; otherwise it is sent/finalized. A fully-refunded credit note is `paid`.
 */
fun settlementStatus(doc: SalesDocument, paid: Money, credited: Money): SalesDocStatus {
    if (doc.status == SalesDocStatus.CANCELLED) return SalesDocStatus.CANCELLED
    // Example: 100 payable - 60 paid - 40 credited = 0 open. Overpayment makes this negative, and
    // "not positive" treats that as settled.
    val open = doc.duePayable - paid - credited

    if (doc.docType == NumberSequenceDocType.GUTSCHRIFT) {
        return when {
            // Credit notes ignore credited. Only refunds paid out decide their status.
            paid.isPositive && !open.isPositive -> SalesDocStatus.PAID
            paid.isPositive -> SalesDocStatus.PARTIALLY_PAID
            doc.sentAt != null -> SalesDocStatus.SENT
            else -> SalesDocStatus.FINALIZED
        }
    }

    // Order matters: a document closed by both payment and credit note reports PAID, not CREDITED.
    return when {
        !open.isPositive && paid.isPositive -> SalesDocStatus.PAID
        !open.isPositive && credited.isPositive -> SalesDocStatus.CREDITED
        // Nothing outstanding, nothing paid or credited (zero-total close).
        !open.isPositive -> SalesDocStatus.PAID
        // With an amount still open, any payment outranks credits.
        paid.isPositive -> SalesDocStatus.PARTIALLY_PAID
        credited.isPositive -> SalesDocStatus.CREDITED
        doc.sentAt != null -> SalesDocStatus.SENT
        else -> SalesDocStatus.FINALIZED
    }
}

/**
 * The **derived** status of an order confirmation, from its linked invoices. The order
 * itself never rolls up payment; this reads off how far the customer has been billed and
 * settled. [invoices] are the billing [SalesDocument]s linked to the order.
 */
fun derivedOrderStatus(order: SalesDocument, invoices: List<SalesDocument>): SalesDocStatus {
    if (order.docType != NumberSequenceDocType.AUFTRAGSBESTAETIGUNG) return order.status
    if (order.status == SalesDocStatus.DRAFT || order.status == SalesDocStatus.CANCELLED) return order.status
    // An order with no linked invoices keeps its own status.
    if (invoices.isEmpty()) return order.status

    // Billed amount is net of credits. Example: invoices of 1000 and 500 with 200 credited give
    // 1300.
    val invoiced = invoices.fold(Money.zero()) { acc, d -> acc + d.duePayable - d.credited }
    val allSettled = invoices.all {
        it.status == SalesDocStatus.PAID || it.status == SalesDocStatus.CREDITED
    }
    return when {
        // All invoices settled but billed below the order total falls through to PARTIALLY_PAID.
        allSettled && invoiced >= order.grandTotal -> SalesDocStatus.PAID
        invoices.any { it.status == SalesDocStatus.PAID ||
            it.status == SalesDocStatus.PARTIALLY_PAID ||
            it.status == SalesDocStatus.CREDITED } -> SalesDocStatus.PARTIALLY_PAID
        else -> order.status            // billed but not yet (partially) settled
    }
}
