/*
 * Row type for a company's numbering pattern per doc_type. Its Adapter converts updated_at between
 * Instant and stored String.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

data class Number_sequence(
  val id: String,
  val company_id: String,
  val doc_type: String,
  val pattern: String,
  val reset_yearly: Boolean,
  val updated_at: Instant,
) {
  public class Adapter(
    public val updated_atAdapter: ColumnAdapter<Instant, String>,
  )
}
