/*
 * Holds an account's id, number and name, with the number kept as a String.
 */
package de.jalletix.data

public data class SelectExpenseAccountsForCompany(
  public val id: String,
  public val number: String,
  public val name: String,
)
