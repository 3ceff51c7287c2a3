/*
 * Holds the values of one sales line as an immutable data class, where the line type defaults to
 * ITEM and most optional fields default to null.
 */
package de.jalletix.domain.sales

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate

data class SalesLineInput(
    val id: String,
    val position: Int,
    val catalogItemId: String? = null,
    val lineType: SalesLineType = SalesLineType.ITEM,
    val name: String,
    val description: String? = null,
    val quantity: Quantity,
    val unitCode: String?,
    val unitPrice: UnitPrice,
    val discountPercent: Decimal? = null,
    val discountAmount: Money? = null,
    val vatRate: VatRate,
    val itemKind: SalesItemKind? = null,
)
