/*
 * Holds an id, an optional invoice number and an invoice date.
 */
package de.jalletix.data

import kotlinx.datetime.LocalDate

data class SelectFirstEinvoiceWithError(
  val id: String,
  val invoice_number: String?,
  val invoice_date: LocalDate,
)
