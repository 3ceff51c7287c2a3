package de.jalletix.domain.tax

/** Der komplette Steuer-Stand für einen Zeitraum. */
data class TaxView(
    val report: UstvaReport,
    val checks: List<TaxCheck>,
    val status: TaxPeriodStatus,
) {
    /**
     * This is the number of failed pre-checks. 0 means none failed, which includes the case of an
     * empty list.
     */
    val openChecks: Int
        get() = checks.count { !it.ok }
}
