package de.jalletix.data

/**
 * A tag row: a name that is unique within its company.
 */
public data class Tag(
  public val id: String,
  public val company_id: String,
  public val name: String,
)
