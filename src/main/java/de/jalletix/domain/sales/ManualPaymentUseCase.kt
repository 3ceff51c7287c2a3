/*
 * Validates a manual payment or refund against a finalized sales document and, once it passes,
 * writes the allocation, the open-item settlement, the journal entries and the settlement update
 * inside one TransactionRunner.runAtomic block. recordPayment checks its inputs in a fixed order:
 * the document exists, it is finalized and has a customer, its type is allowed, it is not
 * cancelled, the amount is positive, a balance is still open, and any overpayment is allowed. Each
 * failed check returns a failure Outcome with an AppError instead of throwing. The part of the
 * amount above the open balance goes to bookExcess, which posts a second journal entry.
 * refreshOverdueStatuses only reads receivable documents and counts those that isOverdue reports
 * as overdue.
 */
package de.jalletix.domain.sales

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.core.money.Money
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.accounting.AccountRole
import de.jalletix.domain.accounting.AccountingEngine
import de.jalletix.domain.accounting.JournalService
import de.jalletix.domain.accounting.OpenItemService
import de.jalletix.domain.accounting.PartnerType
import de.jalletix.domain.accounting.PostingLine
import de.jalletix.domain.banking.OverpaymentChoice
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.session.CompanySession

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn

/**
 * Records a payment against a finalized sales document and books it.
 *
 * All in one atomic step:
 *  - append a `payment_allocation` row;
 *  - settle the open item and update the document's settlement;
 *  - book the accounting entry (bank / receivables).
 *
 * It refuses anything that is not a finalized sale with an open balance.
 */
