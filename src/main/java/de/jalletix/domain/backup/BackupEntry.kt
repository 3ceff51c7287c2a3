package de.jalletix.domain.backup

import java.io.File
import kotlin.time.Instant

/**
 * Beschreibung einer Backup-Datei samt Verifikationsstatus.
 */
data class BackupEntry(
    val id: String?,
    val file: File,
    val workspaceId: String,
    val companyName: String,
    val createdAt: Instant,
    val sizeBytes: Long,
    val kind: String,
    val appVersion: String,
    val schemaVersion: Long,
    val sha256: String?,
    val lastVerifiedAt: Instant?,
    val verifyStatus: VerifyStatus,
    val keyMode: BackupKeyMode?,
    val exists: Boolean = true,
) {
    /** Liegt unter einem Keychain-Key — ist also auf einem anderen Gerät nicht entschlüsselbar. */
    val localOnly: Boolean get() = keyMode == BackupKeyMode.KEYCHAIN
}
