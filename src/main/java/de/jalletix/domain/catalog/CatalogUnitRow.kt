/*
 * Pairs a unit with its usage count; only unused custom units are deletable.
 */
package de.jalletix.domain.catalog

data class CatalogUnitRow(
    val unit: CatalogUnit,
    val usageCount: Long,
) {
    val canDelete: Boolean get() = unit.isCustom && usageCount == 0L
}
