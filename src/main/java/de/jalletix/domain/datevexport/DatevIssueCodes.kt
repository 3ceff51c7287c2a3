/*
 * Holds the string codes for DATEV-specific issues.
 */
package de.jalletix.domain.datevexport

/** Codes der DATEV-spezifischen Hinweise. */
object DatevIssueCodes {
    const val MISSING_DOCUMENT = "DATEV_DOCUMENT_MISSING"
    const val DOCUMENT_FILE_UNREADABLE = "DATEV_DOCUMENT_FILE"
    const val NO_BOOKINGS = "DATEV_NO_BOOKINGS"
}
