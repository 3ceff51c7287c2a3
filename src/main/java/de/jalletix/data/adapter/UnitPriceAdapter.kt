/*
 * Stores a UnitPrice as text from its toPlainString; reading parses with Decimal.parsePlain and
 * wraps the result in UnitPrice.of.
 */
package de.jalletix.data.adapter

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.UnitPrice

/** Adapter für Netto-Stückpreise. */
public object UnitPriceAdapter : ColumnAdapter<UnitPrice, String> {
    override fun decode(databaseValue: String): UnitPrice = UnitPrice.of(Decimal.parsePlain(databaseValue))

    override fun encode(value: UnitPrice): String = value.toPlainString()
}
