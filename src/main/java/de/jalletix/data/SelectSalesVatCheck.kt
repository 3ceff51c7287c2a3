/*
 * Pairs a sales document's tax total, typed as Money, with a booked VAT amount kept as a raw Long.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

data class SelectSalesVatCheck(
    val entry_id: String,
    val booking_date: LocalDate,
    val sales_document_id: String,
    val document_number: String?,
    val doc_type: String,
    val tax_total_cents: Money,
    val booked_vat_cents: Long,
)
