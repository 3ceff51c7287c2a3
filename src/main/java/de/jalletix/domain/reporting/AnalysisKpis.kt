package de.jalletix.domain.reporting

/**
 * Kennzahlen der Auswertung, verdichtet über den gewählten Zeitraum inkl.
 * Vergleichswerten des Vorzeitraums.
 */
data class AnalysisKpis(
    val revenueCents: Long,
    val prevRevenueCents: Long?,
    val expenseCents: Long,
    val prevExpenseCents: Long?,
    val profitCents: Long,
    val prevProfitCents: Long?,
    /** Marge in Zehnteln (505 = 50,5 %). */
    val marginTenths: Long?,
    val prevMarginTenths: Long?,
    val paymentDays: Int?,
    val prevPaymentDays: Int?,
    val openReceivablesCents: Long,
    val overdueCents: Long,
    /** Ob die Beträge Umsatzsteuer enthalten. */
    val includesVat: Boolean = false
)
