package de.jalletix.domain.catalog

import de.jalletix.data.db.JalleTixDatabase

/** Loads one catalog item together with its usage count, or null if it does not exist. */
class GetCatalogItemUseCase {
    fun execute(db: JalleTixDatabase, itemId: String): CatalogItemDetail? {
        // A missing item gives null, not an error. Usage is counted only for an existing item.
        val item = CatalogItemRepository.findById(db, itemId) ?: return null
        return CatalogItemDetail(item, CatalogItemRepository.usageCount(db, itemId))
    }
}
