/*
 * Holds one row linking a tag to an entity by type and id.
 */
package de.jalletix.data

public data class Entity_tag(
  public val tag_id: String,
  public val entity_type: String,
  public val entity_id: String,
)
