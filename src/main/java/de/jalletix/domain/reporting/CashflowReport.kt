package de.jalletix.domain.reporting

import de.jalletix.domain.tax.DateRange

/** The cashflow plan for a range: per month the inflows/outflows split by channel
 *  and the end balance. */
data class CashflowReport(
    val range: DateRange,
    /** The balance at the range's start - the plan's anchor. */
    val openingCents: Long,
    val months: List<CashflowMonthRow>,
) {
    /**
     * With no months both sums are 0, so closing equals opening. Example: opening 1000, inflow
     * 500, outflow 300 gives closing 1200.
     */
    val inflowCents: Long get() = months.sumOf { it.inflowCents }
    val outflowCents: Long get() = months.sumOf { it.outflowCents }
    /** The closing liquidity (= opening + inflow - outflow). */
    val closingCents: Long get() = openingCents + inflowCents - outflowCents
}
