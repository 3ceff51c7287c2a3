package de.jalletix.domain.catalog

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import kotlin.time.Instant

/**
 * Reusable article item. The item holds a unit-based [netPrice] and the
 * VAT code. [companyId] and [updatedAt] are not part of the editable [CatalogItemInput].
 */
data class CatalogItem(
    val id: String,
    val companyId: String,
    val sku: String?,
    val name: String,
    val description: String?,
    val itemType: CatalogItemType,
    val unitId: String?,
    val netPrice: UnitPrice,
    val vatCodeId: String?,
    val revenueAccountId: String?,
    val costAccountId: String?,
    val active: Boolean,
    val notes: String?,
    val createdAt: Instant,
    val updatedAt: Instant,
) {

    /**
     * Gross unit price: net × (1 + vat rate), derived on demand from [netPrice]
     * and the supplied [vatRate].
     */
    fun grossPrice(vatRate: VatRate): Money = Money.of(netPrice.amount * (Decimal.ONE + vatRate.factor()))
}
