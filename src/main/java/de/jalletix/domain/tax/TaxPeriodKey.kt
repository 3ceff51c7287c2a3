/*
 * Identifies a filing period by type, year and number, and derives its date range, deadlines, id
 * and label from those three values. The init check keeps number in range, which Month
 * construction and the Roman numeral lookup rely on. range() feeds statutoryDueDate, which dueDate
 * shifts to a working day. The companion builds keys from numbers, from a date, or back from id.
 */
package de.jalletix.domain.tax

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month
import kotlinx.datetime.plus
import kotlinx.serialization.Serializable

/**
 * Voranmeldungszeitraum (Monat, Quartal oder Jahr). Die gesetzliche Frist ist der 10. des
 * Folgemonats nach dem Zeitraum; eine Dauerfristverlängerung verschiebt sie um einen Monat.
 */
@Serializable
data class TaxPeriodKey(val type: TaxPeriodType, val year: Int, val number: Int) {
    /**
     * An out-of-range number throws IllegalArgumentException, so no invalid key can exist.
     */
    init {
        when (type) {
            TaxPeriodType.MONTH -> require(number in 1..12) { "month number $number" }
            TaxPeriodType.QUARTER -> require(number in 1..4) { "quarter number $number" }
            TaxPeriodType.YEAR -> require(number == 1) { "year period number $number" }
        }
    }

    val firstMonth: Int get() = when (type) {
        TaxPeriodType.MONTH -> number
        // Quarter 3 starts in month (2 * 3) + 1 = 7.
        TaxPeriodType.QUARTER -> ((number - 1) * 3) + 1
        TaxPeriodType.YEAR -> 1
    }
    val monthCount: Int get() = when (type) {
        TaxPeriodType.MONTH -> 1
        TaxPeriodType.QUARTER -> 3
        TaxPeriodType.YEAR -> 12
    }

    fun range(): DateRange {
        val start = LocalDate(year, Month(firstMonth), 1)
        // Quarter 3: July 1 plus three months is October 1; minus one day gives September 30.
        val end = start.plus(DatePeriod(months = monthCount)).plus(DatePeriod(days = -1))
        return DateRange(start, end)
    }

    /** Gesetzliche Fälligkeit: 10. des Monats nach dem Zeitraum (mit Dauerfristverlängerung einen Monat später). */
    fun statutoryDueDate(dauerfristverlaengerung: Boolean = false): LocalDate {
        val end = range().to
        val nextFiling = end.plus(DatePeriod(days = 1)).let {
            // The day after the period end is always the first of a month, so adding a month keeps
            // day 1. Quarter 1 gives April 1, or May 1 with the extension.
            if (dauerfristverlaengerung) it.plus(DatePeriod(months = 1)) else it
        }
        return LocalDate(nextFiling.year, nextFiling.month, 10)
    }

    /** Abgabefrist, auf den nächsten Werktag verschoben. */
    fun dueDate(dauerfristverlaengerung: Boolean = false) =
        GermanHolidays.nextWorkingDay(statutoryDueDate(dauerfristverlaengerung))

    /**
     * parseOrNull reverses this format.
     */
    val id: String get() = "${type.name}-$year-$number"
    val shortLabel: String get() = when (type) {
        TaxPeriodType.MONTH -> "${number.toString().padStart(2, '0')}/$year"
        // Quarter 2 gives "II/" plus the year.
        TaxPeriodType.QUARTER -> "${listOf("I", "II", "III", "IV")[number - 1]}/$year"
        TaxPeriodType.YEAR -> "$year"
    }

    /**
     * A quarter yields its three months, a year all twelve, a month only itself.
     */
    fun months(): List<TaxPeriodKey> =
        (0 until monthCount).map { TaxPeriodKey(TaxPeriodType.MONTH, year, firstMonth + it) }

    companion object {
        fun month(year: Int, month: Int) = TaxPeriodKey(TaxPeriodType.MONTH, year, month)
        fun quarter(year: Int, quarter: Int) = TaxPeriodKey(TaxPeriodType.QUARTER, year, quarter)
        fun year(year: Int) = TaxPeriodKey(TaxPeriodType.YEAR, year, 1)

        fun containing(date: LocalDate, type: TaxPeriodType): TaxPeriodKey = when (type) {
            TaxPeriodType.MONTH -> month(date.year, date.month.ordinal + 1)
            // Month ordinals start at zero: August is 7, and 7 / 3 + 1 is quarter 3.
            TaxPeriodType.QUARTER -> quarter(date.year, (date.month.ordinal / 3) + 1)
            TaxPeriodType.YEAR -> year(date.year)
        }

        fun filingPeriodContaining(date: LocalDate, interval: UstvaInterval): TaxPeriodKey =
            when (interval) {
                UstvaInterval.MONTHLY -> containing(date, TaxPeriodType.MONTH)
                UstvaInterval.QUARTERLY -> containing(date, TaxPeriodType.QUARTER)
                UstvaInterval.YEARLY -> containing(date, TaxPeriodType.YEAR)
            }

        /** Die Monate des aktuellen Quartals plus das Quartal selbst. */
        fun choicesFor(today: LocalDate): List<TaxPeriodKey> {
            // The result holds four keys: the three months first, then the quarter.
            val quarter = containing(today, TaxPeriodType.QUARTER)
            return (quarter.months() + quarter)
        }

        /**
         * Any failure, such as too few parts, an unknown type name, a non-numeric value or a
         * rejected number, yields null.
         */
        fun parseOrNull(id: String): TaxPeriodKey? = runCatching {
            val parts = id.split('-')
            TaxPeriodKey(TaxPeriodType.valueOf(parts[0]), parts[1].toInt(), parts[2].toInt())
        }.getOrNull()
    }
}
