/*
 * Row type for a company's schema migration record. Its Adapter converts applied_at between
 * Instant and stored String.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

data class Migration_metadata(
  val id: String,
  val company_id: String,
  val from_version: Long,
  val to_version: Long,
  val applied_at: Instant,
  val backup_path: String?,
  val success: Boolean,
) {
  public class Adapter(
    public val applied_atAdapter: ColumnAdapter<Instant, String>,
  )
}
