/*
 * Holds one audit event row as an immutable value, with a nested Adapter for its timestamp column.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

public data class Audit_event(
  public val id: String,
  public val company_id: String,
  public val ts: Instant,
  public val profile: String,
  public val entity_type: String,
  public val entity_id: String,
  public val operation: String,
  public val prev_state_hash: String?,
  public val new_state_hash: String?,
  public val metadata_json: String?,
  public val prev_audit_hash: String?,
  public val audit_hash: String,
  public val sequence: Long,
) {
  /**
   * Only ts has an adapter here, because the other columns are plain String, String? or Long.
   */
  public class Adapter(
    public val tsAdapter: ColumnAdapter<Instant, String>,
  )
}
