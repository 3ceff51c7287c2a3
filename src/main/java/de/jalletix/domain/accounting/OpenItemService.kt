package de.jalletix.domain.accounting

import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.money.Money
import de.jalletix.data.Open_item
import de.jalletix.data.adapter.MoneyCentsAdapter
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlin.time.Instant

/**
 * Creation, aging and settlement of open items. Settling runs in one
 * transaction and is guarded against concurrent changes of the same item.
 */
object OpenItemService {

    /** An invoiced open item for a customer. */
    fun createFromSalesInvoice(
        db: JalleTixDatabase,
        companyId: String,
        customerId: String,
        salesDocumentId: String,
        amount: Money,
        dueDate: LocalDate?,
        now: Instant,
    ): String = create(
        db, companyId, OpenItemPartyType.CUSTOMER, customerId,
        salesDocumentId = salesDocumentId, incomingInvoiceId = null,
        amount = amount, dueDate = dueDate, now = now,
    )

    /** An invoiced open item for a supplier. */
    fun createFromIncomingInvoice(
        db: JalleTixDatabase,
        companyId: String,
        supplierId: String,
        incomingInvoiceId: String,
        amount: Money,
        dueDate: LocalDate?,
        now: Instant,
    ): String = create(
        db, companyId, OpenItemPartyType.SUPPLIER, supplierId,
        salesDocumentId = null, incomingInvoiceId = incomingInvoiceId,
        amount = amount, dueDate = dueDate, now = now,
    )

    /**
     * A customer credit: recorded as a customer open item with the negated
     * (positive) [amount], without a linked document and without a due date.
     */
    fun createCustomerCredit(
        db: JalleTixDatabase,
        companyId: String,
        customerId: String,
        amount: Money,
        now: Instant,
    ): String {
        // The caller passes the credit as positive, and it is stored negated. That negative sign
        // is what marks a credit in settlement.
        require(amount.isPositive) { "a customer credit needs a positive amount" }
        return create(
            db, companyId, OpenItemPartyType.CUSTOMER, customerId,
            salesDocumentId = null, incomingInvoiceId = null,
            amount = -amount, dueDate = null, now = now,
        )
    }

    private fun create(
        db: JalleTixDatabase,
        companyId: String,
        partyType: OpenItemPartyType,
        partyId: String,
        salesDocumentId: String?,
        incomingInvoiceId: String?,
        amount: Money,
        dueDate: LocalDate?,
        now: Instant,
    ): String {
        // Zero is rejected because the sign of the amount decides which way settlement moves
        // paid_amount.
        require(!amount.isZero) { "an open item needs a non-zero amount" }
        val id = IdGenerator.newId()
        // Every item starts with nothing paid, in the item's own currency, and with status OPEN.
        db.accountingQueries.insertOpenItem(
            id = id, companyId = companyId, partyType = partyType.name, partyId = partyId,
            salesDocumentId = salesDocumentId, incomingInvoiceId = incomingInvoiceId,
            originalAmount = amount, paidAmount = Money.zero(amount.currency),
            dueDate = dueDate, status = OpenItemStatus.OPEN.name,
            createdAt = now, updatedAt = now,
        )
        return id
    }

    /**
     * Applies [amount] to the open item and returns the updated item.
     * Use [settleWithResult] to also learn the applied amount and any excess.
     */
    fun settle(
        db: JalleTixDatabase,
        openItemId: String,
        amount: Money,
        now: Instant,
        overpayment: OverpaymentHandling = OverpaymentHandling.REJECT,
    ): Open_item = settleWithResult(
        db, openItemId, amount, now, overpayment = overpayment,
    ).item

    /**
     * Applies [amount] to the open item within one transaction.
     *
     * The amount must be positive; on a negative item (a customer credit) it
     * reduces the paid amount instead of increasing it. Unknown, paid or
     * cancelled items are rejected. An amount exceeding the outstanding amount
     * is rejected under [OverpaymentHandling.REJECT]; under
     * [OverpaymentHandling.CLAMP] only the outstanding amount is applied and
     * the rest is returned as excess.
     */
    fun settleWithResult(
        db: JalleTixDatabase,
        openItemId: String,
        amount: Money,
        now: Instant,
        overpayment: OverpaymentHandling = OverpaymentHandling.REJECT,
    ): SettlementResult = TransactionRunner.runAtomic(db) {
        // Zero and negative amounts are rejected. Direction comes from the item's sign, never from
        // the payment's sign.
        if (!amount.isPositive) {
            throw SettlementException("payment amount must be positive, was $amount")
        }
        val item = db.accountingQueries.selectOpenItemById(openItemId).executeAsOneOrNull()
            ?: throw SettlementException("open item $openItemId does not exist")
        // valueOf throws IllegalArgumentException for a status string that is no OpenItemStatus
        // constant.
        val status = OpenItemStatus.valueOf(item.status)
        // OPEN, PARTIALLY_PAID and OVERDUE items can all still be settled.
        if (status == OpenItemStatus.PAID || status == OpenItemStatus.CANCELLED) {
            throw SettlementException("open item $openItemId is $status and cannot be settled")
        }
        val negative = item.original_amount.isNegative
        // Taking the absolute value gives the open amount for either sign. Original 100.00 with
        // paid 30.00 leaves 70.00, and original -50.00 with paid -20.00 leaves 30.00.
        val outstanding = (item.original_amount - item.paid_amount).abs()

        val applied: Money
        val excess: Money
        // A payment equal to the outstanding amount is not an overpayment. It settles the item
        // completely.
        if (amount > outstanding) {
            when (overpayment) {
                OverpaymentHandling.REJECT -> throw SettlementException(
                    "payment $amount exceeds the outstanding $outstanding - handle the overpayment explicitly",
                )
                OverpaymentHandling.CLAMP -> {
                    applied = outstanding
                    // Outstanding 70.00 with a payment of 100.00 applies 70.00 and returns 30.00
                    // as excess.
                    excess = amount - outstanding
                }
            }
        } else {
            applied = amount
            excess = Money.zero(amount.currency)
        }
        // A negative item is a customer credit, so paying it moves paid_amount down toward the
        // negative original. For example, original -50.00, paid 0 and amount 20.00 give paid
        // -20.00, which leaves 30.00 outstanding.
        val newPaid = if (negative) item.paid_amount - applied else item.paid_amount + applied
        // Applied never exceeds outstanding, so newPaid stops at the original amount. Only exact
        // equality marks the item PAID.
        val newStatus = if (newPaid == item.original_amount) OpenItemStatus.PAID else OpenItemStatus.PARTIALLY_PAID
        // Guarded on the paid_amount read above - a concurrent settlement
        // changes the row and then matches no row.
        val updated = db.accountingQueries.updateOpenItemPaymentGuarded(
            paidAmount = newPaid,
            status = newStatus.name,
            updatedAt = now,
            id = openItemId,
            expectedPaidAmount = item.paid_amount,
        ).value
        // Zero matched rows means paid_amount is no longer the value read above, so nothing is
        // applied and the caller has to retry.
        if (updated != 1L) {
            throw SettlementException("open item $openItemId changed concurrently - retry")
        }
        // The item is read again so the result shows the row as stored after the update.
        SettlementResult(
            item = db.accountingQueries.selectOpenItemById(openItemId).executeAsOne(),
            applied = applied,
            excess = excess,
        )
    }

