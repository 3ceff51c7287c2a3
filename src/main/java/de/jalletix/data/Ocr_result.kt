/*
 * Value type for one extracted field of a document, holding its possibly absent value and a
 * confidence score.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

data class Ocr_result(
    val id: String,
    val document_id: String,
    val field_name: String,
    val field_value: String?,
    val confidence: Double,
    val created_at: Instant,
) {
    /**
     * Converts created_at between Instant and String.
     */
    public class Adapter(
        public val created_atAdapter: ColumnAdapter<Instant, String>,
    )
}
