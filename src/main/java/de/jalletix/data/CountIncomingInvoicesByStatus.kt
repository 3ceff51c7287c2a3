/*
 * Pairs a payment status string with its count, held in cnt.
 */
package de.jalletix.data

data class CountIncomingInvoicesByStatus(
  val payment_status: String,
  val cnt: Long
)
