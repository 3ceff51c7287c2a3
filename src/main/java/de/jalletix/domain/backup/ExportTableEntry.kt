package de.jalletix.domain.backup

import kotlinx.serialization.Serializable

/**
 * One exported table with its row count and its CSV and JSON entries.
 */
@Serializable
data class ExportTableEntry(
    val table: String,
    val rows: Long,
    val csv: String,
    val json: String,
)
