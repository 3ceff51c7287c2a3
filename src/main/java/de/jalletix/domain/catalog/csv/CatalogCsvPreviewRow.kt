package de.jalletix.domain.catalog.csv

import de.jalletix.domain.catalog.CatalogItemType

/**
 * One data line of a catalog CSV file as it will be imported. A row is valid when it has no
 * parse errors; a duplicate row can still be valid.
 */
data class CatalogCsvPreviewRow(
    val rowIndex: Int,
    val sku: String?,
    val name: String,
    val description: String?,
    val itemType: CatalogItemType,
    val unitCode: String?,
    val netPriceRaw: String,
    val vatRatePercentRaw: String?,
    val revenueAccount: String?,
    val notes: String?,
    val isDuplicate: Boolean,
    val errors: List<String>,
) {
    val isValid: Boolean get() = errors.isEmpty()
}
