/*
 * Holds one allocation of a Money amount to a required sales document, optionally tied to a bank
 * transaction.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Money
import kotlin.time.Instant

data class Payment_allocation(
    val id: String,
    val sales_document_id: String,
    val bank_transaction_id: String?,
    val amount_cents: Money,
    val allocated_at: Instant,
    val payment_type: String,
    val manual_note: String?,
) {
    /**
     * Stores the amount as Long and the allocation time as String.
     */
    class Adapter(
        val amount_centsAdapter: ColumnAdapter<Money, Long>,
        val allocated_atAdapter: ColumnAdapter<Instant, String>,
    )
}
