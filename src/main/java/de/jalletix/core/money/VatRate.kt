/*
 * Stores a VAT rate as a percent value rounded to two places. factor turns it into a multiplier.
 * The private constructor forces all creation through of, including ofInt, parseGerman and ZERO.
 */
package de.jalletix.core.money

/**
 * Mehrwertsteuersatz in Prozent.
 *
 * Immer als Prozentwert gespeichert, z. B. 19 für 19 %. [factor] liefert den Multiplikator
 * für Berechnungen.
 */
class VatRate private constructor(val percent: Decimal) : Comparable<VatRate> {

    /**
     * Divides the percent by HUNDRED, passing 6 to divide. For example, 19 gives a factor of 0.19.
     */
    fun factor(): Decimal = percent.divide(Decimal.HUNDRED, 6)

    override fun compareTo(other: VatRate): Int = percent.compareTo(other.percent)

    override fun equals(other: Any?): Boolean = other is VatRate && percent == other.percent

    override fun hashCode(): Int = percent.hashCode()

    fun toPlainString(): String = percent.toPlainString()

    /**
     * Appends "%" for display only. Serialization uses toPlainString, without the sign.
     */
    override fun toString(): String = "${toPlainString()}%"

    companion object {
        val ZERO: VatRate = of(Decimal.ZERO)

        /**
         * Rounding here means equals, hashCode and compareTo all work on the two-place value.
         */
        fun of(percent: Decimal): VatRate = VatRate(percent.roundedTo(2))

        fun ofInt(percent: Int): VatRate = of(Decimal.fromInt(percent))

        fun parseGerman(value: String): VatRate = of(Decimal.parseGerman(value))
    }
}
