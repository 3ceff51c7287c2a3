/*
 * Holds one customer record as an immutable value. Company, number, type, country, language,
 * currency, tax handling and archive state are required, while contact, address ids, tax ids and
 * invoicing details may be null. The nested Adapter supplies the conversions for storing its two
 * timestamps as text.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

public data class Customer(
  public val id: String,
  public val company_id: String,
  public val customer_number: String,
  public val type: String,
  public val company_name: String?,
  public val first_name: String?,
  public val last_name: String?,
  public val billing_address_id: String?,
  public val shipping_address_id: String?,
  public val email: String?,
  public val phone: String?,
  public val website: String?,
  public val vat_id: String?,
  public val tax_number: String?,
  public val country_code: String,
  public val language: String,
  public val currency: String,
  public val payment_terms_days: Long?,
  public val tax_handling: String,
  public val leitweg_id: String?,
  public val invoice_format: String?,
  public val notes: String?,
  public val archived: Boolean,
  public val merged_into_id: String?,
  public val created_at: Instant,
  public val updated_at: Instant,
) {
  /**
   * Each ColumnAdapter maps an Instant to the String stored in its column and back, one for each
   * timestamp field.
   */
  public class Adapter(
    public val created_atAdapter: ColumnAdapter<Instant, String>,
    public val updated_atAdapter: ColumnAdapter<Instant, String>,
  )
}
