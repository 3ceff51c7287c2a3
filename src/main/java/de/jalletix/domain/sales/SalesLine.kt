package de.jalletix.domain.sales

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.model.invoice.VatCategoryCode

/**
 * Position eines Verkaufsbelegs mit Menge, Preis, Rabatt und Steuerbeträgen.
 */
data class SalesLine(
    val id: String,
    val position: Int,
    val catalogItemId: String? = null,
    /** ITEM = Standardposition. */
    val lineType: SalesLineType = SalesLineType.ITEM,
    val name: String,
    val description: String? = null,
    val quantity: Quantity,
    val unitCode: String?,
    val unitPrice: UnitPrice,
    /** Positionsrabatt in % oder absolut. */
    val discountPercent: Decimal? = null,
    val discountAmount: Money? = null,
    val net: Money,
    val vatCategory: VatCategoryCode?,
    val vatRate: VatRate?,
    val taxAmount: Money,
    val gross: Money,
    /** Art der Position; null, wenn nicht gesetzt. */
    val itemKind: SalesItemKind? = null,
)
