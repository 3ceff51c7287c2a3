/*
 * Holds one sales line row with its amounts as typed money values, plus the SQLDelight adapters
 * that store those values as String or Long columns and read them back.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate

/**
 * Fields mirror the columns one to one; catalog_item_id, description, unit_code and the discount
 * and VAT fields may be null, while the net, tax and gross amounts may not.
 */
public data class Sales_line(
  public val id: String,
  public val sales_document_id: String,
  public val position: Long,
  public val catalog_item_id: String?,
  public val line_type: String,
  public val name: String,
  public val description: String?,
  public val quantity: Quantity,
  public val unit_code: String?,
  public val unit_price: UnitPrice,
  public val discount_percent: Decimal?,
  public val discount_amount_cents: Money?,
  public val net_cents: Money,
  public val vat_category: String?,
  public val vat_rate: VatRate?,
  public val tax_amount_cents: Money,
  public val gross_cents: Money,
  public val item_kind: String?,
) {
  /**
   * Each adapter maps a typed value to its stored form: money amounts to Long, while quantity,
   * unit price, discount percent and VAT rate go to String.
   */
  public class Adapter(
    public val quantityAdapter: ColumnAdapter<Quantity, String>,
    public val unit_priceAdapter: ColumnAdapter<UnitPrice, String>,
    public val discount_percentAdapter: ColumnAdapter<Decimal, String>,
    public val discount_amount_centsAdapter: ColumnAdapter<Money, Long>,
    public val net_centsAdapter: ColumnAdapter<Money, Long>,
    public val vat_rateAdapter: ColumnAdapter<VatRate, String>,
    public val tax_amount_centsAdapter: ColumnAdapter<Money, Long>,
    public val gross_centsAdapter: ColumnAdapter<Money, Long>,
  )
}
