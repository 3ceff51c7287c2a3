/*
 * Holds one expense record in a single value: gross, VAT and net amounts as Money, optional links
 * to accounts, document and journal entry, timestamps, and an optional account number and name.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * As a data class, equality, hashCode and copy cover all nineteen properties, including the
 * trailing account fields.
 */
data class SelectExpensesPage(
  val id: String,
  val company_id: String,
  val date: LocalDate,
  val merchant: String?,
  val description: String?,
  val gross: Money,
  val vat: Money,
  val net: Money,
  val vat_rate: VatRate?,
  val payment_method: String,
  val payment_account_id: String?,
  val category_account_id: String?,
  val document_id: String?,
  val journal_entry_id: String?,
  val notes: String?,
  val created_at: Instant,
  val updated_at: Instant,
  val account_number: String?,
  val account_name: String?,
)
