package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlinx.datetime.LocalDate

/**
 * A recurring-document template. `sales_document_template_json` holds the
 * serialised document template; `next_run_date` is the next date it is due,
 * according to `interval`.
 */
data class Recurring_template(
    val id: String,
    val company_id: String,
    val name: String,
    val sales_document_template_json: String,
    val interval: String,
    val next_run_date: LocalDate,
    val active: Boolean,
    val last_generated_document_id: String?,
) {
    /**
     * Only next_run_date needs converting: it is stored as a String and read back as a LocalDate.
     */
    class Adapter(
        val next_run_dateAdapter: ColumnAdapter<LocalDate, String>,
    )
}
