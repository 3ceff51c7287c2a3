/*
 * For one bank account id, holds a Long balance plus total and open counts.
 */
package de.jalletix.data

public data class SelectBankBalancesByCompany(
  public val bank_account_id: String,
  public val balance_cents: Long,
  public val tx_count: Long,
  public val open_count: Long,
)
