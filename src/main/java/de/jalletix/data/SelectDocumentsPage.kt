/*
 * Holds one document row as an immutable value, with timestamps as kotlin.time.Instant and the
 * document date as a date-only LocalDate.
 */
package de.jalletix.data

import kotlin.time.Instant

import kotlinx.datetime.LocalDate

/**
 * Five fields may be null: document_date, format_tag, link_type, link_id and receipt_label, so
 * readers must handle their absence.
 */
public data class SelectDocumentsPage(
  public val id: String,
  public val company_id: String,
  public val sha256: String,
  public val original_filename: String,
  public val mime_type: String,
  public val size_bytes: Long,
  public val import_timestamp: Instant,
  public val document_date: LocalDate?,
  public val source: String,
  public val format_tag: String?,
  public val archive_status: String,
  public val storage_path: String,
  public val created_at: Instant,
  public val link_type: String?,
  public val link_id: String?,
  public val receipt_label: String?,
)
