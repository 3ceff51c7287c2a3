/*
 * Holds one ranked search hit with the same four nullable columns.
 */
package de.jalletix.data

public data class SearchRanked(
  public val entity_type: String?,
  public val entity_id: String?,
  public val title: String?,
  public val body: String?,
)
