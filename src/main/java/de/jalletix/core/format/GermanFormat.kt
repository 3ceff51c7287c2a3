/*
 * Turns money, percentages, dates and IBANs into German display text. Amounts all go through one
 * path: the value is rounded to two places and split at the dot of its plain string. The integer
 * part then gets a dot every three digits from the right, and a comma joins the fraction. The sign
 * is added separately as U+2212 plus a space, because grouping only ever sees the absolute value.
 */
package de.jalletix.core.format

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

/**
 * Deutsche Formatierung für Betrag, Prozent, IBAN und Datum. Ausgabe:
 * `1.234,50 €`, `7,5 %`, `15.07.2026`.
 */
object GermanFormat {

    /** Typografisches Minuszeichen (U+2212). */
    const val MINUS_SIGN: String = "\u2212"

    /** Geldbetrag mit Tausenderpunkt und Dezimalkomma, z. B. `1.234,50 €`. */
    fun money(value: Money): String {
        val negative = value.isNegative
        val grouped = groupedDecimal(value.amount.abs())
        return if (negative) "$MINUS_SIGN $grouped ${value.currency.symbol}"
        else "$grouped ${value.currency.symbol}"
    }

    /** Betrag ohne Währungszeichen, z. B. `1.234,50`. */
    fun decimalAsMoney(value: Decimal): String {
        val negative = value.isNegative
        val grouped = groupedDecimal(value.abs())
        return if (negative) "$MINUS_SIGN $grouped" else grouped
    }

    /** Prozentsatz ohne abschließende Nullen, z. B. `19 %` oder `7,5 %`. */
    fun percent(value: Decimal): String {
        val rounded = value.roundedTo(2)
        // For 7.50 the grouped text 7,50 becomes 7,5, and 19.00 becomes 19 once the bare comma is
        // also trimmed.
        val body = trimTrailingZeros(groupedDecimal(rounded.abs()))
        val sign = if (rounded.isNegative) "$MINUS_SIGN " else ""
        return "$sign$body %"
    }

    /** Datum dd.MM.yyyy, z. B. `15.07.2026`. */
    fun date(value: LocalDate): String {
        val day = pad2(value.day)
        val month = pad2(monthNumber(value))
        return "$day.$month.${value.year}"
    }

    /** Kurzform dd.MM. */
    fun dateShort(value: LocalDate): String {
        val day = pad2(value.day)
        val month = pad2(monthNumber(value))
        return "$day.$month."
    }

    /**
     * The ordinal is zero-based, so January (0) becomes 1.
     */
    private fun monthNumber(value: LocalDate): Int = value.month.ordinal + 1

    /** IBAN ohne vorhandene Leerzeichen, in Großbuchstaben und Viererblöcken. */
    fun iban(rawIban: String): String {
        val clean = rawIban.replace(" ", "").uppercase()
        return clean.chunked(4).joinToString(" ")
    }

    private fun groupedDecimal(value: Decimal): String {
        val plain = value.roundedTo(2).toPlainString()
        val (intPart, fracPart) = splitPlain(plain)
        val grouped = groupThousands(intPart)
        return "$grouped,$fracPart"
    }

    private fun splitPlain(plain: String): Pair<String, String> {
        val dot = plain.indexOf('.')
        // A plain string without a dot gets 00 as its fraction, and a single fraction digit is
        // padded, so 5 becomes 50.
        return if (dot < 0) plain to "00"
        else plain.substring(0, dot) to plain.substring(dot + 1).padEnd(2, '0')
    }

    /**
     * For 1234567, n is 7 and a dot goes before indices 1 and 4, giving 1.234.567.
     */
    private fun groupThousands(digits: String): String {
        val n = digits.length
        if (n <= 3) return digits
        val sb = StringBuilder()
        for (i in 0 until n) {
            if (i > 0 && (n - i) % 3 == 0) sb.append('.')
            sb.append(digits[i])
        }
        return sb.toString()
    }

    private fun trimTrailingZeros(grouped: String): String {
        if (!grouped.contains(',')) return grouped
        val trimmed = grouped.trimEnd('0').trimEnd(',')
        return trimmed.ifEmpty { "0" }
    }

    /**
     * Used for day and month, so that 5 prints as 05.
     */
    private fun pad2(n: Int): String = if (n < 10) "0$n" else "$n"
}
