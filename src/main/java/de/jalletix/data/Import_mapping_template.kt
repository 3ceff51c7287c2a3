/*
 * Holds one import mapping template row, with string fields and a created_at Instant kept as a
 * String column.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

data class Import_mapping_template(
    val id: String,
    val company_id: String,
    val entity_type: String,
    val name: String,
    val delimiter: String,
    val encoding: String,
    val mapping_json: String,
    val created_at: Instant,
) {
    /**
     * Supplies the SQLDelight ColumnAdapter that converts created_at between Instant and its
     * stored String form.
     */
    class Adapter(
        val created_atAdapter: ColumnAdapter<Instant, String>,
    )
}
