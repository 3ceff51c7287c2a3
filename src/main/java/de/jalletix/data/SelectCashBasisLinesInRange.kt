/*
 * Holds one flat row per booking line, carrying the entry's header fields with the line's debit
 * and credit, its account, tax-code and partner columns; it has no behaviour beyond what a Kotlin
 * data class generates.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * The generated equals, hashCode and copy cover all 28 properties, so two rows are equal only when
 * every column matches, with debit and credit compared by Money's own equals.
 */
data class SelectCashBasisLinesInRange(
    val entry_id: String,
    val booking_date: LocalDate,
    val description: String,
    val reference: String?,
    val source_entity_type: String?,
    val source_entity_id: String?,
    val reverses_entry_id: String?,
    val created_at: Instant,
    val line_id: String,
    val position: Long,
    val debit: Money,
    val credit: Money,
    val partner_type: String?,
    val partner_id: String?,
    val document_reference_type: String?,
    val document_reference_id: String?,
    val account_id: String,
    val account_number: String,
    val account_name: String,
    val account_type: String,
    val euer_category: String?,
    val account_role: String?,
    val is_money: Long,
    val tax_code: String?,
    val tax_kind: String?,
    val ustva_kz_base: Long?,
    val ustva_kz_tax: Long?,
    val party_name: String
)
