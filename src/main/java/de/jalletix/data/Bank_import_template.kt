/*
 * Holds one stored row of a company's bank-import settings, which may be tied to one bank account.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

data class Bank_import_template(
    val id: String,
    val company_id: String,
    val bank_account_id: String?,
    val name: String,
    val source_format: String,
    val column_mapping_json: String?,
    val delimiter: String?,
    val encoding: String?,
    val date_format: String?,
    val dialect_json: String?,
    val header_signature: String?,
    val created_at: Instant,
) {
    /**
     * Supplies the adapter that turns created_at into its stored String column and back.
     */
    class Adapter(
        val created_atAdapter: ColumnAdapter<Instant, String>,
    )
}
