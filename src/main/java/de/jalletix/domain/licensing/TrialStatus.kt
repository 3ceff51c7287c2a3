/*
 * Describes trial progress; it counts as active only while days remain and fewer invoices than the
 * maximum are used.
 */
package de.jalletix.domain.licensing

import kotlinx.datetime.LocalDate

/** Zustand der Testphase. */
data class TrialStatus(
    val startedOn: LocalDate,
    val lastDay: LocalDate,
    val daysLeft: Int,
    val invoicesUsed: Int,
    val invoicesMax: Int,
) {
    /**
     * Floors at 0 when usage exceeds the maximum.
     */
    val invoicesLeft: Int get() = (invoicesMax - invoicesUsed).coerceAtLeast(0)
    val endedByTime: Boolean get() = daysLeft <= 0
    val endedByInvoices: Boolean get() = invoicesUsed >= invoicesMax
    val active: Boolean get() = !endedByTime && !endedByInvoices
}
