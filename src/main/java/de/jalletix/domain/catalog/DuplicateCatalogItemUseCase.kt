package de.jalletix.domain.catalog

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import kotlin.time.Instant

/**
 * Copies a catalog item under a fresh id as an active item named
 * "<name> (Kopie)". The source id is recorded in the audit entry's metadata.
 */
class DuplicateCatalogItemUseCase {
    fun execute(
        db: JalleTixDatabase,
        companyId: String,
        profile: String,
        sourceId: String,
        now: Instant,
    ): Outcome<CatalogItem> {
        val source =
            CatalogItemRepository.findById(db, sourceId) ?: return CatalogErrors.itemNotFound()
        // All other fields come from the source. The article number is cleared, and the copy is
        // active even when the source was archived.
        val copy =
            source.copy(
                id = IdGenerator.newId(),
                sku = null,
                name = "${source.name} (Kopie)",
                active = true,
                createdAt = now,
                updatedAt = now,
            )
        // The insert and its audit entry commit together.
        TransactionRunner.runAtomic(db) {
            CatalogItemRepository.insert(db, copy)
            // This is logged as an ordinary create. Only metadataJson links the copy back to the
            // source id.
            AuditLog.append(
                db, companyId, profile, "CATALOG_ITEM", copy.id,
                AuditOperation.CREATE_CATALOG_ITEM, now,
                metadataJson = """{"duplicatedFrom":"${source.id}"}""",
            )
        }
        return Outcome.success(copy)
    }
}
