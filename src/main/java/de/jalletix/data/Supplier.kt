/*
 * Holds one supplier record as an immutable value, with a nested holder for the adapters that
 * convert its two timestamp columns between Instant and the stored String.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

/**
 * Equality, hashing and copy() cover all 22 properties, so copy(archived = true) yields a new
 * record and leaves the original unchanged.
 */
public data class Supplier(
  public val id: String,
  public val company_id: String,
  public val supplier_number: String,
  public val name: String,
  public val address_id: String?,
  public val email: String?,
  public val phone: String?,
  public val website: String?,
  public val vat_id: String?,
  public val tax_number: String?,
  public val country_code: String,
  public val iban: String?,
  public val bic: String?,
  public val bank_name: String?,
  public val payment_terms_days: Long?,
  public val default_expense_account_id: String?,
  public val vat_default_tax_code_id: String?,
  public val notes: String?,
  public val archived: Boolean,
  public val merged_into_id: String?,
  public val created_at: Instant,
  public val updated_at: Instant,
) {
  /**
   * Only the two Instant columns need adapters here; each one decodes a stored String into an
   * Instant and encodes it back.
   */
  public class Adapter(
    public val created_atAdapter: ColumnAdapter<Instant, String>,
    public val updated_atAdapter: ColumnAdapter<Instant, String>,
  )
}
