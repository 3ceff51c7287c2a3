/*
 * Immutable payment record: allocated_at is an Instant, paid_on a plain String, the amount is
 * Money, and only doc_number may be null.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

public data class SelectCustomerTimelinePayments(
  public val id: String,
  public val `allocated_at`: Instant,
  public val `amount_cents`: Money,
  public val `issue_date`: LocalDate,
  public val `doc_type`: String,
  public val `doc_number`: String?,
  public val `paid_on`: String,
)
