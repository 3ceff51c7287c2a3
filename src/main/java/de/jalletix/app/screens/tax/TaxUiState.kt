/*
 * Bundles everything the tax screen shows into one immutable value: progress and error flags,
 * period choices and the current selection, the loaded view and company details, yearly overview
 * settings, and an optional notice.
 */
package de.jalletix.app.screens.tax

import de.jalletix.domain.tax.TaxCompanyInfo
import de.jalletix.domain.tax.TaxPeriodKey
import de.jalletix.domain.tax.TaxPeriodType
import de.jalletix.domain.tax.TaxView
import de.jalletix.domain.tax.VatOverview

/**
 * The defaults describe a first state that is still loading, with no error, nothing chosen or
 * loaded, overviewYear 0 and monthly overview type; as a data class, copy() yields changed states
 * with all other fields kept.
 */
data class TaxUiState(
    val loading: Boolean = true,
    val error: Boolean = false,
    val choices: List<TaxPeriodKey> = emptyList(),
    val period: TaxPeriodKey? = null,
    val view: TaxView? = null,
    val info: TaxCompanyInfo? = null,
    val expandedKey: String? = null,
    val overviewYear: Int = 0,
    val overviewType: TaxPeriodType = TaxPeriodType.MONTH,
    val overview: VatOverview? = null,
    val notice: TaxNotice? = null,
)
