/*
 * Serializable record of one file's path, SHA-256 digest and byte size.
 */
package de.jalletix.domain.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupFileEntry(
    val path: String,
    val sha256: String,
    val size: Long
)
