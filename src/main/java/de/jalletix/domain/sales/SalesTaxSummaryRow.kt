package de.jalletix.domain.sales

import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate
import de.jalletix.model.invoice.VatCategoryCode

/**
 * Aggregated tax row "by category and rate".
 */
data class SalesTaxSummaryRow(
    val vatCategory: VatCategoryCode,
    val vatRate: VatRate,
    val netBasis: Money,
    val vatAmount: Money,
    val exemptionReason: String? = null,
    val taxCode: String? = null,
    val exemptionReasonCode: String? = null,
)
