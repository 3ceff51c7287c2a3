/*
 * Carries one ledger line with its journal entry, position, account, optional counter account and
 * partner, and the entry's booking date and status alongside.
 */
package de.jalletix.data

import de.jalletix.core.money.Money

/**
 * Debit and credit are separate Money fields, so each line keeps both values rather than one
 * signed amount.
 */
public data class SelectAccountLedgerLines(
  public val id: String,
  public val journal_entry_id: String,
  public val position: Long,
  public val account_id: String,
  public val counter_account_id: String?,
  public val debit: Money,
  public val credit: Money,
  public val tax_code_id: String?,
  public val partner_type: String?,
  public val partner_id: String?,
  public val document_reference_type: String?,
  public val document_reference_id: String?,
  public val entry_booking_date: kotlinx.datetime.LocalDate,
  public val entry_status: String,
)
