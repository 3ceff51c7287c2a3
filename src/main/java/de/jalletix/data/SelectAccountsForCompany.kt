/*
 * Pairs an account id with its number and name, all non-null strings.
 */
package de.jalletix.data

public data class SelectAccountsForCompany(
  public val id: String,
  public val number: String,
  public val name: String,
)
