/*
 * Marks a catalog item active again and records a RESTORE_CATALOG_ITEM audit entry, both in one
 * atomic transaction. A missing item yields itemNotFound, and nothing is written.
 */
package de.jalletix.domain.catalog

import de.jalletix.core.error.Outcome
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import kotlin.time.Instant

/** Re-activates an archived item. */
class RestoreCatalogItemUseCase {
    fun execute(
        db: JalleTixDatabase,
        companyId: String,
        profile: String,
        itemId: String,
        now: Instant,
    ): Outcome<Unit> {
        val existing =
            CatalogItemRepository.findById(db, itemId) ?: return CatalogErrors.itemNotFound()
        TransactionRunner.runAtomic(db) {
            // The same now goes to setActive and the audit entry, so both share one timestamp.
            CatalogItemRepository.setActive(db, itemId, active = true, now = now)
            AuditLog.append(
                db, companyId, profile, "CATALOG_ITEM", existing.id,
                AuditOperation.RESTORE_CATALOG_ITEM, now,
            )
        }
        return Outcome.success(Unit)
    }
}
