package de.jalletix.domain.banking

import kotlinx.datetime.LocalDate

/**
 * Cursor der Transaktionsliste aus Datum und id.
 */
data class TransactionCursor(val date: LocalDate, val id: String)
