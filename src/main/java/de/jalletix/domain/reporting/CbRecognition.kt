package de.jalletix.domain.reporting

import kotlinx.datetime.LocalDate

/**
 * Zuordnung einer gruppierten Buchungszeile zu einem Ereignis-Buchungssatz.
 */
data class CbRecognition(
    val group: CbGroupInfo,
    val line: CbLine,
    val eventEntryId: String,
    val eventDescription: String,
    val eventReference: String?,
    val date: LocalDate,
    /** Betrag in Cent. */
    val cents: Long,
    /** `true`, wenn das Ereignis eine Zahlung ist. */
    val eventIsPayment: Boolean,
)
