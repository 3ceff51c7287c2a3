package de.jalletix.domain.sales.demo

import de.jalletix.domain.sales.SalesExportFormat
import kotlinx.datetime.LocalDate

/**
 * Stores the net in whole euros and the VAT rate, not a gross total.
 */
internal data class HistoryInvoice(
    val customerNumber: String,
    val issue: LocalDate,
    val paidOn: LocalDate,
    /** Line net in whole euros. */
    val netEuros: Long,
    val ratePercent: Int,
    val title: String,
    val format: SalesExportFormat,
)
