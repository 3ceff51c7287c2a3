/*
 * Carries a Long count and a nullable open amount in cents.
 */
package de.jalletix.data

public data class SelectIncomingInvoiceListTotals(
  public val total: Long,
  public val open_cents: Long?,
)
