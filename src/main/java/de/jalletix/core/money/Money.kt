package de.jalletix.core.money

/**
 * A monetary amount in a single [CurrencyCode]. The currency is kept explicit on every value.
 *
 * Arithmetic is only defined between amounts of the same currency. Amounts are rounded to cents
 * ([SCALE] fraction digits) whenever a monetary value is constructed via [of] / [parseGerman] / [zero].
 */
class Money private constructor(val amount: Decimal, val currency: CurrencyCode) : Comparable<Money> {

    /**
     * Both amounts must share a currency, or require throws IllegalArgumentException. The sum goes
     * back through of, so it is rounded to cents again.
     */
    operator fun plus(other: Money): Money {
        requireSameCurrency(other)
        return of(amount + other.amount, currency)
    }

    operator fun minus(other: Money): Money {
        requireSameCurrency(other)
        return of(amount - other.amount, currency)
    }

    operator fun unaryMinus(): Money = of(amount.negate(), currency)

    /**
     * The product is rounded to SCALE digits by of, so 49.95 × 0.19 (9.4905) comes back with two
     * fraction digits.
     */
    operator fun times(factor: Decimal): Money = of(amount * factor, currency)

    fun abs(): Money = of(amount.abs(), currency)

    val isZero: Boolean get() = amount.isZero
    val isNegative: Boolean get() = amount.isNegative
    val isPositive: Boolean get() = amount.isPositive

    /**
     * Comparing different currencies throws instead of ordering them, so sorting a mixed-currency
     * list fails.
     */
    override fun compareTo(other: Money): Int {
        requireSameCurrency(other)
        return amount.compareTo(other.amount)
    }

    /** Two-fraction-digit machine format ("49.95"). */
    fun toPlainString(): String = amount.toPlainString()

    override fun equals(other: Any?): Boolean =
        other is Money && currency == other.currency && amount == other.amount

    /**
     * Uses the same two fields as equals, so equal values hash alike.
     */
    override fun hashCode(): Int = 31 * amount.hashCode() + currency.hashCode()

    override fun toString(): String = "${currency.isoCode} ${amount.toPlainString()}"

    private fun requireSameCurrency(other: Money) {
        require(currency == other.currency) { "Currency mismatch: $currency vs ${other.currency}" }
    }

    companion object {
        const val SCALE = 2

        val ZERO_EUR: Money = of(Decimal.ZERO, CurrencyCode.EUR)

        fun of(amount: Decimal, currency: CurrencyCode = CurrencyCode.EUR): Money =
            Money(amount.roundedTo(SCALE), currency)

        fun parseGerman(value: String, currency: CurrencyCode = CurrencyCode.EUR): Money =
            of(Decimal.parseGerman(value), currency)

        fun zero(currency: CurrencyCode = CurrencyCode.EUR): Money = of(Decimal.ZERO, currency)
    }
}
