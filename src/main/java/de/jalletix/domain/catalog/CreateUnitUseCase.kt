/*
 * Validates the unit name, settles on a code (the caller's, normalized and uppercased, or one
 * derived by generateCode) and refuses codes already used in the company. It then inserts the
 * custom unit and its CREATE_UNIT audit entry in one atomic transaction. The returned CatalogUnit
 * is built from the same values that are passed to the insert.
 */
package de.jalletix.domain.catalog

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import kotlin.time.Instant

/** Creates a custom unit, deriving its code from the name when none is given. */
class CreateUnitUseCase {
    fun execute(
        db: JalleTixDatabase,
        companyId: String,
        profile: String,
        name: String,
        explicitCode: String?,
        now: Instant,
    ): Outcome<CatalogUnit> {
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) return CatalogErrors.blankUnitName()
        // A code is generated only when normalizedOrNull yields null for the explicit code.
        val code = explicitCode.normalizedOrNull()?.uppercase()
            ?: generateCode(db, companyId, trimmedName)
        // An explicit code can still collide, so this check covers both paths.
        if (UnitRepository.findByCode(db, companyId, code) != null) {
            return CatalogErrors.duplicateUnitCode(code)
        }
        val created =
            CatalogUnit(
                id = IdGenerator.newId(),
                companyId = companyId,
                code = code,
                name = trimmedName,
                isCustom = true,
                archived = false,
            )
        // The insert and its audit entry commit or fail together.
        TransactionRunner.runAtomic(db) {
            UnitRepository.insertCustom(db, created.id, companyId, code, trimmedName)
            AuditLog.append(
                db, companyId, profile, "UNIT", created.id,
                AuditOperation.CREATE_UNIT, now,
            )
        }
        return Outcome.success(created)
    }

    /** Derives an uppercase code of up to 5 chars from the name, suffixed until free. */
    private fun generateCode(
        db: JalleTixDatabase,
        companyId: String,
        name: String,
    ): String {
        // Non-alphanumeric characters are dropped; if none remain, a fixed fallback base is used.
        val base = name.uppercase().filter { it.isLetterOrDigit() }.take(5).ifEmpty { "EINH" }
        var candidate = base
        var suffix = 1
        // Example: "Stunde" gives base "STUND"; if that is taken, the candidates run "STUN2",
        // "STUN3", and from suffix 10 "STU10", so the code stays at 5 chars.
        while (UnitRepository.findByCode(db, companyId, candidate) != null) {
            suffix += 1
            val digits = suffix.toString()
            candidate =
                (base.take((5 - digits.length).coerceAtLeast(1)) + digits).take(5)
        }
        return candidate
    }
}
