/*
 * Holds one company tax period, keyed by type, year and number, with its status and when that
 * status changed.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

data class Tax_period(
    val id: String,
    val company_id: String,
    val period_type: String,
    val year: Long,
    val period_number: Long,
    val status: String,
    val status_changed_at: Instant?,
) {
    class Adapter(
        val status_changed_atAdapter: ColumnAdapter<Instant, String>
    )
}
