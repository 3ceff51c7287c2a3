/*
 * Holds one entry row, with has_input_vat as a Long rather than a Boolean, so callers test it
 * numerically.
 */
package de.jalletix.data

import kotlinx.datetime.LocalDate

public data class SelectEntriesWithoutDocument(
  public val entry_id: String,
  public val booking_date: LocalDate,
  public val description: String,
  public val reference: String?,
  public val has_input_vat: Long,
)
