/*
 * Yearly revenue in cents with its two fixed limits and small-business flag.
 */
package de.jalletix.domain.reporting

data class SmallBusinessLimit(
    val year: Int,
    val previousYearCents: Long,
    val currentYearCents: Long,
    val forecastCents: Long,
    val isSmallBusiness: Boolean,
) {
    companion object {
        /**
         * Equals 25,000.00 in whole units.
         */
        const val PREVIOUS_YEAR_LIMIT_CENTS = 25_000_00L
        /**
         * Equals 100,000.00.
         */
        const val CURRENT_YEAR_LIMIT_CENTS = 100_000_00L
    }
}
