/*
 * Value type for one open item of a company, linking a party to an optional sales document or
 * incoming invoice, with amounts, due date and status; its Adapter converts the typed columns.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Money
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

data class Open_item(
    val id: String,
    val company_id: String,
    val party_type: String,
    val party_id: String,
    val sales_document_id: String?,
    val incoming_invoice_id: String?,
    val original_amount: Money,
    val paid_amount: Money,
    val due_date: LocalDate?,
    val status: String,
    val created_at: Instant,
    val updated_at: Instant,
) {
    /**
     * Money amounts are stored as Long, while dates and instants are stored as String.
     */
    public class Adapter(
        public val original_amountAdapter: ColumnAdapter<Money, Long>,
        public val paid_amountAdapter: ColumnAdapter<Money, Long>,
        public val due_dateAdapter: ColumnAdapter<LocalDate, String>,
        public val created_atAdapter: ColumnAdapter<Instant, String>,
        public val updated_atAdapter: ColumnAdapter<Instant, String>,
    )
}
