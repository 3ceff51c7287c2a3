package de.jalletix.domain.backup

import kotlinx.serialization.Serializable

/** Manifest eines Firmenexports. */
@Serializable
data class ExportManifest(
    val format: Int = 1,
    val kind: String = "JALLETIX_COMPANY_EXPORT",
    val appVersion: String,
    val schemaVersion: Long,
    val companyId: String,
    val companyName: String,
    val createdAt: String,
    val tables: List<ExportTableEntry>,
    val documents: List<ExportFileEntry>,
    val note: String = "CSV: UTF-8 mit BOM, Trennzeichen Semikolon; Beträge in Cent. JSON: ein Array je Tabelle.",
)
