/*
 * Formats cent amounts as German text, converts Money to cents, and joins several amount spellings
 * into one searchable string.
 */
package de.jalletix.domain.search

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money

/** Betrags-Text-Hilfen des Suchindex. */
object AmountText {

    fun german(cents: Long): String {
        val neg = cents < 0
        val a = kotlin.math.abs(cents)
        // Reversing, chunking by three and reversing back inserts thousands dots from the right:
        // 1337 becomes "7331", then "733.1", then "1.337".
        val whole = (a / 100).toString().reversed().chunked(3).joinToString(".").reversed()
        val frac = (a % 100).toString().padStart(2, '0')
        return (if (neg) "-" else "") + "$whole,$frac"
    }

    /** Centbetrag einer [Money], auf 2 Nachkommastellen gerundet. */
    fun centsOf(money: Money): Long {
        val plain = money.amount.roundedTo(2).toPlainString()
        // The sign is split off first so "-0.50" still yields -50, because parsing "-0" as a Long
        // would lose it.
        val neg = plain.startsWith("-")
        val digits = plain.removePrefix("-")
        val whole = digits.substringBefore('.').ifEmpty { "0" }
        val frac = digits.substringAfter('.', "").padEnd(2, '0').take(2)
        val v = whole.toLong() * 100 + frac.toLong()
        return if (neg) -v else v
    }

    /** Suchbare Betrags-Schreibarten: 1337,42 · 1.337,42 · 1337.42 · 1337. */
    fun searchable(cents: Long): String {
        // Negative amounts give the same spellings as positive ones.
        val a = kotlin.math.abs(cents)
        val whole = a / 100
        val frac = (a % 100).toString().padStart(2, '0')
        return "$whole,$frac ${german(a)} $whole.$frac $whole"
    }
}
