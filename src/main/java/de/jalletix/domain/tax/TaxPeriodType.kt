package de.jalletix.domain.tax

/** Zeitraumart einer Steuerperiode. */
enum class TaxPeriodType {
    /**
     * Names are stored as period_type and read back with valueOf, so renaming an entry breaks
     * existing rows.
     */
    MONTH,
    QUARTER,
    YEAR,
}
