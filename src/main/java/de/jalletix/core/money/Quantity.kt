package de.jalletix.core.money

/**
 * A line quantity (e.g. "2,5 Std", "10 Stk"). Unlike money it keeps up to 4 fraction digits of
 * precision but never floats: hours like 0,125 h survive exactly.
 */
class Quantity private constructor(val amount: Decimal) : Comparable<Quantity> {

    /** `quantity * unitPrice` — the result is left unrounded. */
    operator fun times(unitPrice: UnitPrice): Decimal = amount * unitPrice.amount

    /**
     * The sum and the difference are rounded again. There is no sign check, so minus can give a
     * negative quantity.
     */
    operator fun plus(other: Quantity): Quantity = of(amount + other.amount)

    operator fun minus(other: Quantity): Quantity = of(amount - other.amount)

    override fun compareTo(other: Quantity): Int = amount.compareTo(other.amount)

    override fun equals(other: Any?): Boolean = other is Quantity && amount == other.amount

    override fun hashCode(): Int = amount.hashCode()

    fun toPlainString(): String = amount.toPlainString()

    override fun toString(): String = toPlainString()

    companion object {
        const val MAX_SCALE = 4

        val ZERO: Quantity = of(Decimal.ZERO)
        val ONE: Quantity = of(Decimal.ONE)

        // Every construction path rounds to four fraction digits, so 0,125 stays exact while a
        // fifth digit is dropped.
        fun of(amount: Decimal): Quantity = Quantity(amount.roundedTo(MAX_SCALE))

        fun parseGerman(value: String): Quantity = of(Decimal.parseGerman(value))
    }
}
