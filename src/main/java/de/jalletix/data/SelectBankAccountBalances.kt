/*
 * Describes one bank account with a Long current balance; only the bank name and IBAN may be null.
 */
package de.jalletix.data

public data class SelectBankAccountBalances(
  public val id: String,
  public val name: String,
  public val bank_name: String?,
  public val iban: String?,
  public val current_balance_cents: Long,
)
