package de.jalletix.domain.sales

import de.jalletix.core.money.Money
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.accounting.OpenItemService
import de.jalletix.domain.accounting.TaxLine
import de.jalletix.model.invoice.PrepaidDeduction
import kotlin.time.Instant

/**
 * Settlement of sales documents.
 *
 * Credit notes and prepayments are not booked as ad-hoc amount drags: the
 * settlement lives in the header (`credited`). Netting against open items
 * happens via [OpenItemService.settle].
 */
object SalesSettlement {
    /**
     * Statuses in which an open item still counts as open; any other status blocks both netting
     * and payment removal.
     */
    private val OPEN_STATES = setOf("OPEN", "PARTIALLY_PAID", "OVERDUE")

    /**
     * Credit-note finalize effect: open an open item for the credit note
     * (negative) and, for an invoice correction, net it against the
     * invoice open item.
     *
     * @return the applied amount (a positive Money of the document currency), is
     *   written into the credit note's `credited` amount.
     */
    fun applyCreditNote(
        db: JalleTixDatabase,
        companyId: String,
        creditNote: SalesDocument,
        corrected: SalesDocument?,
        customerId: String,
        now: Instant,
    ): Money {
        // Positive magnitude of the credit note; its own open item carries it negated.
        val magnitude = creditNote.duePayable.abs()
        // The credit note always gets its own negative open item, even when it is standalone and
        // the function returns zero below.
        val creditItemId =
            OpenItemService.createFromSalesInvoice(
                db = db,
                companyId = companyId,
                customerId = customerId,
                salesDocumentId = creditNote.id,
                amount = -magnitude,
                dueDate = creditNote.dueDate,
                now = now,
            )
        // A standalone credit note leaves every header settlement untouched.
        if (corrected == null) return Money.zero(magnitude.currency) // standalone credit note: no settlement

        val original = db.accountingQueries.selectOpenItemBySalesDocument(corrected.id).executeAsOneOrNull()
        val applied =
            if (original != null && original.status in OPEN_STATES) {
                // Open amount of the corrected original invoice open item, capped
                // at the credit note's magnitude.
                val openOfOriginal = original.original_amount.minus(original.paid_amount)
                // Caps at the smaller amount. For example, an original of 100 with 30 paid leaves
                // 70 open, so a credit note of 100 applies 70 and one of 50 applies 50.
                val open = if (openOfOriginal < magnitude) openOfOriginal else magnitude
                // If the original is fully paid or overpaid, the open amount is zero or negative
                // and nothing is settled.
                if (open.isPositive) {
                    // Both items are settled for the same amount so the two sides stay balanced.
                    OpenItemService.settle(db = db, openItemId = original.id, amount = open, now = now)
                    // The credit note closes its own entry against it.
                    OpenItemService.settle(db = db, openItemId = creditItemId, amount = open, now = now)
                    open
                } else {
                    Money.zero(magnitude.currency)
                }
            } else {
                // No settlement unless the original open item is still open.
                Money.zero(magnitude.currency)
            }

        // The credit-note header gets its own settlement sum.
        if (applied.isPositive) {
            // A zero result leaves the credit-note header as it was.
            SalesRepository.updateSettlement(db, creditNote.id, applied, now)
        }

        // The corrected invoice gets the credited settlement.
        val originalDoc = SalesRepository.findHeaderById(db, corrected.id)!!
        // This runs even when applied is zero. Adding to the existing sum lets several credit
        // notes against one invoice accumulate.
        SalesRepository.updateSettlement(db, corrected.id, originalDoc.credited + applied, now)
        return applied
    }

