package de.jalletix.domain.tax

/**
 * UStVA filing interval.
 */
enum class UstvaInterval {
    MONTHLY,
    QUARTERLY,
    YEARLY,
    ;

    /**
     * Matching is exact and case-sensitive, so "quarterly" also yields MONTHLY.
     */
    companion object {
        /** Tolerant parse: null or unknown values fall back to monthly. */
        fun parse(value: String?): UstvaInterval = entries.find { it.name == value } ?: MONTHLY
    }
}
