/*
 * Holds one bucket label with its outstanding Long total and item count.
 */
package de.jalletix.data

public data class SelectAgingBucketsCents(
  public val bucket: String,
  public val outstanding: Long,
  public val item_count: Long,
)
