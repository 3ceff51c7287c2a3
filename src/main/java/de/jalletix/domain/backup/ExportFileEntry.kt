/*
 * Serializable record of one exported file: its path, SHA-256 value and size in bytes.
 */
package de.jalletix.domain.backup

import kotlinx.serialization.Serializable

@Serializable
data class ExportFileEntry(val path: String, val sha256: String, val sizeBytes: Long)
