package de.jalletix.domain.catalog

/**
 * Paged catalog-item result: the [items] of one page and the [totalCount].
 */
data class CatalogItemPage(
    val items: List<CatalogItem>,
    val totalCount: Long,
)
