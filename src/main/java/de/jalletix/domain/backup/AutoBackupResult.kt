/*
 * Models an automatic backup attempt as skipped, created with its entry, or failed.
 */
package de.jalletix.domain.backup

sealed interface AutoBackupResult {
    data class Skipped(val reason: String) : AutoBackupResult
    data class Created(val entry: BackupEntry) : AutoBackupResult
    data class Failed(val message: String) : AutoBackupResult
}
