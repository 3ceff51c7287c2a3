/*
 * Immutable journal entry record; total_debit is a raw Long, not Money.
 */
package de.jalletix.data

import kotlinx.datetime.LocalDate

data class SelectIndexJournalEntries(
  val id: String,
  val booking_date: LocalDate,
  val description: String,
  val reference: String?,
  val status: String,
  val total_debit: Long,
)
