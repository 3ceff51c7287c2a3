package de.jalletix.domain.banking

import de.jalletix.core.error.AppError
import de.jalletix.core.ids.AppClock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Source marker for opening-balance entries. */
internal const val OPENING_SOURCE = "BANK_ACCOUNT_OPENING"

/**
 * Builds a banking AppError; dataSaved defaults to true, so callers must pass false when nothing
 * was stored.
 */
internal fun bankError(
    what: String,
    why: String,
    action: String,
    dataSaved: Boolean = true,
    details: String? = null,
): AppError = de.jalletix.core.error.AppError(
    what = what,
    why = why,
    action = action,
    dataSaved = dataSaved,
    technicalDetails = details,
)

/**
 * Today's date in the device's current time zone, so one instant can give different dates.
 */
internal fun AppClock.todayLocal(): LocalDate =
    now().toLocalDateTime(TimeZone.currentSystemDefault()).date