    /** Cancels an open item. */
    fun cancel(db: JalleTixDatabase, openItemId: String, now: Instant) {
        db.accountingQueries.cancelOpenItem(updatedAt = now, id = openItemId)
    }

    /** A customer's or supplier's open items. */
    fun openItemsByParty(
        db: JalleTixDatabase,
        companyId: String,
        partyType: OpenItemPartyType,
        partyId: String,
        limit: Long = 100,
        offset: Long = 0,
    ): List<Open_item> = db.accountingQueries
        .selectOpenItemsByParty(companyId, partyType.name, partyId, limit, offset).executeAsList()

    /** All open items of one party type. */
    fun openItems(
        db: JalleTixDatabase,
        companyId: String,
        partyType: OpenItemPartyType,
        limit: Long = 100,
        offset: Long = 0,
    ): List<Open_item> = db.accountingQueries
        .selectOpenItemsByCompanyAndType(companyId, partyType.name, limit, offset).executeAsList()

    /** Aging buckets as of [asOf]; buckets without items report zero. */
    fun agingBuckets(
        db: JalleTixDatabase,
        companyId: String,
        partyType: OpenItemPartyType,
        asOf: LocalDate,
    ): AgingReport {
        // asOf is passed in ISO form (yyyy-MM-dd), as produced by LocalDate.toString.
        val rows = db.accountingQueries.selectAgingBucketsCents(
            asOf = asOf.toString(), companyId = companyId, partyType = partyType.name,
        ).executeAsList()
        // Every bucket is pre-filled so buckets without rows report zero. A row replaces the value
        // rather than adding to it, so with duplicate bucket rows the last one wins.
        val amounts = AgingBucket.entries.associateWith { Money.zero() }.toMutableMap()
        val counts = AgingBucket.entries.associateWith { 0L }.toMutableMap()
        for (row in rows) {
            // An unknown bucket string makes valueOf throw IllegalArgumentException.
            val bucket = AgingBucket.valueOf(row.bucket)
            // The query sums amounts in cents, so the sum is decoded back into Money here.
            amounts[bucket] = MoneyCentsAdapter.decode(row.outstanding)
            counts[bucket] = row.item_count
        }
        return AgingReport(amounts, counts)
    }

    /**
     * Open items of one party type enriched with document number, issue date
     * and party name. The days overdue are computed against [asOf]; a missing
     * due date counts as not overdue.
     */
    fun enrichedOpenItems(
        db: JalleTixDatabase,
        companyId: String,
        partyType: OpenItemPartyType,
        asOf: LocalDate,
        limit: Long = 100,
        offset: Long = 0,
    ): List<OpenItemRow> = db.accountingQueries
        .selectOpenItemsEnriched(companyId, partyType.name, limit, offset)
        .executeAsList()
        .map { row ->
            val item = Open_item(
                id = row.id,
                company_id = row.company_id,
                party_type = row.party_type,
                party_id = row.party_id,
                sales_document_id = row.sales_document_id,
                incoming_invoice_id = row.incoming_invoice_id,
                original_amount = row.original_amount,
                paid_amount = row.paid_amount,
                due_date = row.due_date,
                status = row.status,
                created_at = row.created_at,
                updated_at = row.updated_at,
            )
            // daysUntil counts from the due date to asOf. A due date ten days before asOf gives
            // 10, and due dates after asOf are clamped to 0.
            OpenItemRow(
                item = item,
                documentNumber = row.document_number,
                issueDate = row.issue_date,
                partnerName = row.party_name,
                outstanding = (row.original_amount - row.paid_amount).abs(),
                daysOverdue = row.due_date?.daysUntil(asOf)?.coerceAtLeast(0) ?: 0,
            )
        }

    /** Total number of rows [enrichedOpenItems] can return across all pages. */
    fun countEnrichedOpenItems(
        db: JalleTixDatabase,
        companyId: String,
        partyType: OpenItemPartyType,
    ): Long = db.accountingQueries
        .countOpenItemsEnriched(companyId, partyType.name)
        .executeAsOne()
}
