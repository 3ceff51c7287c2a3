/*
 * Immutable pairing of a customer id with an open amount as Long.
 */
package de.jalletix.data

public data class SelectCustomerOpenAmounts(
  public val `customer_id`: String,
  public val `open_cents`: Long,
)
