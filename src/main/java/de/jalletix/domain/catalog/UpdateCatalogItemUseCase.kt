/*
 * Validates an edit to an existing catalog item, builds the new state by copying the stored item,
 * and saves it with an audit entry in one atomic block. All checks run before any write, so a
 * rejected input leaves the database untouched.
 */
package de.jalletix.domain.catalog

import de.jalletix.core.error.Outcome
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import kotlin.time.Instant

/**
 * Updates a catalog item: SKU uniqueness re-validated excluding this id,
 * then the item is written together with an audit row.
 */
class UpdateCatalogItemUseCase {

    fun execute(
        db: JalleTixDatabase,
        companyId: String,
        profile: String,
        itemId: String,
        input: CatalogItemInput,
        now: Instant,
    ): Outcome<CatalogItem> {
        val existing = CatalogItemRepository.findById(db, itemId)
            ?: return CatalogErrors.itemNotFound()
        val name = input.name.trim()
        if (name.isEmpty()) return CatalogErrors.blankName()
        val sku = input.sku.normalizedOrNull()
        // A null normalized SKU skips the uniqueness lookup entirely.
        if (sku != null) {
            val duplicate = CatalogItemRepository.findBySku(db, companyId, sku)
            // A match on its own id is allowed, so saving an item with its unchanged SKU does not
            // count as a duplicate.
            if (duplicate != null && duplicate.id != itemId) return CatalogErrors.duplicateSku(sku)
        }
        // Fields not listed here keep the stored item's values.
        val updated = existing.copy(
            sku = sku,
            name = name,
            description = input.description.normalizedOrNull(),
            itemType = input.itemType,
            unitId = input.unitId,
            netPrice = input.netPrice,
            vatCodeId = input.vatCodeId,
            revenueAccountId = input.revenueAccountId,
            costAccountId = input.costAccountId,
            notes = input.notes.normalizedOrNull(),
            updatedAt = now,
        )
        // Running both calls inside one atomic block keeps the item change and its audit row
        // together.
        TransactionRunner.runAtomic(db) {
            CatalogItemRepository.update(db, updated)
            AuditLog.append(db, companyId, profile, "CATALOG_ITEM", updated.id, AuditOperation.UPDATE_CATALOG_ITEM, now)
        }
        return Outcome.success(updated)
    }
}
