package de.jalletix.data

import de.jalletix.core.money.Money
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Offenposten mit Belegnummer und Geschäftspartnername — gemeinsames
 * Modell für Debitoren (Verkauf) und Kreditoren (Einkauf),
 * unterschieden über party_type.
 */
data class SelectOpenItemsEnriched(
    val id: String,
    val company_id: String,
    val party_type: String,
    val party_id: String,
    val sales_document_id: String?,
    val incoming_invoice_id: String?,
    val original_amount: Money,
    val paid_amount: Money,
    val due_date: LocalDate?,
    val status: String,
    val created_at: Instant,
    val updated_at: Instant,
    val document_number: String,
    val issue_date: LocalDate?,
    val party_name: String,
)
