/*
 * Holds one bank import together with its account name, row, imported and duplicate counts,
 * status, and the nullable template, document, undo time and booking date span.
 */
package de.jalletix.data

import kotlin.time.Instant

import kotlinx.datetime.LocalDate

/**
 * The fields are not checked against each other here.
 */
data class SelectBankImportsByCompany(
    val id: String,
    val bank_account_id: String,
    val source_format: String,
    val file_name: String,
    val imported_at: Instant,
    val template_id: String?,
    val row_count: Long,
    val imported_count: Long,
    val duplicate_count: Long,
    val status: String,
    val document_id: String?,
    val undone_at: Instant?,
    val first_booking_date: LocalDate?,
    val last_booking_date: LocalDate?,
    val account_name: String,
)
