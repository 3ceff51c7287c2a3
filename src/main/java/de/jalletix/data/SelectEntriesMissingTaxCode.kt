/*
 * Holds one entry row as an immutable value, with only the reference nullable.
 */
package de.jalletix.data

import kotlinx.datetime.LocalDate

public data class SelectEntriesMissingTaxCode(
  public val entry_id: String,
  public val booking_date: LocalDate,
  public val description: String,
  public val reference: String?,
)
