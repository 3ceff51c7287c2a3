/*
 * Holds one incoming invoice with its gross amount and optional supplier details, but no open-item
 * id or paid amount.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

data class SelectPaidIncomingInvoiceCandidates(
  val incoming_invoice_id: String,
  val invoice_number: String?,
  val invoice_date: LocalDate,
  val gross: Money,
  val supplier_id: String?,
  val supplier_name: String?,
  val supplier_iban: String?
)
