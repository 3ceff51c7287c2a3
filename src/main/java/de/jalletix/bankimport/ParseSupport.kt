package de.jalletix.bankimport

import de.jalletix.core.format.GermanDate
import de.jalletix.core.money.Decimal
import de.jalletix.core.validation.BicValidator
import de.jalletix.model.bank.CsvDateFormat
import de.jalletix.model.bank.CsvDecimalSeparator
import kotlinx.datetime.LocalDate
import java.text.Normalizer

/** Shared text, amount and date helpers of the statement parsers. */
object ParseSupport {

    private val WHITESPACE = Regex("\\s+")
    private val DIACRITICS = Regex("\\p{Mn}+")
    private val IBAN = Regex("^[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}$")

    /** Trimmed text, or null when nothing is left. */
    fun blankToNull(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    /** Runs of whitespace, line breaks included, become one space; the ends are trimmed. */
    fun collapseWhitespace(value: String): String = value.replace(WHITESPACE, " ").trim()

    /**
     * Comparison key: lower case, umlauts spelled out ("Gläubiger" → "glaeubiger"), other
     * accents dropped, whitespace collapsed.
     */
    fun fold(value: String): String {
        val spelled = value.lowercase()
            .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
        val plain = Normalizer.normalize(spelled, Normalizer.Form.NFD).replace(DIACRITICS, "")
        return collapseWhitespace(plain)
    }

    /** The IBAN without spaces in upper case, or null when the text is no IBAN. */
    fun normalizeIban(value: String?): String? =
        value?.filterNot { it.isWhitespace() }?.uppercase()?.takeIf { IBAN.matches(it) }

    /** The BIC without spaces in upper case, or null when the text is no BIC. */
    fun normalizeBic(value: String?): String? =
        value?.filterNot { it.isWhitespace() }?.uppercase()?.takeIf { BicValidator.isValid(it) }

    /**
     * Reads an amount such as "-1.234,56", "1.234,56-", "+12,50 €" or "12.50" (with [separator]
     * DOT); the other separator is taken as a thousands mark. Returns null when unreadable.
     */
    fun parseAmount(raw: String, separator: CsvDecimalSeparator): Decimal? {
        var v = raw.trim().replace("EUR", "", ignoreCase = true).replace("€", "")
            .filterNot { it.isWhitespace() || it == '\u00A0' || it == '\u202F' || it == '\'' }
            .replace('−', '-')
        var negative = false
        if (v.endsWith("-")) {
            negative = true
            v = v.dropLast(1)
        }
        if (v.startsWith("-")) {
            negative = !negative
            v = v.drop(1)
        } else if (v.startsWith("+")) {
            v = v.drop(1)
        }
        v = when (separator) {
            CsvDecimalSeparator.COMMA -> v.replace(".", "").replace(',', '.')
            CsvDecimalSeparator.DOT -> v.replace(",", "")
        }
        if (v.isEmpty() || v.startsWith("-") || v.startsWith("+")) return null
        val amount = try {
            Decimal.parsePlain(v)
        } catch (e: NumberFormatException) {
            return null
        }
        return if (negative) amount.negate() else amount
    }

    private fun datePattern(format: CsvDateFormat): Regex = when (format) {
        CsvDateFormat.DD_MM_YYYY -> Regex("""^(\d{1,2})\.(\d{1,2})\.(\d{4})$""")
        CsvDateFormat.DD_MM_YY -> Regex("""^(\d{1,2})\.(\d{1,2})\.(\d{2})$""")
        CsvDateFormat.YYYY_MM_DD -> Regex("""^(\d{4})-(\d{1,2})-(\d{1,2})$""")
        CsvDateFormat.DD_SLASH_MM_SLASH_YYYY -> Regex("""^(\d{1,2})/(\d{1,2})/(\d{4})$""")
    }

    /** Reads a date in [format]; a time after the date is ignored. Null when unreadable. */
    fun parseDate(raw: String?, format: CsvDateFormat): LocalDate? {
        val text = raw?.trim()?.substringBefore(' ')?.substringBefore('T') ?: return null
        val m = datePattern(format).matchEntire(text) ?: return null
        val (a, b, c) = m.destructured
        return when (format) {
            CsvDateFormat.YYYY_MM_DD -> date(a.toInt(), b.toInt(), c.toInt())
            CsvDateFormat.DD_MM_YY -> date(twoDigitYear(c.toInt()), b.toInt(), a.toInt())
            else -> date(c.toInt(), b.toInt(), a.toInt())
        }
    }

    /** The format that reads most of the non-blank [samples]; null when none reads any. */
    fun guessDateFormat(samples: List<String>): CsvDateFormat? {
        val values = samples.filter { it.isNotBlank() }
        return CsvDateFormat.entries
            .map { format -> format to values.count { parseDate(it, format) != null } }
            .filter { it.second > 0 }
            .maxByOrNull { it.second }
            ?.first
    }

    /**
     * Votes per sample: the last of "," and "." is the decimal mark when both occur; a single
     * mark followed by three digits may be a thousands mark and does not vote. COMMA wins ties.
     */
    fun guessDecimalSeparator(samples: List<String>): CsvDecimalSeparator {
        var comma = 0
        var dot = 0
        for (s in samples) {
            val v = s.trim()
            val lastComma = v.lastIndexOf(',')
            val lastDot = v.lastIndexOf('.')
            when {
                lastComma >= 0 && lastDot >= 0 -> if (lastComma > lastDot) comma++ else dot++
                lastComma >= 0 -> if (digitsAfter(v, lastComma) != 3) comma++
                lastDot >= 0 -> if (digitsAfter(v, lastDot) != 3) dot++
            }
        }
        return if (dot > comma) CsvDecimalSeparator.DOT else CsvDecimalSeparator.COMMA
    }

    private fun digitsAfter(v: String, index: Int): Int = v.drop(index + 1).takeWhile { it.isDigit() }.length

    /** The date, or null when the parts name no real day (e.g. 31 February). */
    fun date(year: Int, month: Int, day: Int): LocalDate? = try {
        LocalDate(year, month, day)
    } catch (e: IllegalArgumentException) {
        null
    }

    /** Century for a two-digit year, by the program's pivot (see [GermanDate.expandYear]). */
    fun twoDigitYear(year: Int): Int = GermanDate.expandYear(year)
}
