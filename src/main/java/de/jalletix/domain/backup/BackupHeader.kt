package de.jalletix.domain.backup

import kotlinx.serialization.Serializable

/** Header einer verschlüsselten Sicherung. */
@Serializable
data class BackupHeader(
    val format: Int = FORMAT,
    val kdf: String = "PBKDF2-HMAC-SHA256",
    val iterations: Int = 600_000,
    val salt: String,
    val keyMode: BackupKeyMode,
    val noncePrefix: String,
    val chunkSize: Int = 1024 * 1024,
    val workspaceId: String,
    val companyId: String,
    val companyName: String,
    val createdAt: String,
    val appVersion: String,
    val schemaVersion: Long,
    val kind: String,
) {
    /**
     * FORMAT is the default for format, so a header built without an explicit value carries this
     * version number.
     */
    companion object {
        const val FORMAT = 1
    }
}