class ManualPaymentUseCase(
    private val session: CompanySession,
    private val clock: AppClock = SystemAppClock,
) {

    /**
     * @param overpayment what to do with any amount that exceeds the outstanding balance. Required
     * only when [amount] actually overshoots; the settlement then either creates a customer credit
     * or books the excess to a chosen account. Ignored on every other payment.
     */
    fun recordPayment(
        documentId: String,
        amount: Money,
        paidOn: LocalDate,
        note: String? = null,
        profile: String = "local",
        overpayment: OverpaymentChoice? = null,
    ): Outcome<SalesDocument> {
        // Both session values are read before validation, so a session with no company open fails
        // here, before any document lookup.
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        val doc = SalesRepository.findHeaderById(db, documentId)
            ?: return Outcome.failure(
                AppError("Rechnung nicht gefunden.", "Ungültige ID.", "Liste neu laden.", true),
            )

        val customerId = doc.customerId
        // A missing customerId blocks payment even on a finalized document, because the later
        // postings and any customer credit need a partner id.
        if (!doc.isFinalized || customerId == null) {
            return Outcome.failure(
                AppError(
                    "Zahlung nicht möglich.",
                    "Das Dokument ist noch kein finalisierter Rechnungsbeleg.",
                    "Zuerst finalisieren.",
                    true,
                ),
            )
        }
        // A GUTSCHRIFT is accepted as well as the receivable types, and isRefund below changes how
        // it is booked.
        if (doc.docType !in RECEIVABLE_TYPES && doc.docType != NumberSequenceDocType.GUTSCHRIFT) {
            return Outcome.failure(
                AppError(
                    "Zahlung nicht möglich.",
                    "Ein ${doc.docType.titleWord()} ist keine Rechnung - Zahlungen werden nur zu Rechnungen erfasst.",
                    "Die zugehörige Rechnung öffnen.",
                    true,
                ),
            )
        }
        if (doc.status == SalesDocStatus.CANCELLED) {
            return Outcome.failure(
                AppError(
                    "Zahlung nicht möglich.",
                    "${doc.number} ist storniert.",
                    "Eine erhaltene Zahlung im Bankabgleich als Kundenguthaben zuordnen oder erstatten.",
                    true,
                ),
            )
        }
        if (!amount.isPositive) {
            return Outcome.failure(
                AppError("Ungültiger Betrag.", "Der Zahlungsbetrag muss positiv sein.", "Betrag korrigieren.", true),
            )
        }
        // The outstanding balance is read from the header loaded above, so every later check and
        // amount is based on that one snapshot.
        val outstanding = doc.outstanding
        if (!outstanding.isPositive) {
            return Outcome.failure(
                AppError(
                    "Nichts mehr offen.",
                    "${doc.number} ist bereits vollständig ${if (doc.docType == NumberSequenceDocType.GUTSCHRIFT) "verrechnet bzw. erstattet" else "bezahlt"}.",
                    "Keine weitere Zahlung erfassen.",
                    true,
                ),
            )
        }

        val isRefund = doc.docType == NumberSequenceDocType.GUTSCHRIFT
        // The excess is the part of the amount above the open balance. For example, 120 against
        // 100 outstanding gives an excess of 20 and an applied amount of 100. A payment of 80
        // gives an excess of zero and an applied amount of 80.
        val excess = if (amount > outstanding) amount - outstanding else Money.zero(amount.currency)
        // Refunds are never allowed to exceed the open balance. A payment may overshoot only when
        // the caller has passed an OverpaymentChoice. The details field carries the excess as a
        // plain decimal string, for example OVERPAYMENT:20.00.
        if (excess.isPositive && (isRefund || overpayment == null)) {
            return Outcome.failure(
                AppError(
                    what = if (isRefund) "Erstattung zu hoch." else "Überzahlung von ${GermanFormat.money(excess)}.",
                    why = "Offen sind nur ${GermanFormat.money(outstanding)} zu ${doc.number}.",
                    action = if (isRefund) {
                        "Betrag auf den offenen Betrag begrenzen."
                    } else {
                        "Wählen: Kundenguthaben anlegen oder Differenz auf ein Konto buchen."
                    },
                    true,
                    details = if (isRefund) null else "OVERPAYMENT:" + excess.amount.toPlainString(),
                ),
            )
        }
        // Only the applied amount is allocated, settled and posted against the document, so the
        // open item never goes below zero.
        val applied = amount - excess
        // One timestamp is taken before the transaction, so the settlement, the journal entries
        // and the credit all share the same now.
        val now = clock.now()

        return try {
            val result = TransactionRunner.runAtomic(db) {
                // The allocation time is the start of paidOn in UTC, not the current time. The
                // kind is REFUND for a GUTSCHRIFT and MANUAL for any other document.
                db.salesQueries.insertPaymentAllocation(
                    IdGenerator.newId(),
                    documentId,
                    null,
                    applied,
                    paidOn.atStartOfDayIn(TimeZone.UTC),
                    if (isRefund) "REFUND" else "MANUAL",
                    note,
                )

                // Settle an existing open item if present; otherwise the posting alone carries it.
                db.accountingQueries.selectOpenItemBySalesDocument(documentId).executeAsOneOrNull()
                    ?.let { OpenItemService.settle(db, it.id, applied, now) }

                // A refund and a payment get different posting lines from AccountingEngine, but
                // both carry only the applied amount and not the excess.
                val lines = if (isRefund) {
                    AccountingEngine.customerRefund(customerId, documentId, applied)
                } else {
                    AccountingEngine.customerPayment(customerId, documentId, applied)
                }
                // The document and booking dates are both the payment date. The reference falls
                // back to the raw id when the document has no number.
                JournalService.postAndFinalize(
                    db = db,
                    companyId = companyId,
                    documentDate = paidOn,
                    bookingDate = paidOn,
                    description = "${if (isRefund) "Erstattung " else "Manuelle Zahlung "}${doc.number ?: documentId}" +
                        (if (note != null) " · $note" else ""),
                    lines = lines,
                    profile = profile,
                    now = now,
                    reference = doc.number,
                    sourceEntityType = "SALES_DOCUMENT",
                    sourceEntityId = documentId,
                )

                // At this point a positive excess means an overpayment choice was given, because
                // the guard at the earlier excess check returns otherwise. That makes the non-null
                // assertion hold.
                if (excess.isPositive) {
                    bookExcess(doc, customerId, excess, overpayment!!, paidOn, profile, now)
                }

                // This passes the credited value from the header read before the transaction
                // began.
                SalesRepository.updateSettlement(db, documentId, doc.credited, now)
                // The full document is re-read to return its updated state. If it is missing,
                // checkNotNull throws an IllegalStateException, which the catch below turns into a
                // failure Outcome.
                checkNotNull(SalesRepository.findById(db, documentId)) {
                    "sales_document $documentId vanished after payment"
                }
            }
            Outcome.success(result)
        } catch (e: RuntimeException) {
            Outcome.failure(
                AppError(
                    what = "Zahlung konnte nicht gebucht werden.",
                    why = e.message ?: "Unbekannter Fehler.",
                    action = "Erneut versuchen.",
                    true,
                    details = e.toString(),
                ),
            )
        }
    }

    /**
     * Books the part of a payment that exceeds the outstanding balance, inside the caller's
     * transaction: either as a customer credit or onto the chosen account.
     */
    private fun bookExcess(
        doc: SalesDocument,
        customerId: String,
        excess: Money,
        choice: OverpaymentChoice,
        paidOn: LocalDate,
        profile: String,
        now: Instant,
    ) {
        // The session values are read again here, so this method relies on the same open company
        // as the recordPayment call that invoked it.
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        // Both posting lines share the currency of the excess, so each entry debits and credits
        // the same amount.
        val zero = Money.zero(excess.currency)
        // Both choices debit BANK with the excess. CustomerCredit credits RECEIVABLES for the
        // customer partner, while Difference credits the chosen account by id with no account
        // role.
        val lines = when (choice) {
            OverpaymentChoice.CustomerCredit -> listOf(
                PostingLine(AccountRole.BANK, excess, zero),
                PostingLine(AccountRole.RECEIVABLES, zero, excess, partnerType = PartnerType.CUSTOMER, partnerId = customerId),
            )
            is OverpaymentChoice.Difference -> listOf(
                PostingLine(AccountRole.BANK, excess, zero),
                PostingLine(null, zero, excess, accountId = choice.accountId),
            )
        }
        JournalService.postAndFinalize(
            db = db,
            companyId = companyId,
            documentDate = paidOn,
            bookingDate = paidOn,
            description = "${if (choice is OverpaymentChoice.CustomerCredit) "Kundenguthaben (Überzahlung) " else "Differenz Überzahlung "}${doc.number ?: doc.id}",
            lines = lines,
            profile = profile,
            now = now,
            reference = doc.number,
            sourceEntityType = "SALES_DOCUMENT",
            sourceEntityId = doc.id,
        )
        // A credit record is created only for the CustomerCredit choice. The Difference choice
        // leaves nothing open for the customer.
        if (choice is OverpaymentChoice.CustomerCredit) {
            OpenItemService.createCustomerCredit(db, companyId, customerId, excess, now)
        }
    }

    /** Counts the receivables that are overdue as of [asOf]. */
    fun refreshOverdueStatuses(asOf: LocalDate = clock.today()): Int {
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        // Only RECEIVABLE_TYPES are read here, so a GUTSCHRIFT is never counted as overdue.
        val candidates = SalesRepository.listByTypes(db, companyId, RECEIVABLE_TYPES.toList())
        var changed = 0
        // The count is the number of overdue documents, not the number of changes. Nothing is
        // written back, so calling this twice with the same asOf gives the same result.
        candidates.forEach { doc ->
            if (isOverdue(doc, asOf)) changed++
        }
        return changed
    }
}
