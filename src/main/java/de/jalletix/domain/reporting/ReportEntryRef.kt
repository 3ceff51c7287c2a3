package de.jalletix.domain.reporting

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * Verweis auf eine einzelne Buchung, die in einen Bericht eingegangen ist.
 */
@Serializable
data class ReportEntryRef(
    val entryId: String,
    val bookingDate: LocalDate,
    val description: String,
    val reference: String?,
    /** Gegenpartei; `null`, wenn keine vorliegt. */
    val party: String?,
    /** Betrag in Cent. */
    val cents: Long,
)
