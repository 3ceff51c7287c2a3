/*
 * Immutable record of one document for a customer; the three amount fields are Money values, and
 * only number may be null.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

public data class SelectCustomerTimelineDocuments(
  public val id: String,
  public val `doc_type`: String,
  public val number: String?,
  public val status: String,
  public val `issue_date`: LocalDate,
  public val `grand_total_cents`: Money,
  public val `subtotal_net_cents`: Money,
  public val `paid_cents`: Money,
)
