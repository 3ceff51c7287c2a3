/*
 * Sums the monthly rows into period totals, recomputed on every access.
 */
package de.jalletix.domain.reporting

import de.jalletix.domain.tax.DateRange

/** Entwicklungs-Übersicht: Monate des Zeitraums und Totals. */
data class ProfitReport(
    val range: DateRange,
    val months: List<ProfitMonthRow>,
    val includesVat: Boolean = false,
) {
    /**
     * An empty month list yields zero.
     */
    val revenueCents: Long get() = months.sumOf { it.revenueCents }
    val expenseCents: Long get() = months.sumOf { it.expenseCents }
    /**
     * Matches summing every month's resultCents.
     */
    val resultCents: Long get() = revenueCents - expenseCents
}
