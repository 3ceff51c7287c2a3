/*
 * Document file metadata: filename, sha256 and mime_type are required, while document_date and
 * format_tag may be null.
 */
package de.jalletix.data

import kotlinx.datetime.LocalDate

data class SelectIndexDocuments (
      val id: String,
      val original_filename: String,
      val sha256: String,
      val mime_type: String,
      val document_date: LocalDate?,
      val format_tag: String?,
)
