/*
 * Holds nullable debit and credit totals plus a line count that is never null.
 */
package de.jalletix.data

public data class SelectEntryTotalsCents(
  public val total_debit: Long?,
  public val total_credit: Long?,
  public val line_count: Long,
)
