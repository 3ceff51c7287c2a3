/*
 * Stores a Quantity as text from its toPlainString and wraps the value read back by
 * Decimal.parsePlain in Quantity.of.
 */
package de.jalletix.data.adapter

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Quantity

/** Adapter für Mengen. */
public object QuantityAdapter : ColumnAdapter<Quantity, String> {
    override fun decode(databaseValue: String): Quantity = Quantity.of(Decimal.parsePlain(databaseValue))

    override fun encode(value: Quantity): String = value.toPlainString()
}
