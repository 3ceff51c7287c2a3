package de.jalletix.domain.backup

/**
 * Result of comparing a backup with the running app; the flags are stored as given, not derived
 * here.
 */
data class VersionCheck(
    val backupAppVersion: String,
    val currentAppVersion: String,
    val backupSchemaVersion: Long,
    val currentSchemaVersion: Long,
    /** Restoring is not allowed. */
    val blocked: Boolean,
    /** Backup was made with a newer app version. */
    val backupFromNewerApp: Boolean,
    /** Backup schema is older than the current one. */
    val olderSchema: Boolean,
)
