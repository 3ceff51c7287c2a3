/*
 * Holds one result row: a status with its count and total in cents.
 */
package de.jalletix.data

public data class QuoteStatsInRange(
  public val status: String,
  public val cnt: Long,
  public val total_cents: Double,
)
