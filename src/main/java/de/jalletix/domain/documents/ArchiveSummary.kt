/*
 * Aggregate archive figures: document count, total stored bytes, and the archive root path.
 */
package de.jalletix.domain.documents

data class ArchiveSummary(
    val fileCount: Long,
    val totalBytes: Long,
    val rootPath: String,
)
