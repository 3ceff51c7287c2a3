/*
 * Immutable pairing of a month key with its inflow and outflow, both Long.
 */
package de.jalletix.data

public data class SelectCashFlowByMonth(
  public val `month_key`: String,
  public val inflow: Long,
  public val outflow: Long,
)
