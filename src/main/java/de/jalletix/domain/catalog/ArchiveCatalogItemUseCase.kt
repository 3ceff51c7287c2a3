/*
 * Archives catalog items by setting them inactive and writing one audit entry for each item in the
 * same transaction. execute handles one id and fails when the item is unknown, while executeMany
 * silently drops unknown ids and reports how many were archived. Items are never deleted, only
 * flagged.
 */
package de.jalletix.domain.catalog

import de.jalletix.core.error.Outcome
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import kotlin.time.Instant

/**
 * Archives catalog items by marking them inactive and records an audit entry
 * for each archived item.
 */
class ArchiveCatalogItemUseCase {
    fun execute(
        db: JalleTixDatabase,
        companyId: String,
        profile: String,
        itemId: String,
        now: Instant,
    ): Outcome<Unit> {
        // The existence check runs before the transaction, so a missing item fails without writing
        // anything.
        val item =
            CatalogItemRepository.findById(db, itemId) ?: return CatalogErrors.itemNotFound()
        // Flag and audit entry are written together, so an archived item always has its audit
        // record.
        TransactionRunner.runAtomic(db) {
            CatalogItemRepository.setActive(db, itemId, active = false, now)
            AuditLog.append(
                db,
                companyId,
                profile,
                "CATALOG_ITEM",
                item.id,
                AuditOperation.ARCHIVE_CATALOG_ITEM,
                now,
            )
        }
        return Outcome.success(Unit)
    }

    fun executeMany(
        db: JalleTixDatabase,
        companyId: String,
        profile: String,
        itemIds: List<String>,
        now: Instant,
    ): Outcome<Int> {
        // Unknown ids are dropped without error; a duplicated id stays in the list, is archived
        // and audited twice and counts twice.
        val existingIds = itemIds.filter { CatalogItemRepository.findById(db, it) != null }
        // Nothing to archive returns 0 without opening a transaction.
        if (existingIds.isEmpty()) return Outcome.success(0)
        // One transaction for the whole batch, so either every listed item is archived or none is.
        TransactionRunner.runAtomic(db) {
            for (id in existingIds) {
                CatalogItemRepository.setActive(db, id, active = false, now)
                AuditLog.append(
                    db,
                    companyId,
                    profile,
                    "CATALOG_ITEM",
                    id,
                    AuditOperation.ARCHIVE_CATALOG_ITEM,
                    now,
                )
            }
        }
        // The count is of ids processed, so ["a", "b", "missing"] with two known items gives 2.
        return Outcome.success(existingIds.size)
    }
}
