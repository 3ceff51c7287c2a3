package de.jalletix.domain.accounting

import de.jalletix.data.Journal_entry
import kotlinx.datetime.LocalDate

/**
 * Paging cursor identifying a journal entry by its booking date and id.
 */
data class JournalCursor(
    val bookingDate: LocalDate,
    val entryId: String,
) {
    /**
     * The entry id separates entries that share a booking date.
     */
    companion object {
        /** Build a cursor from the last row of the current page. */
        fun after(entry: Journal_entry): JournalCursor =
            JournalCursor(bookingDate = entry.booking_date, entryId = entry.id)
    }
}
