/*
 * Immutable bank transaction record with booking date, Money amount, optional counterparty and
 * reference fields, and a required status.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

data class SelectIndexBankTransactions (
      val id: String,
      val booking_date: LocalDate,
      val amount_cents: Money,
      val counterparty_name: String?,
      val counterparty_iban: String?,
      val reference: String?,
      val end_to_end_reference: String?,
      val status: String,
)
