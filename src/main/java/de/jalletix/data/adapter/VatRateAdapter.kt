/*
 * Stores a VatRate as text from its toPlainString; reading parses with Decimal.parsePlain and
 * wraps the result in VatRate.of.
 */
package de.jalletix.data.adapter

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.VatRate

/** Adapter für Steuersätze (persistiert als String). */
public object VatRateAdapter : ColumnAdapter<VatRate, String> {
    override fun decode(databaseValue: String): VatRate = VatRate.of(Decimal.parsePlain(databaseValue))

    override fun encode(value: VatRate): String = value.toPlainString()
}
