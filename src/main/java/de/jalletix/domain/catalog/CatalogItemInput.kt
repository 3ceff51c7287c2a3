package de.jalletix.domain.catalog

import de.jalletix.core.money.UnitPrice

/**
 * Editable, user-supplied fields of a catalog item. [CatalogItem.companyId] and
 * [CatalogItem.updatedAt] are absent.
 */
data class CatalogItemInput(
    val sku: String?,
    val name: String,
    val description: String?,
    val itemType: CatalogItemType,
    val unitId: String?,
    val netPrice: UnitPrice,
    val vatCodeId: String?,
    val revenueAccountId: String?,
    val costAccountId: String?,
    val active: Boolean = true,
    val notes: String?,
)
