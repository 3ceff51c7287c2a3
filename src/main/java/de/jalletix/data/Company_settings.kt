/*
 * Carries one company's settings, with updated_at as a kotlin.time Instant.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

data class Company_settings(
  val company_id: String,
  val fiscal_year_start_month: Long,
  val ustva_interval: String,
  val backup_on_close: Boolean,
  val backup_interval: String,
  val backup_folder: String?,
  val backup_retention_count: Long,
  val language: String,
  val updated_at: Instant
) {
  /**
   * SQLDelight uses this ColumnAdapter to convert updated_at between Instant and its stored String
   * form.
   */
  class Adapter(
    val updated_atAdapter: ColumnAdapter<Instant, String>
  )
}
