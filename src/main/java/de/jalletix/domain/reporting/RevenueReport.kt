/*
 * Revenue report for a date range and filter, holding month rows, customer and tax-type
 * breakdowns, and filter choices.
 */
package de.jalletix.domain.reporting

import de.jalletix.domain.tax.DateRange

data class RevenueReport(
    val range: DateRange,
    val filter: RevenueFilter,
    val months: List<RevenueMonthRow>,
    val byCustomer: List<ReportRow>,
    val byTaxType: List<ReportRow>,
    val customerOptions: List<Pair<String, String>>,
    val taxTypeOptions: List<TaxType>,
) {
    /**
     * Every total re-sums the month rows on each read, never the breakdown lists.
     */
    val netCents: Long get() = months.sumOf { it.netCents }
    val vatCents: Long get() = months.sumOf { it.vatCents }
    val grossCents: Long get() = netCents + vatCents
    val invoiceCount: Int get() = months.sumOf { it.invoiceCount }
}