    /**
     * Remove-payment gate for cancelled invoices: unassigning the customer
     * payment settles the open item of the storno credit note for the removed
     * amount instead.
     *
     * Only allowed while the refund of the credit-note entry has not yet been
     * paid out; otherwise [SalesRuleException]. On removal the storno credit note's
     * open item is settled for the removed payment amount and the `credited`
     * settlement sums of both documents are increased by it.
     */
    fun paymentRemovedFromCancelledInvoice(
        db: JalleTixDatabase,
        invoice: SalesDocument,
        amount: Money,
        now: Instant,
    ) {
        // Storno credit note of this invoice.
        val storno =
            checkNotNull(
                SalesRepository.finalizedCreditNotesFor(db, invoice.id)
                    .firstOrNull { it.stornoOfDocumentId == invoice.id },
            ) {
                // Throwing inside the lazy message lambda replaces the IllegalStateException of
                // checkNotNull with the rule exception.
                throw SalesRuleException(
                    what = "Aufheben nicht möglich.",
                    why =
                        "${invoice.number} ist storniert, aber die Stornogutschrift wurde nicht gefunden.",
                    action = "Die Zuordnung bleibt bestehen; bitte Support kontaktieren.",
                )
            }
        val creditItem = db.accountingQueries.selectOpenItemBySalesDocument(storno.id).executeAsOneOrNull()

        // The remaining refund is taken as a magnitude because the credit-note item carries a
        // negative amount. A missing item yields zero and fails the gate below.
        val openForRefund =
            creditItem?.let { it.original_amount.minus(it.paid_amount).abs() }
                ?: Money.zero(amount.currency)
        // The removed amount must fit in the unrefunded part. For example, with 60 still open,
        // removing 80 throws.
        if (creditItem == null || creditItem.status !in OPEN_STATES || openForRefund < amount) {
            throw SalesRuleException(
                what = "Aufheben nicht möglich.",
                why =
                    "${invoice.number} ist storniert und die Erstattung der Stornogutschrift " +
                        "${storno.number} ist bereits (teilweise) ausgezahlt.",
                action = "Zuerst die Zuordnung der Erstattung im Bankabgleich aufheben.",
            )
        }

        // Settle the credit-note open item for the removed amount and raise the settlement sums.
        OpenItemService.settle(db = db, openItemId = creditItem.id, amount = amount, now = now)
        // Both settlement sums rise by the same amount as the settled credit-note item.
        SalesRepository.updateSettlement(db, storno.id, storno.credited + amount, now)
        SalesRepository.updateSettlement(db, invoice.id, invoice.credited + amount, now)
    }

    /**
     * Payment requests (Abschlagsrechnungen) of the order become prepaid
     * deductions on the final invoice: per tax block of the request its net
     * and VAT, reduced by the matching blocks of its finalized credit notes.
     * Blocks that net to zero yield no deduction.
     */
    fun prepaidDeductionsFor(db: JalleTixDatabase, orderId: String): List<PrepaidDeduction> =
        SalesRepository.abschlaegeForOrder(db, orderId).flatMap { ab ->
            // Blocks match on category, rate and tax code.
            val creditRows =
                SalesRepository.finalizedCreditNotesFor(db, ab.id).flatMap { it.taxSummary }
            // mapNotNull drops the blocks that net to zero.
            ab.taxSummary.mapNotNull { row ->
                val fromCredits =
                    creditRows.filter {
                        it.vatCategory == row.vatCategory &&
                            it.vatRate == row.vatRate && it.taxCode == row.taxCode
                    }
                // For example, a request with net 1000 and VAT 190, against credit notes with net
                // 200 and VAT 38, gives a deduction of 800 net and 152 VAT.
                val net = fromCredits.fold(row.netBasis) { acc, r -> acc - r.netBasis }
                val vat = fromCredits.fold(row.vatAmount) { acc, r -> acc - r.vatAmount }
                if (net.isZero && vat.isZero) {
                    null
                } else {
                    // A request without a number is labelled by its id.
                    PrepaidDeduction(
                        invoiceNumber = ab.number ?: ab.id,
                        issueDate = ab.issueDate,
                        vatCategory = row.vatCategory,
                        vatRate = row.vatRate,
                        netAmount = net,
                        vatAmount = vat,
                        taxCode = row.taxCode,
                    )
                }
            }
        }

    /**
     * The tax buckets of the final invoice *including* the prepaid deductions:
     * a deduction is subtracted from the bucket with the same category/rate/code,
     * or added as its own negative bucket if there is none. Buckets that net to
     * zero are dropped.
     */
    fun postingTaxLines(
        doc: SalesDocument,
        deductions: List<PrepaidDeduction>,
    ): List<TaxLine> {
        val lines =
            doc.taxSummary.map {
                TaxLine(
                    vatCategory = it.vatCategory,
                    rate = it.vatRate,
                    netBasis = it.netBasis,
                    vatAmount = it.vatAmount,
                    taxCode = it.taxCode,
                )
            }.toMutableList()
        // Deductions are positive amounts and are subtracted from the matching bucket.
        for (d in deductions) {
            val existing =
                lines.indexOfFirst {
                    it.vatCategory == d.vatCategory && it.rate == d.vatRate && it.taxCode == d.taxCode
                }
            if (existing >= 0) {
                val line = lines[existing]
                lines[existing] =
                    line.copy(
                        netBasis = line.netBasis - d.netAmount,
                        vatAmount = line.vatAmount - d.vatAmount,
                    )
            } else {
                // An appended bucket is part of the search list, so a later deduction with the
                // same key reduces it further.
                lines +=
                    TaxLine(
                        vatCategory = d.vatCategory,
                        rate = d.vatRate,
                        netBasis = -d.netAmount,
                        vatAmount = -d.vatAmount,
                        taxCode = d.taxCode,
                    )
            }
        }
        // For example, a bucket of 1000/190 minus a deduction of 1000/190 is dropped.
        return lines.filterNot { it.netBasis.isZero && it.vatAmount.isZero }
    }
}
