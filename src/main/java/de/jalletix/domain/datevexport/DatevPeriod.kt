package de.jalletix.domain.datevexport

import de.jalletix.core.format.GermanFormat
import kotlinx.datetime.LocalDate

/**
 * A DATEV export period from [from] to [to]. [label] is a machine-readable slug
 * such as `2026-Q1`, `2026` or `2026-03`.
 */
data class DatevPeriod(val label: String, val from: LocalDate, val to: LocalDate) {

    /** Human-readable range; the last four characters of the formatted start date are dropped. */
    val display: String get() = GermanFormat.date(from).dropLast(4) + " – " + GermanFormat.date(to)

    companion object {
        fun quarter(year: Int, quarter: Int): DatevPeriod {
            // Quarter 1 to 4 starts in month 1, 4, 7 or 10. For example, quarter 2 runs from April
            // 1 to June 30. Other quarters make LocalDate throw.
            val start = (quarter - 1) * 3 + 1
            val from = LocalDate(year, start, 1)
            val to = LocalDate(year, start + 2, lastDay(year, start + 2))
            return DatevPeriod("$year-Q$quarter", from, to)
        }

        fun year(year: Int): DatevPeriod = DatevPeriod(year.toString(), LocalDate(year, 1, 1), LocalDate(year, 12, 31))

        // The month is zero-padded, so (2026, 3) gives the label 2026-03.
        fun month(year: Int, month: Int): DatevPeriod =
            DatevPeriod("$year-${month.toString().padStart(2, '0')}", LocalDate(year, month, 1), LocalDate(year, month, lastDay(year, month)))

        // Uses the Gregorian leap rule, so February has 29 days in 2024 and 2000, but 28 in 2100.
        private fun lastDay(year: Int, month: Int): Int = when (month) {
            1, 3, 5, 7, 8, 10, 12 -> 31
            4, 6, 9, 11 -> 30
            else -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
        }
    }
}
