/*
 * Pairs an issue date with a parent order id that may be null.
 */
package de.jalletix.data

import kotlinx.datetime.LocalDate

data class SelectFinalInvoiceDatesForOrders(
  val parent_order_id: String?,
  val issue_date: LocalDate,
)
