/*
 * Stores Money as a whole number of cents in an integer column.
 */
package de.jalletix.data.adapter

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money

/** Adapter für Geldbeträge, persistiert als ganze Cent. */
public object MoneyCentsAdapter : ColumnAdapter<Money, Long> {
    /**
     * The stored long is read as an unscaled value with scale 2, so 1234 stands for 12.34.
     */
    override fun decode(databaseValue: Long): Money = Money.of(Decimal.ofUnscaled(databaseValue, 2))

    /**
     * Multiplies by hundred and rounds to zero places, so sub-cent digits don't survive.
     */
    override fun encode(value: Money): Long = value.amount.times(Decimal.HUNDRED).roundedTo(0).toLongExact()
}
