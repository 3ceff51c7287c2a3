package de.jalletix.domain.reporting

/**
 * One customer row of the ranking table. Share is an integer
 * tenths-of-a-percent; [customerId] and [avgPaymentDays] may be null.
 */
data class CustomerRankRow(
    val rank: Int,
    val customerId: String?,
    val name: String,
    val netCents: Long,
    val shareTenthsPercent: Long,
    val invoiceCount: Int,
    val avgPaymentDays: Int?,
    val entries: List<ReportEntryRef>,
)
