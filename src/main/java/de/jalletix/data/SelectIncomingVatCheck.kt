/*
 * Holds one row pairing an invoice's VAT as Money with booked VAT in raw cents and a line count.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

public data class SelectIncomingVatCheck(
  public val entry_id: String,
  public val booking_date: LocalDate,
  public val incoming_invoice_id: String,
  public val invoice_number: String?,
  public val invoice_vat: Money,
  public val booked_vat_cents: Long,
  public val output_line_count: Long,
)
