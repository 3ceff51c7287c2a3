/*
 * Models a per-unit price whose amount is rounded to SCALE decimal places on creation. The private
 * constructor sends every instance through of, which ZERO and parseGerman also use.
 */
package de.jalletix.core.money

/**
 * Preis pro Mengeneinheit.
 *
 * Gerundet auf [SCALE] Nachkommastellen.
 */
class UnitPrice private constructor(val amount: Decimal) : Comparable<UnitPrice> {

    /**
     * Multiplies the already rounded amount by the quantity's amount and returns a plain Decimal,
     * not a UnitPrice.
     */
    operator fun times(quantity: Quantity): Decimal = amount * quantity.amount

    override fun compareTo(other: UnitPrice): Int = amount.compareTo(other.amount)

    override fun equals(other: Any?): Boolean = other is UnitPrice && amount == other.amount

    override fun hashCode(): Int = amount.hashCode()

    fun toPlainString(): String = amount.toPlainString()

    override fun toString(): String = toPlainString()

    companion object {
        const val SCALE: Int = 4

        val ZERO: UnitPrice = of(Decimal.ZERO)

        // This is the only path to the private constructor, so every stored amount has passed
        // roundedTo(SCALE).
        fun of(amount: Decimal): UnitPrice = UnitPrice(amount.roundedTo(SCALE))

        fun parseGerman(value: String): UnitPrice = of(Decimal.parseGerman(value))
    }
}
