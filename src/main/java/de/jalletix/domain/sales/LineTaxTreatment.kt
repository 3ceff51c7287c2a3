package de.jalletix.domain.sales

import de.jalletix.model.invoice.VatCategoryCode

/**
 * The resolved tax treatment of one line.
 */
data class LineTaxTreatment(
    val category: VatCategoryCode,
    val taxCode: String?,
    val notice: TaxNotice?,
    val exemptionReasonCode: String? = null,
)
