package de.jalletix.domain.reporting

import de.jalletix.domain.tax.DateRange

/** Complete data for the analysis view (range + reference period + all lists). */
data class AnalysisData(
    val period: AnalysisPeriod,
    val range: DateRange,
    val compareRange: DateRange?,
    val kpis: AnalysisKpis,
    val months: List<AnalysisMonth>,
    val expenseCategories: List<ReportRow>,
    val vatMonths: List<VatMonth>,
    val vatOutputCents: Long,
    val vatInputCents: Long,
    val smallBusiness: SmallBusinessLimit?,
    val cash: List<CashMonth>,
    val openingBalanceCents: Long,
    val topCustomers: List<CustomerRankRow>,
    val customerTotalCents: Long,
    val aging: List<AgingRow>,
    val revenueByTax: List<ReportRow>,
    val topSuppliers: List<ReportRow>,
    val quotes: QuoteStats,
    val insights: Map<String, List<Insight>>,
) {
    /** Whether the small-business rule applies; false when no limit data is present. */
    val isSmallBusiness: Boolean get() = smallBusiness?.isSmallBusiness ?: false

    /** Whether any month in the selected range has revenue or expenses. */
    val hasData: Boolean get() = months.any { it.revenueCents != 0L || it.expenseCents != 0L }

    /** Analysis group keys. */
    companion object {
        /**
         * Each value is a plain string, and string map keys such as those of insights match only
         * on exact, case-sensitive text. Renaming a value makes lookups with the old text find
         * nothing.
         */
        const val SUMMARY = "summary"
        const val REVENUE = "revenue"
        const val PROFIT = "profit"
        const val EXPENSES = "expenses"
        const val VAT = "vat"
        /**
         * Multi-word keys are written in camelCase, so "smallBusiness" and "small_business" are
         * different keys.
         */
        const val SMALL_BUSINESS = "smallBusiness"
        const val CASH = "cash"
        const val CUSTOMERS = "customers"
        const val PAYMENT = "payment"
        const val TAX_TYPES = "taxTypes"
        const val SUPPLIERS = "suppliers"
        const val QUOTES = "quotes"
    }
}
