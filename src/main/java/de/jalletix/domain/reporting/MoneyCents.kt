package de.jalletix.domain.reporting

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money

/**
 * Cent-Konvertierung der Auswertungen. Alle Summen werden in **ganzen Cent** als [Long] geführt:
 * präzise Aggregation ohne Gleitkomma-Drift.
 */

/** Centanteil eines [Money], auf ganze Cent gerundet. */
fun Money.toCents(): Long = amount.times(Decimal.HUNDRED).roundedTo(0).toLongExact()

/** Dasselbe in Aufrufform. */
@JvmName("centsOf")
fun toCents(money: Money): Long = money.toCents()

/** Ganze Cent als [Money] (Scale 2). */
fun centsToMoney(cents: Long): Money = Money.of(Decimal.ofUnscaled(cents, 2))

/**
 * Anteiliger Centbetrag [value]·[numerator]/[denominator] in ganzen Cent, halbe Cent werden vom
 * Betrag weg aufgerundet. Vorzeichen-neutral.
 */
fun proportionalCents(value: Long, numerator: Long, denominator: Long): Long {
    require(denominator > 0) { "denominator must be positive" }
    if (value == 0L || numerator == 0L) return 0
    // Rounding on the absolute value keeps results symmetric: -5·1/2 gives -3, just as 5·1/2 gives
    // 3.
    val negative = value < 0
    val abs = if (negative) -value else value
    // Adding denominator before dividing by 2·denominator rounds halves up: 5·1/2 is (10 + 2) / 4
    // = 3.
    val scaled = (abs * numerator * 2 + denominator) / (2 * denominator)
    return if (negative) -scaled else scaled
}
