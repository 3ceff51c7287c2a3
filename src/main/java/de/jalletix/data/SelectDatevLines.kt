/*
 * Carries one flat row that pairs a booking entry's header fields with one of its lines, plus that
 * line's account and tax fields and optional partner and document references.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

/**
 * Being a data class, its equality and hashing compare all 25 properties, so rows that differ only
 * in line_id or position are distinct.
 */
data class SelectDatevLines(
    val entry_id: String,
    val booking_date: LocalDate,
    val document_date: LocalDate,
    val description: String,
    val reference: String?,
    val source_entity_type: String?,
    val source_entity_id: String?,
    val reverses_entry_id: String?,
    val line_id: String,
    val position: Long,
    val debit: Money,
    val credit: Money,
    val partner_type: String?,
    val partner_id: String?,
    val document_reference_type: String?,
    val document_reference_id: String?,
    val account_number: String,
    val account_type: String,
    val euer_category: String?,
    val account_role: String?,
    val tax_code: String?,
    val tax_kind: String?,
    val datev_bu_key: String?,
    val sales_document_number: String?,
    val incoming_invoice_number: String?,
)
