package de.jalletix.domain.sales

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.DecimalSerializer
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.QuantitySerializer
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.UnitPriceSerializer

import kotlinx.serialization.Serializable

/** Template for a recurring line. */
@Serializable
data class RecurringLineTemplate(
    val name: String,
    val description: String? = null,
    @Serializable(QuantitySerializer::class) val quantity: Quantity,
    val unitCode: String?,
    @Serializable(UnitPriceSerializer::class) val unitPrice: UnitPrice,
    @Serializable(DecimalSerializer::class) val discountPercent: Decimal? = null,
)
