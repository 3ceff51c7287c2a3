/*
 * Formats sales values (quantities, prices, VAT rates, VAT IDs, service periods and times) as
 * German display strings, and parses service-period text back into a date range. Number output
 * goes through one private helper. It groups the integer digits of the absolute value with dots,
 * trims trailing fraction zeros, pads the fraction back to a minimum and prefixes a minus sign.
 * Date output delegates to GermanFormat and date parsing to GermanDate.
 */
package de.jalletix.app.screens.sales

import de.jalletix.core.format.GermanDate
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.domain.sales.ServicePeriodRange

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * German formatting/parsing for the sales screens.
 */
internal object SalesFormat {
    private fun groupThousands(digits: String): String =
        if (digits.length <= 3) digits
        else buildString {
            // A dot goes before each digit whose remaining count, including itself, is a multiple
            // of three, so "1234567" gives "1.234.567". Index 0 is skipped so no leading dot
            // appears.
            digits.forEachIndexed { index, ch ->
                if (index > 0 && (digits.length - index) % 3 == 0) append('.')
                append(ch)
            }
        }

    private fun german(value: Decimal, minFraction: Int): String {
        val plain = value.abs().toPlainString()
        val dot = plain.indexOf('.')
        val int = groupThousands(if (dot < 0) plain else plain.substring(0, dot))
        // Trimming comes before padding. "2.500" with minFraction 2 trims to "5" and pads to "50".
        // "3.000" with minFraction 0 trims to empty, so no comma is written.
        val frac = (if (dot < 0) "" else plain.substring(dot + 1)).trimEnd('0').padEnd(minFraction, '0')
        // The sign is added only here because abs() above removed it from the digits. It is a
        // typographic minus, not a hyphen.
        val sign = if (value.isNegative) "−" else ""
        return sign + int + if (frac.isEmpty()) "" else ",$frac"
    }

    /** Quantities show only the fraction digits they need (trailing zeros dropped). */
    fun quantity(quantity: Quantity): String = german(quantity.amount, minFraction = 0)

    /** Prices in the editable 2-decimal German form (2,5 → "2,50"). */
    fun unitPriceEdit(price: UnitPrice): String = german(price.amount, minFraction = 2)
    fun unitPrice(price: UnitPrice): String = "${unitPriceEdit(price)} €"
    fun percent(rate: VatRate?): String =
        if (rate == null) "0 %" else "${german(rate.percent, minFraction = 0)} %"

    /** Whole-number rate value, e.g. 19 / 7 / 0; 0 when missing. */
    fun percentInt(rate: VatRate?): Int =
        rate?.percent?.roundedTo(0)?.toPlainString()?.toIntOrNull() ?: 0

    /** "DE 123 456 789" style grouping for display. */
    fun vatId(raw: String): String {
        val clean = raw.replace(" ", "")
        // Grouping applies only after a two-letter prefix, with the rest chunked in threes from
        // the left: "DE123456789" gives "DE 123 456 789". Any other input is returned as raw,
        // spaces included.
        return if (clean.length > 2 && clean.take(2).all { it.isLetter() }) {
            "${clean.take(2)} ${clean.drop(2).chunked(3).joinToString(" ")}"
        } else {
            raw
        }
    }

    /** "from – to"; the start date is shortened when both dates fall in the same year. */
    fun servicePeriod(from: LocalDate, to: LocalDate): String {
        val start = if (from.year == to.year) shortDate(from) else GermanFormat.date(from)
        return "$start – ${GermanFormat.date(to)}"
    }

    /** Same-month ranges show only the start day before the end date, otherwise the full range. */
    fun servicePeriodCompact(from: LocalDate, to: LocalDate): String =
        if (from.year == to.year && from.month == to.month) {
            "${pad(from.day)}.–${GermanFormat.date(to)}"
        } else {
            // Dates in different months or years fall back to the longer form.
            servicePeriod(from, to)
        }

    private fun shortDate(d: LocalDate): String = GermanFormat.dateShort(d)
    private fun pad(n: Int): String = if (n < 10) "0$n" else n.toString()

    fun time(instant: kotlin.time.Instant, zone: TimeZone = TimeZone.currentSystemDefault()): String {
        val t = instant.toLocalDateTime(zone)
        // Hour and minute are zero-padded to two digits in the given zone, which defaults to the
        // system zone.
        return "${pad(t.hour)}:${pad(t.minute)}"
    }

    fun dateTime(instant: kotlin.time.Instant, zone: TimeZone = TimeZone.currentSystemDefault()): String {
        val t = instant.toLocalDateTime(zone)
        return "${GermanFormat.date(t.date)}, ${pad(t.hour)}:${pad(t.minute)}"
    }

    /**
     * Hashes of up to eight characters are shown whole; longer ones keep the first and last four
     * around an ellipsis.
     */
    fun hashShort(hash: String): String =
        if (hash.length <= 8) hash else "${hash.take(4)}…${hash.takeLast(4)}"

    /**
     * The result is negative when to is before from.
     */
    fun daysBetween(from: LocalDate, to: LocalDate): Int = from.daysUntil(to)

    fun plusDays(date: LocalDate, days: Int): LocalDate = date.plus(days, DateTimeUnit.DAY)

    /** "from – to" (en dash, em dash or hyphen) → ServicePeriodRange, else null. */
    fun parseServicePeriod(text: String): ServicePeriodRange? {
        val parts = text.split('–', '—', '-').map(String::trim).filter(String::isNotEmpty)
        // Exactly two non-empty parts are required, so any extra dash makes the text unparseable.
        if (parts.size != 2) return null
        // The end date is parsed first so its year can serve as the default for a start date
        // written without a year.
        val to = parseDate(parts[1]) ?: return null
        val from = GermanDate.parseWithDefaultYear(parts[0], to.year) ?: return null
        // Equal dates are accepted; a start after the end yields null.
        return if (from <= to) ServicePeriodRange(from, to) else null
    }

    fun parseDate(text: String): LocalDate? = GermanDate.parse(text)
}
