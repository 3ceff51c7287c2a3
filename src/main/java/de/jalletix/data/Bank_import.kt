/*
 * Holds one bank-import row, recording a file imported into a bank account with its row, imported
 * and duplicate counts, status, optional booking-date range and undo time, plus adapters for its
 * timestamp and date columns.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

data class Bank_import(
    val id: String,
    val bank_account_id: String,
    val source_format: String,
    val file_name: String,
    val imported_at: Instant,
    val template_id: String?,
    val row_count: Long,
    val imported_count: Long,
    val duplicate_count: Long,
    val status: String,
    val document_id: String?,
    val undone_at: Instant?,
    val first_booking_date: LocalDate?,
    val last_booking_date: LocalDate?,
) {
    /**
     * All four adapters store their Instant or LocalDate values as String; the Long counts and
     * String fields need no adapter.
     */
    public class Adapter(
        public val imported_atAdapter: ColumnAdapter<Instant, String>,
        public val undone_atAdapter: ColumnAdapter<Instant, String>,
        public val first_booking_dateAdapter: ColumnAdapter<LocalDate, String>,
        public val last_booking_dateAdapter: ColumnAdapter<LocalDate, String>,
    )
}
