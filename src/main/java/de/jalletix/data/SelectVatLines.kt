package de.jalletix.data

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

/**
 * A journal line with a tax code, joined with its entry and account details.
 */
data class SelectVatLines(
    val line_id: String,
    val position: Long,
    val entry_id: String,
    val booking_date: LocalDate,
    val description: String,
    val reference: String?,
    val source_entity_type: String?,
    val source_entity_id: String?,
    val reverses_entry_id: String?,
    val account_number: String,
    val account_name: String,
    val account_type: String,
    val euer_category: String?,
    val account_role: String?,
    val partner_type: String?,
    val debit: Money,
    val credit: Money,
    val tax_code: String,
    val tax_kind: String,
    val ustva_kz_base: Long?,
    val ustva_kz_tax: Long?,
    val receivable_debit_cents: Long?,
    val sales_document_id: String?,
)
