package de.jalletix.app.overlays

import de.jalletix.domain.backup.BackupService
import de.jalletix.domain.backup.RestoreResult
import de.jalletix.domain.backup.RestoreService
import de.jalletix.domain.company.CompanyIntegrityException

/**
 * Ermittelt das letzte gueltige Backup des beschaedigten Mandanten und stellt
 * daraus wieder her. `null` wenn kein gueltiges Backup existiert.
 */
internal suspend fun recoverOutcome(
    restore: RestoreService,
    f: CompanyIntegrityException,
    backups: BackupService,
    password: CharArray?,
): Result<RestoreResult?> = runCatching {
    // Exceptions from the lookup or the restore both end up in the Result; success with null means
    // no valid backup exists.
    val good = restore.lastGoodBackup(f.workspaceId, backups, password)
    if (good == null) null else restore.recoverFromBackup(f, good, password)
}
