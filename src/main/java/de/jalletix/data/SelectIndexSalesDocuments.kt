/*
 * Immutable sales document record: type, status, issue date, Money grand total and amount due,
 * plus nullable number, notes and customer details.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

data class SelectIndexSalesDocuments(
  val id: String,
  val doc_type: String,
  val status: String,
  val number: String?,
  val issue_date: LocalDate,
  val grand_total_cents: Money,
  val due_payable_cents: Money,
  val notes: String?,
  val company_name: String?,
  val first_name: String?,
  val last_name: String?,
  val customer_number: String?,
)
