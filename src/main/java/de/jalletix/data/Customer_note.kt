/*
 * Holds one note body tied to a customer and company, and Adapter converts its creation Instant to
 * and from stored text.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

public data class Customer_note(
  public val id: String,
  public val company_id: String,
  public val customer_id: String,
  public val body: String,
  public val created_at: Instant,
) {
  public class Adapter(
    public val created_atAdapter: ColumnAdapter<Instant, String>,
  )
}
