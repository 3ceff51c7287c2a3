/*
 * Decides whether a date is a nationwide holiday, from five fixed dates plus four dates offset
 * from Easter Sunday, and moves dates past weekends and those holidays; Easter is computed again
 * for the date's own year on each check.
 */
package de.jalletix.domain.tax

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/** Bundesweite gesetzliche Feiertage; verschiebt Fristen auf den nächsten Werktag. */
object GermanHolidays {

    /** [date] selbst, falls Werktag, sonst der nächste Tag, der weder Wochenende noch Feiertag ist. */
    fun nextWorkingDay(date: LocalDate): LocalDate {
        var d = date
        // Each step adds one day, so a Saturday moves to Monday, or on to Tuesday when that Monday
        // is one day after Easter Sunday.
        while (d.dayOfWeek == DayOfWeek.SATURDAY || d.dayOfWeek == DayOfWeek.SUNDAY || isHoliday(d)) {
            d = d.plus(DatePeriod(days = 1))
        }
        return d
    }

    fun isHoliday(date: LocalDate): Boolean {
        val y = date.year
        val easter = easterSunday(y)
        val fixed = listOf(LocalDate(y, 1, 1), LocalDate(y, 5, 1), LocalDate(y, 10, 3), LocalDate(y, 12, 25), LocalDate(y, 12, 26))
        // Offsets count days from Easter Sunday of the same year: two before, and one, 39 and 50
        // after.
        val moving = listOf(-2, 1, 39, 50).map { easter.plus(DatePeriod(days = it)) }
        return date in fixed || date in moving
    }

    /** Ostersonntag (gregorianisch, anonymer Algorithmus). */
    private fun easterSunday(y: Int): LocalDate {
        val a = y % 19
        val b = y / 100
        val c = y % 100
        val d = b / 4
        val e = b % 4
        val f = (b + 8) / 25
        val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30
        val i = c / 4
        val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7
        val m = (a + 11 * h + 22 * l) / 451
        // month comes out as 3 or 4, and day is the 1-based day within that month.
        val month = (h + l - 7 * m + 114) / 31
        val day = (h + l - 7 * m + 114) % 31 + 1
        return LocalDate(y, month, day)
    }
}
