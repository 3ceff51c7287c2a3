/*
 * Serializable monthly revenue totals in cents, with invoice count and entries.
 */
package de.jalletix.domain.reporting

import kotlinx.serialization.Serializable

@Serializable
data class RevenueMonthRow(
    val monthKey: String,
    val netCents: Long,
    val vatCents: Long,
    val invoiceCount: Int,
    val entries: List<ReportEntryRef>,
) {
    /**
     * Computed on each read; not serialized.
     */
    val grossCents: Long get() = netCents + vatCents
}
