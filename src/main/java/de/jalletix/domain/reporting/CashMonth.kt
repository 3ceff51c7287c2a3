package de.jalletix.domain.reporting

/** One month's cash inflow, outflow and balance. */
data class CashMonth(
    val label: String,
    val inflowCents: Long,
    val outflowCents: Long,
    val balanceCents: Long,
)
