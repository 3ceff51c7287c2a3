package de.jalletix.domain.sales

import de.jalletix.core.money.Money

/**
 * Aggregat über die Belege: liefert pro Status die Anzahl und die Betragssumme.
 */
data class SalesListSummary(
    /** Anzahl und Betragssumme je Status. */
    val byStatus: Map<SalesDocStatus, Pair<Long, Money>>,
    /** Jahre mit vorhandenen Belegen. */
    val years: List<Int>,
    /** Zusätzliche Betragssumme, unabhängig von [byStatus]. */
    val extraAmount: Money,
    /** Anzahl zu [extraAmount]. */
    val extraCount: Long,
) {
    /**
     * Sums only byStatus; extraCount is not included.
     */
    val totalCount: Long get() = byStatus.values.sumOf { it.first }

    /**
     * Statuses missing from byStatus count as zero, and a duplicated status is counted twice.
     */
    fun count(statuses: Collection<SalesDocStatus>): Long = statuses.sumOf { byStatus[it]?.first ?: 0L }

    /**
     * An empty collection yields Money.zero().
     */
    fun sum(statuses: Collection<SalesDocStatus>): Money =
        statuses.fold<SalesDocStatus, Money>(Money.zero()) { acc, s -> acc + (byStatus[s]?.second ?: Money.zero()) }
}
