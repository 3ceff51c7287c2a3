/*
 * Looks the unit up, rejects standard units and blank names, then writes the rename and its audit
 * row in one atomic block.
 */
package de.jalletix.domain.catalog

import de.jalletix.core.error.Outcome
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import kotlin.time.Instant

/** Renames a custom unit. Standard units are read-only. */
class UpdateUnitUseCase {

    fun execute(
        db: JalleTixDatabase,
        companyId: String,
        profile: String,
        unitId: String,
        newName: String,
        now: Instant,
    ): Outcome<CatalogUnit> {
        val existing = UnitRepository.findById(db, unitId) ?: return CatalogErrors.unitNotFound()
        if (!existing.isCustom) return CatalogErrors.cannotEditStandardUnit()
        val name = newName.trim()
        if (name.isEmpty()) return CatalogErrors.blankUnitName()
        TransactionRunner.runAtomic(db) {
            // The stored code is passed back unchanged, so only the name changes.
            UnitRepository.rename(db, unitId, existing.code, name)
            AuditLog.append(db, companyId, profile, "UNIT", unitId, AuditOperation.UPDATE_UNIT, now)
        }
        // The result is built from the copy read before the update, not re-read; for example, a
        // new name of " Box " returns name "Box" with the old code.
        return Outcome.success(existing.copy(name = name))
    }
}
