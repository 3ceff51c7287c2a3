/*
 * Pairs money totals with item counts, both keyed by AgingBucket.
 */
package de.jalletix.domain.accounting

import de.jalletix.core.money.Money

data class AgingReport(
    val buckets: Map<AgingBucket, Money>,
    val itemCounts: Map<AgingBucket, Long>,
)
