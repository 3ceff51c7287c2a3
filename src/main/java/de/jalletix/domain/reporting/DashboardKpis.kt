package de.jalletix.domain.reporting

import de.jalletix.domain.tax.DateRange
import de.jalletix.domain.tax.TaxPeriodKey
import de.jalletix.domain.tax.TaxPeriodStatus
import kotlinx.datetime.LocalDate

/**
 * Key figures for the dashboard. Amounts stay integer cents; period changes are derived on the fly.
 */
data class DashboardKpis(
    val monthRange: DateRange,
    val yearRange: DateRange,
    /** Revenue of the current month. */
    val revenueMonthCents: Long,
    /** Same measure for the previous month. */
    val revenuePreviousMonthCents: Long,
    val revenueYearCents: Long,
    /** Expenses of the current month. */
    val expensesMonthCents: Long,
    val expensesPreviousMonthCents: Long,
    val expensesYearCents: Long,
    /** Result of the current year. */
    val resultYearCents: Long,
    /** Open receivables. */
    val receivablesOpenCents: Long,
    val receivablesOverdueCents: Long,
    val vatPeriod: TaxPeriodKey,
    /** Output VAT, input VAT, and the payable amount (negative for a refund). */
    val vatOutputCents: Long,
    val vatInputCents: Long,
    val vatPayableCents: Long,
    /** Due date of the current VAT period. */
    val vatDue: LocalDate,
    val vatStatus: TaxPeriodStatus,
    /** Whether VAT is owed at all. */
    val vatRequired: Boolean,
    /** Bank balance, cents. */
    val bankBalanceCents: Long
) {
    /** Δ% of the current month's revenue vs. the previous month, in tenths of a percent. `null`
     *  when the previous month's value is not positive. */
    val revenueChangeTenthsPercent: Long? get() = changeTenths(revenueMonthCents, revenuePreviousMonthCents)

    /**
     * Same rule as revenue: null unless the previous month's expenses are positive; a decrease
     * yields a negative value.
     */
    val expensesChangeTenthsPercent: Long? get() = changeTenths(expensesMonthCents, expensesPreviousMonthCents)

    /**
     * The positive-previous guard avoids dividing by zero and a flipped sign from a negative base.
     * The difference times 1 000 over previous gives tenths of a percent: 25 000 now vs. 20 000
     * before yields 250, i.e. 25.0 %.
     */
    private fun changeTenths(current: Long, previous: Long): Long? =
        if (previous > 0L) proportionalCents(current - previous, 1_000L, previous) else null
}
