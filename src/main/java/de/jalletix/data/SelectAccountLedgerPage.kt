/*
 * Carries one ledger line with its booking date, texts and status. Debit and credit are Money
 * values, while the running balance is a plain Long. Only the reference may be null.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

public data class SelectAccountLedgerPage(
  public val line_id: String,
  public val entry_id: String,
  public val booking_date: LocalDate,
  public val reference: String?,
  public val description: String,
  public val status: String,
  public val debit: Money,
  public val credit: Money,
  public val running_balance_cents: Long,
)
