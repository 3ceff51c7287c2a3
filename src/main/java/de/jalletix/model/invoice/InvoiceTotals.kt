/*
 * Holds an invoice's money totals as a serializable data class, with each amount encoded through
 * MoneySerializer; allowanceTotal defaults to zero, so serialized data without that field still
 * decodes.
 */
package de.jalletix.model.invoice

import de.jalletix.core.money.Money
import de.jalletix.core.money.MoneySerializer
import kotlinx.serialization.Serializable

@Serializable
data class InvoiceTotals(
    @Serializable(with = MoneySerializer::class) val lineTotal: Money,
    @Serializable(with = MoneySerializer::class) val taxBasis: Money,
    @Serializable(with = MoneySerializer::class) val taxTotal: Money,
    @Serializable(with = MoneySerializer::class) val grandTotal: Money,
    @Serializable(with = MoneySerializer::class) val prepaid: Money,
    @Serializable(with = MoneySerializer::class) val duePayable: Money,
    @Serializable(with = MoneySerializer::class) val allowanceTotal: Money = Money.zero(),
)
