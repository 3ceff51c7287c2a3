/*
 * Holds one backup record as an immutable value, with its file path, size, versions and checksum.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

public data class Backup_metadata(
  public val id: String,
  public val company_id: String,
  public val file_path: String,
  public val created_at: Instant,
  public val size_bytes: Long,
  public val app_version: String,
  public val schema_version: Long,
  public val checksum: String,
) {
  /**
   * Supplies the ColumnAdapter that converts created_at between Instant and its stored String.
   */
  public class Adapter(
    public val created_atAdapter: ColumnAdapter<Instant, String>,
  )
}
