/*
 * Trimmed, case-insensitive cells such as " Ware " become PRODUCT; null, blank or unlisted values
 * become SERVICE.
 */
package de.jalletix.domain.catalog.csv

import de.jalletix.domain.catalog.CatalogItemType

fun parseItemTypeCell(raw: String?): CatalogItemType =
    when (raw?.trim()?.lowercase()) {
        "artikel", "produkt", "product", "ware", "material" -> CatalogItemType.PRODUCT
        else -> CatalogItemType.SERVICE
    }
