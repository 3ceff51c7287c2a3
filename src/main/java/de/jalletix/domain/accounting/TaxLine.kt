package de.jalletix.domain.accounting

import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate
import de.jalletix.model.invoice.VatCategoryCode

/**
 * One line of a multi-rate tax breakdown: VAT category, rate, net basis and tax amount
 * per distinct rate/category.
 *
 * [taxCodeId]/[taxCode] optionally pin this line to a specific tax code; when [taxCode]
 * is set it is the only resolution candidate, otherwise the candidates are derived from
 * [vatCategory].
 */
data class TaxLine(
    val vatCategory: VatCategoryCode,
    val rate: VatRate,
    val netBasis: Money,
    val vatAmount: Money,
    val taxCodeId: String? = null,
    val taxCode: String? = null,
) {
    /** Acceptable tax codes: the pinned [taxCode], else the registry's output codes for [vatCategory]. */
    internal fun candidateCodes(): List<String> =
        taxCode?.let(::listOf)
            ?: (
                TaxCodeRegistry.outputCodesFor(vatCategory)
                    ?: throw TaxCodeRequiredException(vatCategory)
                )
}
