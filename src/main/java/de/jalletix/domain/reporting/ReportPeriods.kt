package de.jalletix.domain.reporting

import de.jalletix.domain.tax.DateRange
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month
import kotlinx.datetime.plus

/**
 * Die Zeiträume der Berichte als Datumsspannen.
 */
object ReportPeriods {
    /** Ein Monat als Datumsspanne. */
    fun month(year: Int, month: Int): DateRange {
        val first = LocalDate(year, Month(month), 1)
        // Adding one month and stepping back a day gives the right month length, including leap
        // years: month(2024, 2) spans 2024-02-01 to 2024-02-29.
        return DateRange(first, first.plus(DatePeriod(months = 1)).plus(DatePeriod(days = -1)))
    }

    /** Ein Quartal ([quarter] von 1 bis 4) als Datumsspanne. */
    fun quarter(year: Int, quarter: Int): DateRange {
        // Quarter 2 starts in month 4. A quarter outside 1 to 4 yields a month number that Month()
        // rejects.
        val firstMonth = (quarter - 1) * 3 + 1
        val first = LocalDate(year, Month(firstMonth), 1)
        return DateRange(first, first.plus(DatePeriod(months = 3)).plus(DatePeriod(days = -1)))
    }

    /** Ein Kalenderjahr als Datumsspanne. */
    fun year(year: Int): DateRange = DateRange(LocalDate(year, 1, 1), LocalDate(year, 12, 31))

    /**
     * Das bislang verstrichene Jahr – vom 1. Januar bis [today].
     */
    fun yearToDate(today: LocalDate): DateRange =
        DateRange(LocalDate(today.year, 1, 1), today)
}
