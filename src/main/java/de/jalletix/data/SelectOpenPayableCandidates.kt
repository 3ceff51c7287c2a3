/*
 * Holds one open item on an incoming invoice, with its dates, the original and paid amounts, and
 * supplier details.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

/**
 * All supplier fields and due_date are nullable.
 */
data class SelectOpenPayableCandidates(
  val open_item_id: String,
  val incoming_invoice_id: String,
  val invoice_number: String?,
  val invoice_date: LocalDate,
  val due_date: LocalDate?,
  val original_amount: Money,
  val paid_amount: Money,
  val supplier_id: String?,
  val supplier_name: String?,
  val supplier_iban: String?
)
