package de.jalletix.domain.sales

import de.jalletix.core.money.Money
import de.jalletix.domain.numbering.NumberSequenceDocType
import kotlinx.datetime.LocalDate

/** A row of one of the unified sales lists ([SalesListKind]). */
data class SalesListItem(
    val id: String,
    val docType: NumberSequenceDocType,
    val status: SalesDocStatus,
    /** Lifecycle status, overridden with [SalesDocStatus.OVERDUE] when unpaid and past
     * due — the list filters use this. */
    val effectiveStatus: SalesDocStatus,
    val number: String?,
    /** Sort anchor and reporting date — the issue date. */
    val issueDate: LocalDate,
    val dueDate: LocalDate?,
    val validUntil: LocalDate?,
    val grandTotal: Money,
    val exportFormat: SalesExportFormat,
    val customerName: String?,
    /** Kind-specific reference as a ready display string, e.g. the correction reason on a
     * credit note; null elsewhere. */
    val reason: String?,
    /** Dunning level of a dunning row; null elsewhere. */
    val dunningLevel: Int?,
    /** The reminder fee this dunning letter charges; null for non-dunning rows. */
    val dunningFee: Money?,
    /** Number of the document this dunning letter chases; null for non-dunning rows. */
    val sourceNumber: String?,
    /** Number of the order an invoice or delivery note refers to; null elsewhere and where
     * no such reference is set. */
    val parentOrderNumber: String?,
    /** Number of the document a credit note corrects; null for non-credit-notes and for
     * notes without a reference. */
    val correctsNumber: String?,
    /** Due date of the document a credit note corrects; null for every other row. */
    val correctsDueDate: LocalDate?,
    /** Number of the credit note that corrects this invoice; null when there is none and
     * on every non-invoice row. */
    val billedInNumber: String?,
    /** Gross the corrected document still carries after the correcting credit notes are
     * netted; null on every non-invoice row. */
    val correctsOutstanding: Money?,
    /** Gross amount invoiced against this quote. */
    val invoiced: Money,
    /** Positions summary of a quote row; null on other rows. */
    val positions: String?,
)
