/*
 * Holds one user profile row; initials may be null.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

public data class User_profile(
  public val id: String,
  public val display_name: String,
  public val initials: String?,
  public val is_local_default: Boolean,
  public val created_at: Instant,
) {
  /**
   * Converts created_at between Instant and its stored String form.
   */
  public class Adapter(
    public val created_atAdapter: ColumnAdapter<Instant, String>,
  )
}
