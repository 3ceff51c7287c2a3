/*
 * Holds one invoice position as an immutable record that kotlinx.serialization can encode and
 * decode, with each quantity, price, amount, rate and percent field converted through its own
 * serializer from the money package.
 */
package de.jalletix.model.invoice

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.DecimalSerializer
import de.jalletix.core.money.Money
import de.jalletix.core.money.MoneySerializer
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.QuantitySerializer
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.UnitPriceSerializer
import de.jalletix.core.money.VatRate
import de.jalletix.core.money.VatRateSerializer
import kotlinx.serialization.Serializable

/**
 * The class does not derive net from quantity, unitPrice or discounts, and checks no field against
 * another. Fields with a null default may be left out when decoding.
 */
@Serializable
data class InvoiceLine(
    val id: String,
    val name: String,
    val description: String? = null,
    @Serializable(with = QuantitySerializer::class) val quantity: Quantity,
    val unitCode: String,
    @Serializable(with = UnitPriceSerializer::class) val unitPrice: UnitPrice,
    @Serializable(with = MoneySerializer::class) val net: Money,
    val vatCategory: VatCategoryCode,
    @Serializable(with = VatRateSerializer::class) val vatRate: VatRate,
    @Serializable(with = DecimalSerializer::class) val discountPercent: Decimal? = null,
    @Serializable(with = MoneySerializer::class) val discountAmount: Money? = null,
    /** Abschlag auf die Position. */
    @Serializable(with = MoneySerializer::class) val lineAllowance: Money? = null,
    /** Begründung zum Abschlag der Position. */
    val lineAllowanceReason: String? = null,
)
