/*
 * Holds one VAT total row tied to a sales document, with an Adapter for its typed rate and
 * amounts.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate

public data class Invoice_tax_summary(
  public val id: String,
  public val sales_document_id: String,
  public val vat_category: String,
  public val vat_rate: VatRate,
  public val net_basis_cents: Money,
  public val vat_amount_cents: Money,
  public val exemption_reason: String?,
  public val tax_code: String?,
) {
  /**
   * VatRate is stored as String and both Money amounts as Long; the other columns need no adapter.
   */
  public class Adapter(
    public val vat_rateAdapter: ColumnAdapter<VatRate, String>,
    public val net_basis_centsAdapter: ColumnAdapter<Money, Long>,
    public val vat_amount_centsAdapter: ColumnAdapter<Money, Long>,
  )
}
