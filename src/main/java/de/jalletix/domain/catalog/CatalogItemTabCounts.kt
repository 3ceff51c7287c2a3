/*
 * Three catalog item totals: all, active and inactive.
 */
package de.jalletix.domain.catalog

data class CatalogItemTabCounts(
    val all: Long,
    val active: Long,
    val inactive: Long,
)
