package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

/**
 * A snapshot of a computed report, stored as `data_json`. `period_id` links the
 * period the report covers, when applicable (NULL otherwise). `hash` is optional.
 */
data class Report_snapshot(
    val id: String,
    val company_id: String,
    val report_type: String,
    val period_id: String?,
    val generated_at: Instant,
    val data_json: String,
    val hash: String?,
) {
    /**
     * generated_at is stored as a String and converted to an Instant. No other column here has an
     * adapter.
     */
    class Adapter(
        val generated_atAdapter: ColumnAdapter<Instant, String>,
    )
}
