/*
 * Holds an invoice id, optional number, issue date and customer name.
 */
package de.jalletix.data

import kotlinx.datetime.LocalDate

data class SelectFirstDraftInvoice(
  val id: String,
  val number: String?,
  val issue_date: LocalDate,
  val customer_name: String,
)
