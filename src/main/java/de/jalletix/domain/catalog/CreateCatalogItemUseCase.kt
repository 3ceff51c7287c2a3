/*
 * Creates a catalog item for a company after checking its input. The name is trimmed and must not
 * be empty. A given SKU must not already belong to another item of the same company. Optional text
 * fields are normalized, a new id is generated, and both timestamps are set to the same now.
 * Validation failures return a CatalogErrors outcome before anything is written. The insert and
 * its audit record then run together in one transaction.
 */
package de.jalletix.domain.catalog

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import kotlin.time.Instant

class CreateCatalogItemUseCase {

    fun execute(
        db: JalleTixDatabase,
        companyId: String,
        profile: String,
        input: CatalogItemInput,
        now: Instant,
    ): Outcome<CatalogItem> {
        val name = input.name.trim()
        // A whitespace-only name fails here, before any database access.
        if (name.isEmpty()) return CatalogErrors.blankName()

        // Items without a SKU skip the uniqueness lookup, so any number of them can exist.
        val sku = input.sku.normalizedOrNull()
        if (sku != null && CatalogItemRepository.findBySku(db, companyId, sku) != null) {
            return CatalogErrors.duplicateSku(sku)
        }

        val item = CatalogItem(
            id = IdGenerator.newId(),
            companyId = companyId,
            sku = sku,
            name = name,
            description = input.description.normalizedOrNull(),
            itemType = input.itemType,
            unitId = input.unitId,
            netPrice = input.netPrice,
            vatCodeId = input.vatCodeId,
            revenueAccountId = input.revenueAccountId,
            costAccountId = input.costAccountId,
            active = input.active,
            notes = input.notes.normalizedOrNull(),
            createdAt = now,
            updatedAt = now,
        )

        // Insert and audit entry are written in one transaction.
        TransactionRunner.runAtomic(db) {
            // The insert comes first, so the audit record refers to an item that exists in the
            // same transaction.
            CatalogItemRepository.insert(db, item)
            AuditLog.append(
                db,
                companyId,
                profile,
                "CATALOG_ITEM",
                item.id,
                AuditOperation.CREATE_CATALOG_ITEM,
                now,
            )
        }
        // Returns the item built in memory, not a row read back from the database.
        return Outcome.success(item)
    }
}
