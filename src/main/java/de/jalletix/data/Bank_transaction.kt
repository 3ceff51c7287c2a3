/*
 * Holds one stored bank transaction row. It may be linked to the import that produced it and
 * always carries a fingerprint and a status.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Money
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

data class Bank_transaction(
    val id: String,
    val bank_account_id: String,
    val bank_import_id: String?,
    val booking_date: LocalDate,
    val value_date: LocalDate?,
    val amount_cents: Money,
    val currency: String,
    val counterparty_name: String?,
    val counterparty_iban: String?,
    val reference: String?,
    val end_to_end_reference: String?,
    val external_transaction_id: String?,
    val fingerprint: String,
    val status: String,
    val created_at: Instant,
) {
    /**
     * Each adapter maps a typed field to its stored form. The dates and created_at are stored as
     * String and amount_cents as Long through Money. The value_date adapter runs only on non-null
     * values.
     */
    class Adapter(
        val booking_dateAdapter: ColumnAdapter<LocalDate, String>,
        val value_dateAdapter: ColumnAdapter<LocalDate, String>,
        val amount_centsAdapter: ColumnAdapter<Money, Long>,
        val created_atAdapter: ColumnAdapter<Instant, String>,
    )
}
