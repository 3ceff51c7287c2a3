package de.jalletix.domain.reporting

/**
 * One bucket of the cash-flow chart. [hasData] false = no entries in that
 * bucket; [index] is the bucket's position at its [granularity].
 */
data class ChartBucket(
    val granularity: ChartGranularity,
    val year: Int,
    val index: Int,
    val revenueCents: Long,
    val expenseCents: Long,
    val hasData: Boolean,
)
