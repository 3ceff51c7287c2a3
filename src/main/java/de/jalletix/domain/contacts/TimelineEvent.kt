package de.jalletix.domain.contacts

import de.jalletix.core.money.Money
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * A single entry in a contact's activity timeline: a document, a payment
 * allocation or a note.
 */
sealed class TimelineEvent {
    abstract val at: Instant

    /**
     * Omitting netTotal makes it equal grandTotal: a 119 EUR document reports net 119 EUR, not
     * 100, unless the net figure is passed.
     */
    data class DocumentEvent(
        val documentId: String,
        val docType: String,
        val number: String?,
        val status: String,
        val issueDate: LocalDate,
        val grandTotal: Money,
        override val at: Instant,
        /** Net total (before VAT); defaults to grandTotal. */
        val netTotal: Money = grandTotal,
        /** Amount paid against this document; defaults to zero. */
        val paid: Money = Money.ZERO_EUR,
    ) : TimelineEvent()

    /**
     * Each invoice field defaults to null on its own, so any of them may be missing.
     */
    data class PaymentEvent(
        val allocationId: String,
        val amount: Money,
        override val at: Instant,
        /** Issue date of the invoice the allocation points at (when known). */
        val invoiceIssueDate: LocalDate? = null,
        val invoiceDocType: String? = null,
        val invoiceNumber: String? = null,
    ) : TimelineEvent()

    data class NoteEvent(val note: CustomerNote, override val at: Instant) : TimelineEvent()
}
