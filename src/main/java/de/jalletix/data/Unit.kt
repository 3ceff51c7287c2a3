/*
 * Holds one company's unit record, with custom and archived flags.
 */
package de.jalletix.data

public data class Unit(
  public val id: String,
  public val company_id: String,
  public val code: String,
  public val name: String,
  public val is_custom: Boolean,
  public val archived: Boolean,
)
