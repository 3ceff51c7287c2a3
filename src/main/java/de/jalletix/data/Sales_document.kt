/*
 * Holds one row of a sales document table as an immutable value, and its nested Adapter supplies
 * the conversions between the typed fields and their stored column forms. The adapter type
 * parameters store dates, timestamps and the discount percent as strings, and every Money amount
 * as a Long. Ids, JSON payloads and text fields stay plain strings. Code that reads or writes
 * these rows needs an Adapter instance, because the data class itself converts nothing.
 */
package de.jalletix.data

import app.cash.sqldelight.ColumnAdapter
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Nullable fields are optional columns. Amount fields hold decoded Money values, and the cents
 * suffix names only the stored unit. Data class equality compares every field, including both JSON
 * strings and all timestamps.
 */
data class Sales_document (
  val id: String,
  val company_id: String,
  val doc_type: String,
  val status: String,
  val number: String?,
  val issue_date: LocalDate,
  val service_period_from: LocalDate?,
  val service_period_to: LocalDate?,
  val due_date: LocalDate?,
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
  val sent_manually: Boolean,
) {
  /**
   * Each entry converts one column whose Kotlin type is not stored as is. Nullable columns such as
   * due_date, dunning_fee_cents and finalized_at use the same non-null adapter type, so the
   * adapter only handles a value that is present. Columns without an entry here, such as
   * dunning_level or sent_manually, are not converted by this class.
   */
  public class Adapter(
    public val issue_dateAdapter: ColumnAdapter<LocalDate, String>,
    public val service_period_fromAdapter: ColumnAdapter<LocalDate, String>,
    public val service_period_toAdapter: ColumnAdapter<LocalDate, String>,
    public val due_dateAdapter: ColumnAdapter<LocalDate, String>,
    public val valid_untilAdapter: ColumnAdapter<LocalDate, String>,
    public val subtotal_net_centsAdapter: ColumnAdapter<Money, Long>,
    public val tax_total_centsAdapter: ColumnAdapter<Money, Long>,
    public val grand_total_centsAdapter: ColumnAdapter<Money, Long>,
    public val prepaid_centsAdapter: ColumnAdapter<Money, Long>,
    public val due_payable_centsAdapter: ColumnAdapter<Money, Long>,
    public val paid_centsAdapter: ColumnAdapter<Money, Long>,
    public val dunning_fee_centsAdapter: ColumnAdapter<Money, Long>,
    public val document_discount_percentAdapter: ColumnAdapter<Decimal, String>,
    public val credited_centsAdapter: ColumnAdapter<Money, Long>,
    public val created_atAdapter: ColumnAdapter<Instant, String>,
    public val updated_atAdapter: ColumnAdapter<Instant, String>,
    public val finalized_atAdapter: ColumnAdapter<Instant, String>,
    public val sent_atAdapter: ColumnAdapter<Instant, String>,
  )
}
