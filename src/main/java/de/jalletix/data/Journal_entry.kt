/*
 * Holds one journal entry row as an immutable value; rows of Journal_entry_line point back to it
 * through their journal_entry_id.
 */
package de.jalletix.data

data class Journal_entry(
    val id: String,
    val company_id: String,
    val booking_date: kotlinx.datetime.LocalDate,
    val document_date: kotlinx.datetime.LocalDate,
    val description: String,
    val reference: String?,
    val source_entity_type: String?,
    val source_entity_id: String?,
    val status: String,
    val currency: String,
    val reverses_entry_id: String?,
    val created_at: kotlin.time.Instant,
    val finalized_at: kotlin.time.Instant?,
    val hash: String?,
    val reviewed: Boolean,
) {
    /**
     * Supplies the SQLDelight column adapters for the two LocalDate fields and the two Instant
     * fields, each stored as a String; all other fields are read without conversion.
     */
    class Adapter(
        val booking_dateAdapter: app.cash.sqldelight.ColumnAdapter<kotlinx.datetime.LocalDate, kotlin.String>,
        val document_dateAdapter: app.cash.sqldelight.ColumnAdapter<kotlinx.datetime.LocalDate, kotlin.String>,
        val created_atAdapter: app.cash.sqldelight.ColumnAdapter<kotlin.time.Instant, kotlin.String>,
        val finalized_atAdapter: app.cash.sqldelight.ColumnAdapter<kotlin.time.Instant, kotlin.String>,
    )
}
