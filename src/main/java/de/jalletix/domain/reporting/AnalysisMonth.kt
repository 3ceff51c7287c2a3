/*
 * Holds one month's revenue and expense totals in cents, with optional prior-year values, and
 * derives profit for both years.
 */
package de.jalletix.domain.reporting

/** Ein Monat der Einnahmen-vs.-Ausgaben-Reihe inkl. Vorjahreswerten. */
data class AnalysisMonth(
    val key: String,
    val label: String,
    val revenueCents: Long,
    val expenseCents: Long,
    val prevRevenueCents: Long?,
    val prevExpenseCents: Long?
) {
    val profitCents: Long get() = revenueCents - expenseCents
    /**
     * Prior-year profit is null unless both prior-year values are present.
     */
    val prevProfitCents: Long? get() =
        if (prevRevenueCents != null && prevExpenseCents != null)
            prevRevenueCents - prevExpenseCents else null
}
