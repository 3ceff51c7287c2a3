package de.jalletix.domain.reporting

/** One month of the cashflow plan. [endBalanceCents] is the cash position at the month's end. */
data class CashflowMonthRow(
    val monthKey: String,
    val bankInflowCents: Long,
    val bankOutflowCents: Long,
    val cashInflowCents: Long,
    val cashOutflowCents: Long,
    val endBalanceCents: Long,
) {
    val inflowCents: Long get() = bankInflowCents + cashInflowCents
    val outflowCents: Long get() = bankOutflowCents + cashOutflowCents
    /**
     * Net of both channels, e.g. 500 bank in + 200 cash in − 300 out = 400.
     */
    val netCents: Long get() = inflowCents - outflowCents
}
