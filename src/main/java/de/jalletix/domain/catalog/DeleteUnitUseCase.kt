/*
 * Soft-deletes a unit by setting its archived flag, but only after checking that it exists, is
 * custom and has no usages. The flag change and its ARCHIVE_UNIT audit entry run in one atomic
 * transaction.
 */
package de.jalletix.domain.catalog

import de.jalletix.core.error.Outcome
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import kotlin.time.Instant

/**
 * Archives a custom unit (soft-delete). Standard units and units that are
 * still in use are refused.
 */
class DeleteUnitUseCase {
    fun execute(
        db: JalleTixDatabase,
        companyId: String,
        profile: String,
        unitId: String,
        now: Instant,
    ): Outcome<Unit> {
        val unit =
            UnitRepository.findById(db, unitId) ?: return CatalogErrors.unitNotFound()
        // Standard units are refused before usage is counted.
        if (!unit.isCustom) return CatalogErrors.cannotDeleteStandardUnit()
        val usage = UnitRepository.usageCount(db, unitId)
        // Any usage count above zero blocks archiving, and the count is passed on to the error.
        if (usage > 0) return CatalogErrors.unitInUse(usage)
        TransactionRunner.runAtomic(db) {
            UnitRepository.setArchived(db, unitId, true)
            AuditLog.append(
                db, companyId, profile, "UNIT", unitId,
                AuditOperation.ARCHIVE_UNIT, now,
            )
        }
        return Outcome.success(Unit)
    }
}
