package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Money
import kotlin.time.Instant

/**
 * Where one bank-transaction line went. `target_type`/`target_id` name the target;
 * `journal_entry_id` links to a journal entry when the allocation has one.
 * `reversed_at`/`reversal_entry_id` record a reversal of the allocation.
 */
data class Reconciliation_allocation(
    val id: String,
    val bank_transaction_id: String,
    val target_type: String,
    val target_id: String?,
    val amount_cents: Money,
    val journal_entry_id: String?,
    val link_only: Boolean,
    val reversed_at: Instant?,
    val reversal_entry_id: String?,
    val note: String?,
    val created_at: Instant,
) {
    /**
     * Column conversions for this row: the Money amount is stored as a Long, and both timestamps
     * as Strings. Fields without an adapter here are read as stored.
     */
    class Adapter(
        val amount_centsAdapter: ColumnAdapter<Money, Long>,
        val reversed_atAdapter: ColumnAdapter<Instant, String>,
        val created_atAdapter: ColumnAdapter<Instant, String>,
    )
}
