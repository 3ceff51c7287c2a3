/*
 * Holds one stored incoming invoice as an immutable value, with a nested adapter set that converts
 * its dates, amounts and timestamps to and from stored strings and longs.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Money
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Fields ending in _id are plain strings, and every field typed with ? may be null in a row.
 */
data class Incoming_invoice (
    val id: String,
    val company_id: String,
    val supplier_id: String?,
    val invoice_number: String?,
    val invoice_date: LocalDate,
    val due_date: LocalDate?,
    val net: Money,
    val vat: Money,
    val gross: Money,
    val currency: String,
    val category_account_id: String?,
    val payment_status: String,
    val document_id: String?,
    val source: String,
    val einvoice_format: String?,
    val buyer_reference: String?,
    val validation_report_json: String?,
    val notes: String?,
    val journal_entry_id: String?,
    val created_at: Instant,
    val updated_at: Instant,
) {

    /**
     * Money columns convert through Long, while LocalDate and Instant columns convert through
     * String; the due_date adapter has the same type as the invoice_date one.
     */
    class Adapter(
        val invoice_dateAdapter: ColumnAdapter<LocalDate, String>,
        val due_dateAdapter: ColumnAdapter<LocalDate, String>,
        val netAdapter: ColumnAdapter<Money, Long>,
        val vatAdapter: ColumnAdapter<Money, Long>,
        val grossAdapter: ColumnAdapter<Money, Long>,
        val created_atAdapter: ColumnAdapter<Instant, String>,
        val updated_atAdapter: ColumnAdapter<Instant, String>,
    )
}
