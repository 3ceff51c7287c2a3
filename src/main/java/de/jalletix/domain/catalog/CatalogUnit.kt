/*
 * A company's catalog unit with custom and archived flags.
 */
package de.jalletix.domain.catalog

data class CatalogUnit(
    val id: String,
    val companyId: String,
    val code: String,
    val name: String,
    val isCustom: Boolean,
    val archived: Boolean,
)
