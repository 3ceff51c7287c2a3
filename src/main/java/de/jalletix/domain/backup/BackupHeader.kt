/*
 * Serializable header of an encrypted backup, holding key-derivation settings, key mode, nonce
 * prefix and chunk size (defaults from BackupCrypto), plus workspace, company, version and
 * creation metadata.
 */
package de.jalletix.domain.backup

import kotlinx.serialization.Serializable

/** Header einer verschlüsselten Sicherung. */
@Serializable
data class BackupHeader(
    val format: Int = FORMAT,
    val kdf: String = "PBKDF2-HMAC-SHA256",
    val iterations: Int = BackupCrypto.DEFAULT_ITERATIONS,
    val salt: String,
    val keyMode: BackupKeyMode,
    val noncePrefix: String,
    val chunkSize: Int = BackupCrypto.CHUNK_SIZE,
    val workspaceId: String,
    val companyId: String,
    val companyName: String,
    val createdAt: String,
    val appVersion: String,
    val schemaVersion: Long,
    val kind: String,
) {
    companion object {
        /**
         * Current format number, used as the default when a header is built.
         */
        const val FORMAT = 1
    }
}
