/*
 * Holds one payment row with the amount as Money and dates as typed values, where nullable ids can
 * link it to a sales document, incoming invoice, expense, bank transaction or journal entry.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Money
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

data class Payment(
    val id: String,
    val company_id: String,
    val sales_document_id: String?,
    val incoming_invoice_id: String?,
    val expense_id: String?,
    val bank_transaction_id: String?,
    val amount_cents: Money,
    val direction: String,
    val method: String,
    val journal_entry_id: String?,
    val note: String?,
    val paid_at: LocalDate,
    val created_at: Instant,
    val reversed_at: Instant?,
) {
    /**
     * Stores Money as Long, and the date and instants as String, when rows are read and written.
     */
    class Adapter(
        val amount_centsAdapter: ColumnAdapter<Money, Long>,
        val paid_atAdapter: ColumnAdapter<LocalDate, String>,
        val created_atAdapter: ColumnAdapter<Instant, String>,
        val reversed_atAdapter: ColumnAdapter<Instant, String>,
    )
}
