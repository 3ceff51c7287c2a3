/*
 * Pairs a target type label with a Long count.
 */
package de.jalletix.data

public data class SelectAllocationHistoryByCounterparty(
  public val target_type: String,
  public val cnt: Long,
)
