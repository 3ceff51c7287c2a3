/*
 * For one month key string, holds inflow and outflow as separate Long totals.
 */
package de.jalletix.data

public data class SelectBankFlowByMonth(
  public val month_key: String,
  public val inflow: Long,
  public val outflow: Long,
)
