/*
 * Entry row with separate booking and document dates, a description and an optional reference.
 */
package de.jalletix.data

import kotlinx.datetime.LocalDate

data class SelectVatEntriesOutsidePeriod(
    val entry_id: String,
    val booking_date: LocalDate,
    val document_date: LocalDate,
    val description: String,
    val reference: String?,
)
