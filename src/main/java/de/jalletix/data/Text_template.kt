/*
 * Holds one company's text template row; applies_to_doc_type and its nullable type allow a
 * template with no document type.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

public data class Text_template(
  public val id: String,
  public val company_id: String,
  public val kind: String,
  public val name: String,
  public val body: String,
  public val applies_to_doc_type: String?,
  public val is_default: Boolean,
  public val created_at: Instant,
  public val updated_at: Instant,
) {
  /**
   * Supplies the ColumnAdapters that convert each Instant timestamp to and from its String
   * database column.
   */
  public class Adapter(
    public val created_atAdapter: ColumnAdapter<Instant, String>,
    public val updated_atAdapter: ColumnAdapter<Instant, String>,
  )
}
