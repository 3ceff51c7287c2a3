/*
 * Catalog item record; id, name and item_type are always non-null.
 */
package de.jalletix.data

data class SelectIndexCatalogItems (
      val id: String,
      val sku: String?,
      val name: String,
      val description: String?,
      val notes: String?,
      val item_type: String,
)
