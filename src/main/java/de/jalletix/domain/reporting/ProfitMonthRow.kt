/*
 * Holds one month's revenue, expense and running cumulative cents.
 */
package de.jalletix.domain.reporting

/** Eine Monatszeile der Entwicklungs-Übersicht. */
data class ProfitMonthRow(
    val monthKey: String,
    val revenueCents: Long,
    val expenseCents: Long,
    val cumulativeCents: Long,
) {
    /**
     * Negative when expenses exceed revenue.
     */
    val resultCents: Long get() = revenueCents - expenseCents
}
