/*
 * Carries one receipt record: status, review flag, nullable guessed merchant, date and Money
 * amounts, links to resulting expense or invoice ids, timestamps and optional file details.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Timestamps use kotlin.time.Instant, while date_guess is a zoneless calendar LocalDate.
 */
data class SelectReceiptsPage(
    val id: String,
    val company_id: String,
    val document_id: String,
    val status: String,
    val needs_review: Boolean,
    val merchant_guess: String?,
    val date_guess: LocalDate?,
    val gross_guess: Money?,
    val net_guess: Money?,
    val vat_guess: Money?,
    val payment_info: String?,
    val suggested_account_id: String?,
    val resulting_expense_id: String?,
    val resulting_incoming_invoice_id: String?,
    val created_at: Instant,
    val updated_at: Instant,
    val file_name: String?,
    val document_sha256: String?,
)
