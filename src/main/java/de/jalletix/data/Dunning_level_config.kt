/*
 * Holds one dunning level configuration row, whose fee and interest columns pass through the
 * column adapters held in Adapter.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money

public data class Dunning_level_config(
  public val id: String,
  public val company_id: String,
  public val level: Long,
  public val name: String,
  public val fee_cents: Money,
  public val interest_percent: Decimal?,
  public val days_after_due: Long,
  public val text_template_id: String?,
) {
  /**
   * Money is stored as a Long column and Decimal as a String column.
   */
  public class Adapter(
    public val fee_centsAdapter: ColumnAdapter<Money, Long>,
    public val interest_percentAdapter: ColumnAdapter<Decimal, String>,
  )
}
