/*
 * Describes one catalog item row, tied to a company by company_id, with optional SKU, unit, VAT
 * code and revenue and cost accounts.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.UnitPrice
import kotlin.time.Instant

data class Catalog_item(
  val id: String,
  val company_id: String,
  val sku: String?,
  val name: String,
  val description: String?,
  val item_type: String,
  val unit_id: String?,
  val net_price: UnitPrice,
  val vat_code_id: String?,
  val revenue_account_id: String?,
  val cost_account_id: String?,
  val active: Boolean,
  val notes: String?,
  val created_at: Instant,
  val updated_at: Instant,
) {
  /**
   * Bundles the adapters that convert net_price and both timestamps to and from their String
   * database columns.
   */
  class Adapter(
    val net_priceAdapter: ColumnAdapter<UnitPrice, String>,
    val created_atAdapter: ColumnAdapter<Instant, String>,
    val updated_atAdapter: ColumnAdapter<Instant, String>,
  )
}
