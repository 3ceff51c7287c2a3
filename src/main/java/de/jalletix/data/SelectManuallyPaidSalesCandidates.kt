/*
 * Describes an allocation against a sales document, with the amount held as Money and the
 * allocation time as an Instant.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Only the document number and customer id may be null; customer_name is always set.
 */
data class SelectManuallyPaidSalesCandidates(
    val allocation_id: String,
    val sales_document_id: String,
    val amount_cents: Money,
    val allocated_at: Instant,
    val number: String?,
    val issue_date: LocalDate,
    val customer_id: String?,
    val customer_name: String,
)
