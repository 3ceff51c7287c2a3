/*
 * Immutable record of one incoming invoice, with Money amounts, payment status and nullable
 * number, notes and supplier.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

data class SelectIndexIncomingInvoices(
  val id: String,
  val invoice_number: String?,
  val invoice_date: LocalDate,
  val gross: Money,
  val net: Money,
  val payment_status: String,
  val notes: String?,
  val supplier_name: String?,
)
