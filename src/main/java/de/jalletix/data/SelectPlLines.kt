package de.jalletix.data

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

// ── SELECT projection: one ledger line with its entry, account, tax code and source document ──
data class SelectPlLines(
    val entry_id: String,
    val booking_date: LocalDate,
    val document_date: LocalDate,
    val description: String,
    val reference: String?,
    val source_entity_type: String?,
    val source_entity_id: String?,
    val account_id: String,
    val account_number: String,
    val account_name: String,
    val account_type: String,
    val euer_category: String?,
    val custom_label: String?,
    val line_id: String,
    val position: Long,
    val debit: Money,
    val credit: Money,
    val tax_code: String?,
    val tax_kind: String?,
    val tax_code_name: String?,
    val sales_document_id: String?,
    val document_number: String?,
    val customer_id: String?,
    val customer_name: String,
    val incoming_invoice_id: String?,
    val supplier_document: String?,
    val supplier_id: String?,
    val supplier_name: String?,
)
