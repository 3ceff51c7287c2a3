package de.jalletix.domain.reporting

import de.jalletix.domain.tax.DateRange

/** Customer ranking for a range. */
data class CustomerRanking(val range: DateRange, val rows: List<CustomerRankRow>) {
    /**
     * Recomputed from the rows on every read; an empty ranking totals 0.
     */
    val totalCents: Long get() = rows.sumOf { it.netCents }
}
