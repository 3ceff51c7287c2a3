/*
 * Holds one registered company row with its database path, creation time and optional last-opened
 * time.
 */
package de.jalletix.registry

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

public data class Registered_company(
  public val id: String,
  public val name: String,
  public val db_path: String,
  public val created_at: Instant,
  public val last_opened_at: Instant?,
) {
  /**
   * Supplies the converters that store both Instant columns as strings.
   */
  public class Adapter(
    public val created_atAdapter: ColumnAdapter<Instant, String>,
    public val last_opened_atAdapter: ColumnAdapter<Instant, String>,
  )
}
