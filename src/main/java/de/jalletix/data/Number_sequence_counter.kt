/*
 * Plain value type for one counter row, with an adapter for its timestamp column.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

data class Number_sequence_counter(
    val company_id: String,
    val doc_type: String,
    val year: Long,
    val next_number: Long,
    val updated_at: Instant,
) {
    /**
     * Maps updated_at between Instant and its stored String form.
     */
    public class Adapter(
        public val updated_atAdapter: ColumnAdapter<Instant, String>,
    )
}
