package de.jalletix.core.money

/**
 * Line-level monetary building blocks for the invoice engine.
 */
object MoneyMath {

    /**
     * Net line amount: `quantity × unitPrice`, then optional line discounts applied
     * (percent first, rounded to cents, then the absolute discount subtracted).
     */
    fun lineNet(
        quantity: Quantity,
        unitPrice: UnitPrice,
        discountPercent: Decimal? = null,
        discountAmount: Money? = null,
    ): Money {
        var gross: Decimal = quantity * unitPrice
        // A null or zero percent skips the factor. The discounted gross stays unrounded until
        // Money.of.
        if (discountPercent != null && !discountPercent.isZero) {
            // percent off: gross × (1 − p / 100), with p / 100 computed at 6 decimal places
            val factor = Decimal.ONE - discountPercent.divide(Decimal.HUNDRED, 6)
            gross *= factor
        }
        var net = Money.of(gross)
        // This runs after cents rounding. The discount must be EUR, the currency Money.of
        // defaulted to.
        if (discountAmount != null && !discountAmount.isZero) {
            net -= discountAmount
        }
        return net
    }

    /** VAT for one net [net] at [rate]: `net × rate.factor()`, rounded to cents. */
    fun vatFor(net: Money, rate: VatRate): Money =
        net * rate.factor()
}
