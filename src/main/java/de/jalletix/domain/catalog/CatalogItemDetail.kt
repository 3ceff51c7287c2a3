package de.jalletix.domain.catalog

/**
 * Catalog item together with its [usageCount].
 */
data class CatalogItemDetail(
    val item: CatalogItem,
    val usageCount: Long,
)
