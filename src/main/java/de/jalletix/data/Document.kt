package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Ein archiviertes Dokument. Die Datei liegt unter `storage_path`; `sha256` hält die
 * Prüfsumme des Inhalts.
 *
 * @property document_date null, wenn kein Dokumentdatum bekannt ist.
 * @property format_tag optionale Formatkennung, sonst null.
 */
data class Document(
    val id: String,
    val company_id: String,
    val sha256: String,
    val original_filename: String,
    val mime_type: String,
    val size_bytes: Long,
    val import_timestamp: Instant,
    val document_date: LocalDate?,
    val source: String,
    val format_tag: String?,
    val archive_status: String,
    val storage_path: String,
    val created_at: Instant,
) {
    /**
     * Maps the Instant and LocalDate columns to and from String values. The adapter types are
     * non-null, so a null document_date is never passed to document_dateAdapter.
     */
    class Adapter(
        val import_timestampAdapter: ColumnAdapter<Instant, String>,
        val document_dateAdapter: ColumnAdapter<LocalDate, String>,
        val created_atAdapter: ColumnAdapter<Instant, String>,
    )
}
