/*
 * Maps a project Decimal to a text column and back, writing it with toPlainString and reading it
 * with parsePlain.
 */
package de.jalletix.data.adapter

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Decimal

/** Generischer Dezimal-Spaltenadapter (persistiert als String). */
public object DecimalAdapter : ColumnAdapter<Decimal, String> {
    override fun decode(databaseValue: String): Decimal = Decimal.parsePlain(databaseValue)

    override fun encode(value: Decimal): String = value.toPlainString()
}
