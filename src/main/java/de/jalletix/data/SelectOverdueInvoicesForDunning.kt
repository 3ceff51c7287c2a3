/*
 * Holds one row of document data as an immutable value with no logic of its own. Amounts use
 * Money, calendar dates use LocalDate and timestamps use Instant. Columns that may be absent, such
 * as number, customer_id, dunning_level or finalized_at, are nullable.
 */
package de.jalletix.data

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * As a data class, its equals, hashCode and copy cover every constructor property, so two rows
 * that differ only in updated_at are unequal. Property names stay in snake_case.
 */
data class SelectOverdueInvoicesForDunning(
    val id: String,
    val company_id: String,
    val doc_type: String,
    val status: String,
    val number: String?,
    val issue_date: LocalDate,
    val service_period_from: LocalDate?,
    val service_period_to: LocalDate?,
    val due_date: LocalDate,
    val valid_until: LocalDate?,
    val customer_id: String?,
    val currency: String,
    val export_format: String,
    val pdf_template: String?,
    val buyer_reference: String?,
    val leitweg_id: String?,
    val subtotal_net_cents: Money,
    val tax_total_cents: Money,
    val grand_total_cents: Money,
    val prepaid_cents: Money,
    val due_payable_cents: Money,
    val paid_cents: Money,
    val source_document_id: String?,
    val corrects_document_id: String?,
    val parent_order_id: String?,
    val billed_in_document_id: String?,
    val dunning_level: Long?,
    val dunning_fee_cents: Money?,
    val recurring_template_id: String?,
    val snapshot_json: String?,
    val hash: String?,
    val notes: String?,
    val reason: String?,
    val source_document_ids_json: String?,
    val document_discount_percent: Decimal?,
    val credited_cents: Money,
    val storno_of_document_id: String?,
    val created_at: Instant,
    val updated_at: Instant,
    val finalized_at: Instant?,
    val sent_at: Instant?,
    val sent_manually: Boolean
)
