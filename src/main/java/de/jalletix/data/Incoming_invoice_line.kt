/*
 * Holds one stored line of an incoming invoice with typed money values. Its Adapter supplies the
 * ColumnAdapters that convert those values to and from their stored columns.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate

/**
 * net and vat_amount are always present, while quantity, unit_price and vat_rate may be null.
 */
public data class Incoming_invoice_line(
  public val id: String,
  public val incoming_invoice_id: String,
  public val position: Long,
  public val description: String?,
  public val quantity: Quantity?,
  public val unit_code: String?,
  public val unit_price: UnitPrice?,
  public val net: Money,
  public val vat_rate: VatRate?,
  public val vat_amount: Money,
  public val account_id: String?,
  public val tax_code: String?,
) {
  /**
   * Quantity, UnitPrice and VatRate map to String columns; both Money fields map to Long columns
   * through separate adapters.
   */
  public class Adapter(
    public val quantityAdapter: ColumnAdapter<Quantity, String>,
    public val unit_priceAdapter: ColumnAdapter<UnitPrice, String>,
    public val netAdapter: ColumnAdapter<Money, Long>,
    public val vat_rateAdapter: ColumnAdapter<VatRate, String>,
    public val vat_amountAdapter: ColumnAdapter<Money, Long>,
  )
}
