/*
 * Holds one open item on a sales document, with its dates, the original and paid amounts, and
 * customer details.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

/**
 * customer_id and customer_name are never null, unlike the supplier fields on payable candidates.
 */
data class SelectOpenReceivableCandidates(
  val open_item_id: String,
  val sales_document_id: String,
  val number: String?,
  val issue_date: LocalDate,
  val due_date: LocalDate?,
  val original_amount: Money,
  val paid_amount: Money,
  val customer_id: String,
  val customer_name: String,
  val customer_number: String?
)
