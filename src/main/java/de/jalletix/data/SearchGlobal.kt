/*
 * Holds one global search hit whose four columns may all be null.
 */
package de.jalletix.data

public data class SearchGlobal(
  public val entity_type: String?,
  public val entity_id: String?,
  public val title: String?,
  public val body: String?,
)
